package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.UserPremise;
import ca.raltenix.worksheets.dto.UserPremiseSummary;

import java.util.List;

/**
 * Data access object linking users to premises. Lookups are by premise id or by username.
 */
public interface UserPremiseDao {

    /**
     * Fetches user premise by given identity.
     *
     * @param id identity of user premise.
     * @return user premise of null if not exists.
     */
    UserPremise fetch(Long id);

    /**
     * Fetches all user premises.
     *
     * @return list of all user premises.
     */
    List<UserPremise> fetchAll();

    /**
     * Saves user premise to the database.
     *
     * @param userPremise user premise.
     * @return user premise identity value.
     */
    Long save(UserPremise userPremise);

    /**
     * Fetches summaries of all user premises.
     *
     * @return list of user premise summaries.
     */
    List<UserPremiseSummary> fetchAllSummaries();

    /**
     * Fetches summaries of user premises for given premise identity.
     *
     * @param premiseId identity of premise.
     * @return list of user premise summaries.
     */
    List<UserPremiseSummary> fetchSummariesByPremise(Long premiseId);

    /**
     * Fetches summaries of user premises for given username.
     *
     * @param username name of the user..
     * @return list of user premise summaries.
     */
    List<UserPremiseSummary> fetchSummariesByUser(String username);

    /**
     * Finds summary of user premises for given identity.
     *
     * @param id identity of user premise.
     * @return found user premise summary.
     */
    UserPremiseSummary findSummary(Long id);

    /**
     * Deletes the user premise with given identity.
     *
     * @param id identity of user premise.
     * @return count of deleted records.
     */
    int delete(Long id);

    /**
     * Deletes all entries associated with given username.
     *
     * @param username user name.
     * @return count of deleted records.
     */
    int deleteByUser(String username);

    /**
     * Deletes all entries.
     *
     * @return count of deleted records.
     */
    int deleteAll();

}
