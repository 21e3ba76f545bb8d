package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.domain.xml.portal.config.FSMConfiguration;
import ca.raltenix.worksheets.service.impl.AppState;
import ca.raltenix.worksheets.service.impl.SynchronizePortalServiceImpl;
import ca.raltenix.worksheets.support.AccountAuthenticator;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.simpleframework.xml.core.Persister;

import portal.PortalStandIn;

/**
 * Test support: the app's start as the host makes it. The portal stand-in runs on 127.0.0.1 with
 * the kbfsm_portal_url setting pointed at it, the location permission is granted as the device's
 * user would, and MainActivity is launched with its looper run until idle.
 */
public final class AppStart {

	private AppStart() {
	}

	/** Starts the portal stand-in and points the app's portal setting at it. */
	public static PortalStandIn startPortal() throws Exception {
		AppState.reset();
		PortalStandIn portal = PortalStandIn.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("kbfsm_portal_url", portal.baseUrl()).commit();
		return portal;
	}

	public static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	/**
	 * Adds an account with the user list's new-user button. Robolectric's account manager only
	 * records the request, so this does the system's part: it opens the screen that the app's
	 * authenticator returns, where the name and password are typed and sent, then returns to
	 * MainActivity.
	 */
	public static void signIn(ActivityController<MainActivity> main, String username, String password) throws Exception {
		main.get().findViewById(R.id.newUserButton).performClick();
		Intent intent = new AccountAuthenticator(main.get()).addAccount(null, AccountAuthenticator.ACCOUNT_TYPE, null, null, null)
				.getParcelable(AccountManager.KEY_INTENT);
		main.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.username_edit)).setText(username);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.finishButton).performClick();
		for (int i = 0; i < 500 && !login.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("signed in", login.isFinishing());
		main.stop().restart().start().resume();
		idle();
	}

	/** The stand-in's configuration, read by the app's parser and stored as a sync stores it. */
	public static void loadConfiguration() throws Exception {
		SynchronizePortalServiceImpl.INSTANCE.syncConfigResults(
				new Persister().read(FSMConfiguration.class, new File("stubs/portal/data/configuration.xml")));
	}

	/** Taps the icon of the user list's row at the given position. */
	public static void chooseUser(MainActivity activity, int position) {
		ListView users = (ListView) activity.findViewById(android.R.id.list);
		users.getAdapter().getView(position, null, users).findViewById(R.id.userIcon).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
