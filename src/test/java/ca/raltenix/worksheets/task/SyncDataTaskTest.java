/*
 * Runs the app from MainActivity against a PortalStandIn serving a temporary copy of the portal
 * data folder, choosing users, syncing and checking what is stored and shown. Each test copies the
 * data, adds user3 to users.properties and starts the portal before the activity, so a test may
 * edit configuration.xml without touching the source files. Shared helpers pick a user, tap
 * Synchronize and wait for a "Sync Completed" dialog that is newer than one already seen. AppState
 * is reset before and after each test so no current user or premise carries between tests.
 */
package ca.raltenix.worksheets.task;

import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.TYPE;
import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.addUser;
import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.row;
import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.signIn;
import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.start;
import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.userList;
import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.LoginActivity;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dao.FormDaoImpl;
import ca.raltenix.worksheets.dao.PremiseDaoImpl;
import ca.raltenix.worksheets.enums.SyncType;
import ca.raltenix.worksheets.service.impl.AppState;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.SynchronizePortalServiceImpl;
import ca.raltenix.worksheets.service.impl.UserServiceImpl;
import ca.raltenix.worksheets.support.AccountManagerRouting;
import ca.raltenix.worksheets.support.DrawerListItemContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalStandIn;

/**
 * Choosing a user and synchronizing, from MainActivity's start against the portal stand-in (on a
 * copy of its data folder that a test may change).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerRouting.class)
public class SyncDataTaskTest {

	/**
	 * A fresh temporary folder per test holds the copied portal data and is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Root of the copied data; tests read and rewrite configuration.xml through it.
	 */
	private Path data;
	private PortalStandIn portal;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		data = folder.getRoot().toPath();
		// Copies each file of stubs/portal/data into the temporary root under the same name, so
		// the portal serves the copy and later edits stay local to the test.
		for (File file : Paths.get("stubs", "portal", "data").toFile().listFiles()) {
			Files.copy(file.toPath(), data.resolve(file.getName()));
		}
		// The leading newline keeps user3 on its own line even when the file does not end with
		// one; user3 gets a password here but no premises.
		Files.write(data.resolve("users.properties"), "\nuser3.password=pass3\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		portal = new PortalStandIn(data).listen(0);
		// The portal must already listen here, since the activity is started against it.
		activity = start(portal).get();
	}

	@After
	public void tearDown() throws Exception {
		portal.stop();
		AppState.reset();
	}

	@Test
	public void choosingAUserWithoutPremisesSyncsThenOffersThePremisePicker() {
		// user1 has two premises, so the sync run by choose() stores both before the picker
		// appears.
		AlertDialog sync = choose("user1", "pass1");
		assertEquals(2, PremiseDaoImpl.INSTANCE.fetchSummariesByUser("user1").size());
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The premise picker lists premises in stored order; the second entry, Harbour Cafe, is
		// the premise with id 2, as the assertion below checks.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		RadioGroup premises = picker.findViewById(R.id.actionChoice);
		assertEquals("[Main Street Kitchen, Harbour Cafe]", texts(premises).toString());
		premises.getChildAt(1).performClick();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The drawer opens with a slide animation, so settle() advances time and draws frames
		// before it is checked.
		settle();
		assertEquals(Long.valueOf(2), ApplicationServiceImpl.INSTANCE.getCurrentPremise().getId());
		assertTrue(activity.isDrawerOpen());
		assertTrue(drawer().contains("Daily Kitchen Checks"));
	}

	@Test
	public void userWithoutPremisesOnThePortalGetsTheErrorAfterTwoSyncs() {
		// user3 exists only in users.properties with no premises: the first sync comes from
		// choose(), the positive button starts a second one, and only after that second sync is
		// the error dialog shown.
		AlertDialog sync = choose("user3", "pass3");
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Passing the first dialog makes the wait ignore it until a new completed sync dialog
		// appears.
		sync = awaitSyncCompleted(sync);
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("User Sync Error", ((TextView) error.findViewById(R.id.dialogTitle)).getText().toString());
	}

	@Test
	public void synchronizeStoresTheConfigurationAndKeepsItWhenTheParserRejectsOne() throws Exception {
		// user2 has a single premise, so no picker is shown and the drawer opens on that premise
		// right after the sync.
		AlertDialog sync = choose("user2", "pass2");
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// user2 has one premise: the drawer opens on it.
		assertTrue(activity.isDrawerOpen());
		assertTrue(drawer().contains("Daily Kitchen Checks"));

		Path configuration = data.resolve("configuration.xml");
		String xml = new String(Files.readAllBytes(configuration), StandardCharsets.UTF_8);
		// Renames the form in the served configuration; the next sync must pick up "Evening
		// Kitchen Checks".
		Files.write(configuration, xml.replace("Daily Kitchen Checks", "Evening Kitchen Checks").getBytes(StandardCharsets.UTF_8));
		sync = synchronize(sync);
		assertTrue(lines(sync).containsAll(List.of("Retrieving configuration changes...", "Done.")));
		assertTrue(drawer().contains("Evening Kitchen Checks"));

		// Snapshot of the stored forms and premises after the rename, used to prove the rejected
		// configuration changes nothing.
		String stored = stored();
		// The original document again (other form name), with an id the parser rejects.
		Files.write(configuration, xml.replace("<form id=\"2\"", "<form id=\"two\"").getBytes(StandardCharsets.UTF_8));
		// The rewritten document still carries the old form name, so if it had been stored the
		// snapshot would differ.
		synchronize(sync);
		assertEquals(stored, stored());
		assertTrue(stored.contains("Evening Kitchen Checks"));
	}

	@Test
	public void unauthorizedSyncAsksForThePasswordAndSyncsAgain() {
		AccountManager accounts = AccountManager.get(activity);
		// The account is added with a wrong password, so the sync started by tapping the user
		// fails as unauthorized.
		addUser("user2", "old", "Bob", "Tremblay");
		activity.getFragmentManager().findFragmentById(R.id.content_frame).onResume();
		row(userList(activity), 0).findViewById(R.id.userIcon).performClick();
		// The failed sync starts LoginActivity; waiting for the started intent makes sure the
		// error dialog has already been shown.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lines(failed).contains("Error synchronizing with server."));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("user2", ((TextView) login.findViewById(R.id.username_fixed)).getText().toString());
		// Signing in with the right password must finish LoginActivity and update the account
		// password, which restarts the sync.
		signIn(login, "user2", "pass2");
		assertTrue(login.isFinishing());
		assertEquals("pass2", accounts.getPassword(new Account("user2", TYPE)));
		// A new dialog replaces the failed one once the restarted sync runs; the old one must be
		// closed.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
		assertTrue(!failed.isShowing());
		awaitSyncCompleted(failed);
		assertEquals(1, PremiseDaoImpl.INSTANCE.fetchSummariesByUser("user2").size());
	}

	@Test
	public void unauthorizedBackgroundSyncSyncsAgainOnceThePasswordIsEntered() throws Exception {
		addUser("user2", "old", "Bob", "Tremblay");
		AppState.setCurrentUser(UserServiceImpl.INSTANCE.fetchUser("user2"));
		// A background sync shows no dialog, so the test waits on the started LoginActivity and
		// then on the stored premises instead.
		SynchronizePortalServiceImpl.INSTANCE.beginSync(activity, SyncType.BACKGROUND);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		signIn(login, "user2", "pass2");
		waitFor(() -> PremiseDaoImpl.INSTANCE.fetchSummariesByUser("user2").size() == 1);
	}

	/** Adds the user, taps its icon in the list and waits for the sync that the app starts. */
	private AlertDialog choose(String username, String password) {
		addUser(username, password, null, null);
		// onResume is called directly so the user list reads the newly added account before row 0
		// is tapped.
		activity.getFragmentManager().findFragmentById(R.id.content_frame).onResume();
		row(userList(activity), 0).findViewById(R.id.userIcon).performClick();
		// Passing null makes any dialog titled "Sync Completed" count, since none was seen before.
		return awaitSyncCompleted(null);
	}

	/** Taps the drawer's Synchronize entry and waits for the new sync dialog to complete. */
	private AlertDialog synchronize(AlertDialog previous) {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Every drawer entry titled Synchronize is clicked, through the adapter's own view for
			// that position.
			if ("Synchronize".equals(((DrawerListItemContainer) drawer.getAdapter().getItem(i)).getItem().getTitle())) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
			}
		}
		// The earlier sync dialog is dismissed and also passed to the wait, so only the dialog of
		// the new sync can satisfy it.
		previous.dismiss();
		return awaitSyncCompleted(previous);
	}

	/** Waits for a sync dialog other than the given one to show "Sync Completed". */
	private static AlertDialog awaitSyncCompleted(AlertDialog previous) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A missing dialog or the earlier dialog yields no title, which keeps the wait
			// polling.
			TextView title = dialog == null || dialog == previous ? null : dialog.findViewById(R.id.dialogTitle);
			return title != null && "Sync Completed".equals(title.getText().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String stored() {
		// Each form and premise becomes "id name" in stored order, forms first, so any change to
		// ids or names changes the string.
		return FormDaoImpl.INSTANCE.fetchAll().stream().map(f -> f.getId() + " " + f.getName()).collect(Collectors.toList())
				+ " " + PremiseDaoImpl.INSTANCE.fetchAll().stream().map(p -> p.getId() + " " + p.getName()).collect(Collectors.toList());
	}

	/** Lets the drawer's slide finish: the host draws frames while time passes. */
	private void settle() {
		// Twenty rounds of 50 ms give one second of looper time, and each round draws the decor
		// view onto a 480 by 800 bitmap so the drawer animation can advance.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	private List<String> drawer() {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			titles.add(((DrawerListItemContainer) drawer.getAdapter().getItem(i)).getItem().getTitle());
		}
		return titles;
	}

	/** The progress lines of a sync dialog. */
	private static List<String> lines(AlertDialog dialog) {
		// Reads the ViewGroup the dialog holds under id 10000 and returns its children's texts in
		// order.
		return texts(dialog.findViewById(10000));
	}

	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		// Every child is cast to TextView; any other kind of child would throw ClassCastException.
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return texts;
	}
}
