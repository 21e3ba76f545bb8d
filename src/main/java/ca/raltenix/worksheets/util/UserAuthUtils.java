/*
 * Builds the login credentials of the application's current user by pairing the username with the
 * password kept for that user's account in the Android account manager.
 */
package ca.raltenix.worksheets.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import ca.raltenix.worksheets.dto.UserAuth;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;

public class UserAuthUtils {

    public static UserAuth getUserAuth(final Activity currentActivity) {
        ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
        UserSummary currentUser = applicationService.getCurrentUser();
        // Without a signed-in user there are no credentials, so callers must handle null.
        if (currentUser == null) {
            return null;
        }
        AccountManager accountManager = AccountManager.get(currentActivity);
        // The stored password is found by username plus the app's account type.
        Account account = new Account(currentUser.getUsername(), Constants.ACCOUNT_TYPE);
        return new UserAuth(currentUser.getUsername(), accountManager.getPassword(account));
    }
    
}
