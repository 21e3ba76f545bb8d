/*
 * Contract for listing, fetching, saving and deleting users by username, and checking whether a
 * user has any premise mapping.
 */
package ca.raltenix.worksheets.service;

import android.app.Activity;

import ca.raltenix.worksheets.dto.UserSaveCommand;
import ca.raltenix.worksheets.dto.UserSummary;

import java.util.List;

public interface UserService {

    List<UserSummary> fetchAllUsers();

    UserSummary fetchUser(String username);

    Long saveUser(UserSaveCommand userSaveCommand);

    void deleteUser(final String username, Activity activity);

    boolean userHasPremiseMapping(final String username);

}
