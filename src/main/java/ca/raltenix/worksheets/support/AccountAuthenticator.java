package ca.raltenix.worksheets.support;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ca.raltenix.worksheets.activity.LoginActivity;
import ca.raltenix.worksheets.util.Constants;

/**
 * The app's own authenticator. Adding an account and updating its credentials both open
 * LoginActivity (with the name fixed for an update); the auth token is the account name, "//" and
 * the stored password, the form LoginHelper strips again.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	public static final String ACCOUNT_TYPE = Constants.ACCOUNT_TYPE;

	private final Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		// For a new account the login screen opens with no name.
		return loginIntent(response, null);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return loginIntent(response, account.name);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		// Only a stored password yields a token; without one the login screen opens for this
		// account.
		String password = AccountManager.get(context).getPassword(account);
		if (password == null) {
			return loginIntent(response, account.name);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
		// For example, account "name" with password "pw" gives the token "name//pw".
		result.putString(AccountManager.KEY_AUTHTOKEN, account.name + "//" + password);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The token type also serves as its label.
		return authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// The account offers no features, so only a null or empty request is answered true.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The result bundle that asks the account manager to show the login screen; a null name
	 * means a new account.
	 */
	private Bundle loginIntent(AccountAuthenticatorResponse response, String username) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(LoginActivity.PARAM_USERNAME, username);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
}
