package ca.raltenix.worksheets.support;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system's account manager for the account type "ca.raltenix.worksheets.account"
 * (declared in the manifest with res/xml/authenticator); it hands out the authenticator's binder.
 */
public class AccountAuthenticatorService extends Service {

	private AccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// The authenticator is created once per service instance, and every bind returns its
		// binder.
		authenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
