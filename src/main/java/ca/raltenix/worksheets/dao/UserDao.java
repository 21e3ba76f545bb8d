package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.User;
import ca.raltenix.worksheets.dto.UserSummary;

import java.util.List;

/**
 * Data access object for users. Username lookups ignore letter case.
 */
public interface UserDao {

    /**
     * Fetches a user with given identity.
     *
     * @param userId user identity.
     * @return user or null if not exists.
     */
    User fetch(Long userId);

    /**
     * Fetches a user with given username.
     *
     * @param username username.
     * @return user or null if not exists.
     */
    User findByUsername(String username);

    /**
     * Fetches user summary with given username.
     *
     * @param username username.
     * @return user summary or null if not exists.
     */
    UserSummary fetchSummaryByUsername(String username);

    /**
     * Saves user to the database.
     *
     * @param user entity to be saved.
     * @return generated user id.
     */
    Long save(User user);

    /**
     * Deletes user by given identity.
     *
     * @param userId identity of the user.
     * @return count of deleted records.
     */
    int delete(Long userId);

    /**
     * Fetches summaries of all users.
     *
     * @return list of summaries of all users.
     */
    List<UserSummary> fetchAllSummaries();
}
