/*
 * Drives MainActivity's user list under Robolectric, with AccountManager calls going through the
 * AccountManagerRouting shadow and the portal URL preference pointed at a PortalStandIn instance.
 * Each test starts from a reset AppState, a fresh portal and a MainActivity built by start. The
 * public static helpers (start, signIn, addUser, userList, row, names, waitFor) take all their
 * inputs as arguments, so they do not depend on this class's fields. Users are seeded by writing
 * both an Android account of type TYPE and a local user through UserServiceImpl. After a change,
 * the tests run controller.pause().resume() before reading the list, and they wait on background
 * work with waitFor, which pumps the main looper and polls.
 */
package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.UserSaveCommand;
import ca.raltenix.worksheets.service.impl.AppState;
import ca.raltenix.worksheets.service.impl.UserServiceImpl;
import ca.raltenix.worksheets.support.AccountManagerRouting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalStandIn;

/**
 * The user list run from MainActivity's start against the portal stand-in: adding an account
 * through the app's authenticator, filtering and removing users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerRouting.class)
public class UserLoginFragmentTest {

	/**
	 * Account type used by every helper and assertion here; getAccountsByType(TYPE) counts only
	 * accounts of this type.
	 */
	public static final String TYPE = "ca.raltenix.worksheets.account";

	private PortalStandIn portal;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// AppState is reset on both sides of each test, so state left by an earlier test, or by
		// this one, does not carry over.
		AppState.reset();
		portal = PortalStandIn.start(0);
		// The controller is kept so tests can run pause/resume cycles on the same activity.
		activity = (controller = start(portal)).get();
	}

	@After
	public void tearDown() throws Exception {
		// The portal is stopped before AppState is reset again.
		portal.stop();
		AppState.reset();
	}

	/** Starts MainActivity as its host does, with location granted and the portal setting pointed at the stand-in. */
	public static ActivityController<MainActivity> start(PortalStandIn portal) {
		// commit, unlike apply, writes the preference synchronously, so the URL is in place before
		// the activity is created below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("kbfsm_portal_url", portal.baseUrl()).commit();
		// The permission is granted before setup, so the activity already holds it when it is
		// created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// setup takes the activity through create, start, post-create, resume and visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling runs whatever the activity posted to the main looper during setup before the
		// controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void newUserIsAddedOnlyWithTheRightPassword() {
		// The button starts LoginActivity through an intent, and Robolectric only records it; the
		// test takes that intent and builds the activity itself.
		activity.findViewById(R.id.newUserButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		TextView message = login.findViewById(R.id.message);
		// A wrong password leaves the login screen open with the combined failure message, and
		// creates neither an account nor a local user.
		signIn(login, "user1", "wrong");
		assertEquals(login.getString(R.string.login_activity_loginfail_text_both), message.getText().toString());
		assertFalse(login.isFinishing());
		assertEquals(0, AccountManager.get(activity).getAccountsByType(TYPE).length);
		assertTrue(UserServiceImpl.INSTANCE.fetchAllUsers().isEmpty());

		// The right password finishes the login screen and stores the password on user1's account;
		// after a resume, the list shows user1 as Alice Martin.
		signIn(login, "user1", "pass1");
		assertTrue(login.isFinishing());
		assertEquals("pass1", AccountManager.get(activity).getPassword(new Account("user1", TYPE)));
		controller.pause().resume();
		assertEquals("[Alice Martin]", names(userList(activity)).toString());
	}

	@Test
	public void filterNarrowsTheList() {
		ListView list = listUsers();
		TextView filter = activity.findViewById(R.id.userFilterText);
		filter.setText("tr");
		// Filtering finishes off the main thread, so the count is polled; of the two names, only
		// Bob Tremblay contains "tr".
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Bob Tremblay]", names(list).toString());
		// back on the screen, the list is filtered by the text the field still holds
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Bob Tremblay]", names(list).toString());
		// Clearing the text brings both users back.
		filter.setText("");
		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void longPressOnTheIconRemovesTheUser() {
		// Row 0 is Alice Martin, as listUsers asserts; the long press on its icon opens the remove
		// dialog.
		row(listUsers(), 0).findViewById(R.id.userIcon).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove User", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		// Confirming removes both user1's local user and its account: three accounts were added
		// (user1, user2, user3), and two remain.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Bob Tremblay]", names(userList(activity)).toString());
		assertNull(UserServiceImpl.INSTANCE.fetchUser("user1"));
		assertEquals(2, AccountManager.get(activity).getAccountsByType(TYPE).length);
	}

	/** Two users, and an account without a local user, which is not listed. */
	private ListView listUsers() {
		addUser("user1", "pass1", "Alice", "Martin");
		addUser("user2", "pass2", "Bob", "Tremblay");
		AccountManager.get(activity).addAccountExplicitly(new Account("user3", TYPE), "pass3", null);
		// A resume makes the fragment reload before the list is read.
		controller.pause().resume();
		ListView list = userList(activity);
		assertEquals("[Alice Martin, Bob Tremblay]", names(list).toString());
		return list;
	}

	/** Types the name and password into the login screen and signs in; waits for the portal's answer. */
	public static void signIn(LoginActivity login, String username, String password) {
		TextView message = login.findViewById(R.id.message);
		// The message text from before the click is kept, so a failure ends the wait by changing
		// the text, and a success ends it by finishing the activity. A second failure that shows
		// the same text as before changes nothing, so the wait runs out after 20 s.
		CharSequence before = message.getText();
		((TextView) login.findViewById(R.id.username_edit)).setText(username);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.finishButton).performClick();
		// String.valueOf turns a null text into "null", so the comparison never throws.
		waitFor(() -> login.isFinishing() || !String.valueOf(before).equals(String.valueOf(message.getText())));
	}

	/** A user as the login screen leaves it: the Android account with its password and the local user. */
	public static void addUser(String username, String password, String firstName, String lastName) {
		// Uses the application context, so users can be seeded before any activity exists.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account(username, TYPE), password, null);
		UserSaveCommand command = new UserSaveCommand();
		command.setUsername(username);
		command.setFirstName(firstName);
		command.setLastName(lastName);
		command.setMeasurementSystem("METRIC");
		command.setEnabled(true);
		UserServiceImpl.INSTANCE.saveUser(command);
	}

	public static ListView userList(MainActivity activity) {
		// Looks up the fragment in content_frame, then its android.R.id.list view; this throws
		// NullPointerException if there is no fragment or no view yet.
		return activity.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
	}

	public static View row(ListView list, int position) {
		// Builds a new row view from the adapter instead of reading a ListView child, so rows can
		// be read even if the list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// A null adapter gives an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** Idles the main looper until the condition holds, while background threads (tasks, filters, the stand-in) work. */
	public static void waitFor(BooleanSupplier condition) {
		// Deadline of 20,000 ms from now.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling comes first, so a condition already met by posted work passes without
			// sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a success at the last poll still
			// counts.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The real sleep gives background threads time to work, while the paused main
				// looper only advances through idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
	}
}
