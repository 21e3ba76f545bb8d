/*
 * Signs in one portal account from the Back-stack-free authenticator screen. onCreate reads the
 * extra once to pick the mode and wires the button. handleLogin reads the fields, and when both
 * are filled it starts a UserLoginTask. The task calls LoginHelper.doLogin on a worker thread,
 * then hands the LoginStatus to onAuthenticationResult on the main thread. That method either
 * shows a failure text and stays open, or writes the account and finishes with RESULT_OK. The
 * username and password fields are shared with the task and must be set before execute.
 */
package ca.raltenix.worksheets.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.LoginStatus;
import ca.raltenix.worksheets.dto.UserSaveCommand;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.service.UserService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.service.impl.UserServiceImpl;
import ca.raltenix.worksheets.support.AccountAuthenticator;
import ca.raltenix.worksheets.support.LoginHelper;

/**
 * The authenticator's login screen (layout login_dialog). Without a username extra it adds a new
 * account: the name and password are checked against the portal off the main thread, then the
 * Android account is stored with that password and the local user is saved. With a username it
 * updates that account's password. The layout's finishButton signs in.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	/**
	 * Intent extra key; when it holds a username the screen only changes that account's password,
	 * and when it is absent a new account is added.
	 */
	public static final String PARAM_USERNAME = "username";

	private static final String LOG = "LoginActivity";

	/**
	 * Looks up and saves the local user row after a new account signs in.
	 */
	private UserService userService = UserServiceImpl.INSTANCE;

	private AccountManager accountManager;
	/**
	 * Fixed in onCreate for the activity's lifetime; it picks which username view shows, which
	 * failure text appears, and whether the account is added or only its password is set.
	 */
	private boolean requestNewAccount;
	/**
	 * Comes from the extra, or in new-account mode is re-read from the edit field on every tap.
	 */
	private String username;
	/**
	 * Stays null until the first tap, so in onCreate getMessage sees no password.
	 */
	private String password;

	private TextView message;
	private EditText usernameEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);
		// The local user is saved here too when the system opens this screen on its own.
		DatabaseServiceImpl.INSTANCE.openDatabase(this);
		username = getIntent().getStringExtra(PARAM_USERNAME);
		// For example, an intent with no username extra gives null here, so requestNewAccount is
		// true and the editable field is shown.
		requestNewAccount = username == null;

		setContentView(R.layout.login_dialog);
		message = (TextView) findViewById(R.id.message);
		usernameEdit = (EditText) findViewById(R.id.username_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		TextView usernameFixed = (TextView) findViewById(R.id.username_fixed);
		// Exactly one of the two username views is visible: the edit field for a new account, the
		// fixed text for an update.
		usernameEdit.setVisibility(requestNewAccount ? View.VISIBLE : View.GONE);
		usernameFixed.setVisibility(requestNewAccount ? View.GONE : View.VISIBLE);
		usernameFixed.setText(username);
		// Because the password is still null, a new account shows the new-account text and an
		// update shows the password-missing text.
		message.setText(getMessage());
		findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleLogin();
			}
		});
	}

	private void handleLogin() {
		if (requestNewAccount) {
			// Only the username is trimmed; the password is used exactly as typed, spaces
			// included.
			username = usernameEdit.getText().toString().trim();
		}
		password = passwordEdit.getText().toString();
		// An empty field makes no network call and only refreshes the prompt text.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			message.setText(getMessage());
		} else {
			// A new task object is built on each tap, since one AsyncTask instance runs only once.
			new UserLoginTask().execute();
		}
	}

	/**
	 * Returns null once both values are filled, and setText(null) then clears the message.
	 */
	private CharSequence getMessage() {
		if (TextUtils.isEmpty(username)) {
			return getText(R.string.login_activity_newaccount_text);
		}
		if (TextUtils.isEmpty(password)) {
			return getText(R.string.login_activity_loginfail_text_pwmissing);
		}
		return null;
	}

	private void onAuthenticationResult(LoginStatus loginStatus) {
		Log.i(LOG, "Login of " + username + ": " + loginStatus.isLoggedIn() + ", code " + loginStatus.getResultCode());
		// On failure the screen stays open so the user can retry; the text differs because an
		// update cannot have a wrong username.
		if (!loginStatus.isLoggedIn()) {
			message.setText(requestNewAccount ? R.string.login_activity_loginfail_text_both
					: R.string.login_activity_loginfail_text_pwonly);
			return;
		}
		Account account = new Account(username, AccountAuthenticator.ACCOUNT_TYPE);
		if (requestNewAccount) {
			accountManager.addAccountExplicitly(account, password, null);
			// Reuses the id of a local user with the same username, so saveUser changes that row
			// instead of adding a second one.
			UserSummary existing = userService.fetchUser(username);
			UserSaveCommand command = new UserSaveCommand();
			command.setId(existing == null ? null : existing.getId());
			command.setUsername(username);
			command.setPassword(password);
			command.setFirstName(loginStatus.getFirstName());
			command.setLastName(loginStatus.getLastName());
			command.setEnabled(true);
			command.setMeasurementSystem(loginStatus.getMeasurementSystem());
			userService.saveUser(command);
		} else {
			// In update mode only the stored account password changes; the local user row is left
			// as it is.
			accountManager.setPassword(account, password);
		}
		Intent result = new Intent();
		result.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
		result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountAuthenticator.ACCOUNT_TYPE);
		// Passes the account name and type back to the account manager's caller when the activity
		// finishes.
		setAccountAuthenticatorResult(result.getExtras());
		setResult(RESULT_OK, result);
		finish();
	}

	private class UserLoginTask extends AsyncTask<Void, Void, LoginStatus> {
		@Override
		protected LoginStatus doInBackground(Void... params) {
			// Runs off the main thread and reads the outer fields as they were set by handleLogin.
			return LoginHelper.doLogin(username, password);
		}

		@Override
		protected void onPostExecute(LoginStatus loginStatus) {
			// Runs on the main thread, so onAuthenticationResult may touch views and finish the
			// activity.
			onAuthenticationResult(loginStatus);
		}
	}
}
