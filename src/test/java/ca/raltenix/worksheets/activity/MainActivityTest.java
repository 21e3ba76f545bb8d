package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dao.ScheduleDaoImpl;
import ca.raltenix.worksheets.domain.Schedule;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.service.impl.FormItemServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private PortalStandIn portal;

	@Before
	public void setUp() throws Exception {
		portal = AppStart.startPortal();
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	/** Job 1: the start shows the user list in the content frame, and Utilities with Users in the drawer. */
	@Test
	public void startShowsUserListAndDrawer() {
		MainActivity activity = AppStart.launch().get();

		Fragment content = activity.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(content instanceof UserLoginFragment);
		assertEquals(View.VISIBLE, content.getView().findViewById(R.id.newUserButton).getVisibility());
		assertEquals(Arrays.asList("Utilities", "Users"), AppStart.drawer(activity));
	}

	/** Without the location permission the start asks for it, and goes on once it is granted. */
	@Test
	public void startWaitsForLocationPermission() {
		// Built without launch(), so the location permission is not granted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(MainActivity.LOCATION_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		// No content is shown until the permission is granted.
		assertNull(activity.getFragmentManager().findFragmentById(R.id.content_frame));

		// Granted in the shadow too, as the system would have done, before the result is
		// delivered.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION_REQUEST_CODE,
				new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		AppStart.idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UserLoginFragment);
	}

	/**
	 * Job 6: the drawer's sections per display mode and schedule state, refreshed while it is open.
	 * The stand-in's daily schedule of form 1 is set to a window around the present or after it.
	 */
	@Test
	public void drawerSectionsFollowModeAndSchedule() throws Exception {
		MainActivity activity = AppStart.startWithUser();
		// 11:00 to 14:00 holds the local noon set by schedule().
		schedule("11:00", "14:00");
		// The drawer refreshes only while open.
		activity.openDrawer();
		assertEquals(Arrays.asList("To Do", FORM, "All", "Spot Check", "Utilities", "Users", "Synchronize"), AppStart.drawer(activity));
		// Tapping a section's title lists its forms beneath it.
		AppStart.tapDrawer(activity, "All");
		AppStart.tapDrawer(activity, "Spot Check");
		assertEquals(Arrays.asList("To Do", FORM, "All", FORM, "Spot Check", SPOT_CHECK, "Utilities", "Users", "Synchronize"),
				AppStart.drawer(activity));

		// Out of its schedule the form is listed only under All (SEPARATE), under To Do (ALWAYS), or not at all (NEVER).
		schedule("15:00", "16:00");
		refresh(activity, null);
		assertEquals(Arrays.asList("All", FORM, "Spot Check", SPOT_CHECK, "Utilities", "Users", "Synchronize"), AppStart.drawer(activity));
		refresh(activity, "1");
		assertEquals(Arrays.asList("To Do", FORM, "Spot Check", SPOT_CHECK, "Utilities", "Users", "Synchronize"), AppStart.drawer(activity));
		refresh(activity, "2");
		assertEquals(Arrays.asList("Spot Check", SPOT_CHECK, "Utilities", "Users", "Synchronize"), AppStart.drawer(activity));

		// Started, it stays under To Do with its remaining required items, counted in Utilities.
		FormItemSummary checkbox = FormItemServiceImpl.INSTANCE.fetchItemListByForm(1L, null).get(0);
		// Saving an answer starts a log, so the form counts as started.
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(checkbox, "1", System.currentTimeMillis(), "user2", 2L);
		refresh(activity, "2");
		assertEquals(Arrays.asList("To Do", FORM, "Spot Check", SPOT_CHECK, "Utilities", "Outstanding Items", "Users", "Synchronize"),
				AppStart.drawer(activity));
		// Row 1 is the form under To Do, row 5 is Outstanding Items; each shows one remaining
		// item.
		assertEquals("1", row(activity, 1, R.id.outstanding));
		assertEquals("1", row(activity, 5, R.id.outstanding));
	}

	private static final String FORM = "Daily Kitchen Checks";
	private static final String SPOT_CHECK = "Hot Holding Spot Check";

	/** Sets form 1's schedule to these hours of a time zone where it is now about noon. */
	private static void schedule(String start, String end) {
		// At 09 UTC the offset is 3 and the zone "Etc/GMT-3" (UTC+3), where it is 12:00; at 20 UTC
		// it is -8, "Etc/GMT+8". Etc zone signs are inverted, hence the flipped sign.
		int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		String zone = "Etc/GMT" + (offset > 0 ? "-" + offset : "+" + -offset);
		ScheduleDaoImpl.INSTANCE.save(new Schedule(501L, 1L, start, end, zone, 127, 60, false));
	}

	/** Sets the display mode (null: as it is) and lets the open drawer's 10 s refresh run. */
	private static void refresh(MainActivity activity, String mode) {
		if (mode != null) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("kbfsm_drawer_display_mode", mode).commit();
		}
		// Ten seconds lets the open drawer's refresh run once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private static String row(MainActivity activity, int position, int viewId) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		return ((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(viewId)).getText().toString();
	}
}
