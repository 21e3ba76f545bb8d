package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.service.impl.UserServiceImpl;
import ca.raltenix.worksheets.dto.UserSaveCommand;
import ca.raltenix.worksheets.domain.xml.portal.config.FSMConfiguration;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.service.impl.AppState;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.service.impl.SynchronizePortalServiceImpl;
import ca.raltenix.worksheets.support.AccountAuthenticator;
import ca.raltenix.worksheets.support.DrawerListItemContainer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;

import portal.PortalStandIn;

/**
 * Test support: the app's start as the host makes it. The portal stand-in runs on 127.0.0.1 with
 * the kbfsm_portal_url setting pointed at it, the location permission is granted as the device's
 * user would, and MainActivity is launched and left to run.
 */
public final class AppStart {

	/**
	 * Only static helpers; never instantiated.
	 */
	private AppStart() {
	}

	/** Starts the portal stand-in and points the app's portal setting at it. */
	public static PortalStandIn startPortal() throws Exception {
		// AppState is static and outlives one test's application, so it is cleared before each
		// start.
		AppState.reset();
		// The setting is written from baseUrl(), so it follows whatever address the portal got
		// from start(0).
		PortalStandIn portal = PortalStandIn.start(0);
		// commit() writes at once, so the URL is stored before MainActivity first reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("kbfsm_portal_url", portal.baseUrl()).commit();
		return portal;
	}

	public static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Without this grant MainActivity asks for the permission and shows no content (see
		// MainActivityTest).
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The address Android gives apps for the device's Bluetooth adapter (the app's device id).
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
		// setup() runs create, start, resume and visible; idle() then runs the work they posted.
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
		// Robolectric's account manager only records the tap, so the intent is taken straight from
		// the authenticator's addAccount.
		Intent intent = new AccountAuthenticator(main.get()).addAccount(null, AccountAuthenticator.ACCOUNT_TYPE, null, null, null)
				.getParcelable(AccountManager.KEY_INTENT);
		// The login screen comes in front, so MainActivity is paused as the system would do.
		main.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.username_edit)).setText(username);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.finishButton).performClick();
		// Signing in talks to the portal off the main thread, so this waits for the login screen
		// to finish.
		waitFor(login::isFinishing);
		// The lifecycle of returning to a stopped activity; its user list is rebuilt on the way
		// back.
		main.stop().restart().start().resume();
		idle();
	}

	/** user2 as the app's authenticator leaves it, and the stand-in's configuration as its sync stores it. */
	public static void storeUser2WithConfiguration() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The account as the authenticator leaves it after a sign-in, with user2's password.
		AccountManager.get(app).addAccountExplicitly(new Account("user2", AccountAuthenticator.ACCOUNT_TYPE), "pass2", null);
		// The database must be open before the user and sync services write to it.
		DatabaseServiceImpl.INSTANCE.openDatabase(app);
		UserSaveCommand user = new UserSaveCommand();
		user.setUsername("user2");
		user.setFirstName("Bob");
		user.setLastName("Tremblay");
		user.setMeasurementSystem("IMPERIAL");
		user.setEnabled(true);
		UserServiceImpl.INSTANCE.saveUser(user);
		// The sync stores configuration for the current user, so user2 is current only while it
		// loads, and the app then starts with no one chosen.
		AppState.setCurrentUser(UserServiceImpl.INSTANCE.fetchUser("user2"));
		loadConfiguration();
		AppState.setCurrentUser(null);
	}

	/**
	 * Without a screen: the database holding the stand-in's configuration as a sync for its user2
	 * (the current user) stores it, read by the app's parser from the stand-in's data file.
	 */
	public static void configuration() throws Exception {
		AppState.reset();
		Application app = RuntimeEnvironment.getApplication();
		// Set here too because this path never calls launch().
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
		DatabaseServiceImpl.INSTANCE.openDatabase(app);
		// A null id: this user is only made current, never saved in the database.
		AppState.setCurrentUser(new UserSummary(null, "user2", "Bob", "Tremblay", "IMPERIAL", true));
		loadConfiguration();
	}

	/** The stand-in's configuration, read by the app's parser and stored as a sync for the current user stores it. */
	public static void loadConfiguration() throws Exception {
		// The data file path is relative to the working directory, so tests must run from the
		// module root.
		SynchronizePortalServiceImpl.INSTANCE.syncConfigResults(
				new Persister().read(FSMConfiguration.class, new File("stubs/portal/data/configuration.xml")));
	}

	/**
	 * The stand-in's user2 (one premise) on a device without a probe: signed in, then chosen in
	 * the user list, which syncs with the stand-in and opens the drawer at premise 2.
	 */
	public static MainActivity startWithUser() throws Exception {
		// Written before launch() so MainActivity reads it when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("kbfsm_probe_available", false).commit();
		ActivityController<MainActivity> main = launch();
		signIn(main, "user2", "pass2");
		// Position 0 is user2, the only user on the device.
		chooseUser(main.get(), 0);
		return main.get();
	}

	/**
	 * Taps the icon of the user list's row at the given position. A user with no premise on the
	 * device starts a sync with the stand-in; this waits for it and closes its dialog, which chooses
	 * the user again with the downloaded premises.
	 */
	public static void chooseUser(MainActivity activity, int position) throws Exception {
		// The latest dialog is kept so that a new one, compared by identity, shows the tap started
		// a sync.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ListView users = (ListView) activity.findViewById(android.R.id.list);
		// A new row from the adapter, not the one on screen; the tap relies on the listeners the
		// adapter set on it.
		users.getAdapter().getView(position, null, users).findViewById(R.id.userIcon).performClick();
		idle();
		if (ShadowAlertDialog.getLatestAlertDialog() != before) {
			closeSyncDialog();
		}
	}

	/** Waits for the sync dialog's Ok button to be enabled (sync finished), then presses it. */
	public static void closeSyncDialog() throws Exception {
		AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
		// The Ok button stays disabled until the sync ends.
		waitFor(() -> sync.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The drawer's entries by title, in order. */
	public static List<String> drawer(MainActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((DrawerListItemContainer) adapter.getItem(i)).getItem().getTitle());
		}
		return titles;
	}

	/** Taps the first drawer entry with this title. */
	public static void tapDrawer(MainActivity activity, String title) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		// The title must be listed: indexOf gives -1 otherwise.
		int position = drawer(activity).indexOf(title);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		idle();
	}

	/**
	 * Lets the app run for half a second of its clock (animations of 250 ms end within it). Each
	 * frame moves the clock on, so a smooth scroll that never settles here ends with the half second.
	 */
	public static void idle() {
		// idleFor moves the main looper's clock on by 500 ms and runs everything due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Lets the app run until the condition holds (work off the main thread, e.g. HTTP). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds: about 5 s of real sleep for background threads, and 250 s of app
		// clock for what they post to the main thread.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
	}
}
