/*
 * Starts the app through RunningApp with a PortalStandIn portal, then delivers GCM pushes: a
 * RECEIVE broadcast, a main-looper idle, and the IntentService it starts run by hand with
 * handleIntent. The first test follows one outstanding message from the push registration through
 * storage, the notification, the cleanup alarm, the drawer count and the outstanding list. It ends
 * when a SUCCESS push with the same key removes the message. The second test checks that the wake
 * lock is released when handling the push throws.
 */
package ca.raltenix.worksheets.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.activity.RunningApp;
import ca.raltenix.worksheets.dto.OutstandingItemSummary;
import ca.raltenix.worksheets.dto.OutstandingSummary;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.OutstandingMessageServiceImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import portal.PortalStandIn;

/**
 * Job 13: the push registration reaches the portal for the chosen premise; a pushed outstanding
 * message is stored, notified, counted in the drawer and listed; its expiry removes the
 * notification, and a SUCCESS push clears the message.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private RunningApp app;

	@Before
	public void setUp() throws Exception {
		app = RunningApp.start();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void pushedMessageIsStoredNotifiedCountedAndCleared() {
		// The registration id is read from MainActivity's private preferences under
		// PROPERTY_REG_ID; the portal's first registration must carry it for user2 and premise 2.
		String registrationId = app.activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(ApplicationServiceImpl.PROPERTY_REG_ID, null);
		assertEquals(new PortalStandIn.Registration("user2", registrationId, 2L), app.portal.registrations().get(0));
		// Before any push, the drawer has no Outstanding Items entry.
		assertFalse(app.drawer().contains("Outstanding Items"));

		// Expiry is one hour (3,600,000 ms) from now.
		long expiry = System.currentTimeMillis() + 3600000;
		push("WARNING", "Daily Kitchen Checks is due in", expiry);
		assertEquals(1, OutstandingMessageServiceImpl.INSTANCE.fetchSummariesByPremise(2L).size());
		ShadowNotificationManager notifications = shadowOf(notificationManager());
		// The notification id is "2.1".hashCode(), matching the pushed premiseId 2 and formId 1.
		Notification notification = notifications.getNotification("2.1".hashCode());
		assertEquals("Harbour Cafe", shadowOf(notification).getContentTitle());
		// The shown text turns "is due in" into "is due at " followed by more text, so only the
		// prefix is checked.
		assertTrue(shadowOf(notification).getContentText().toString().startsWith("Daily Kitchen Checks is due at "));
		// At the expiry (plus its 5 s offset) the system fires the cleanup alarm.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm cleanup = alarms.peekNextScheduledAlarm();
		// The cleanup alarm is set 5,000 ms after the expiry.
		assertEquals(expiry + 5000, cleanup.getTriggerAtMs());
		// Firing the alarm and idling runs the cleanup, which cancels the notification while the
		// message stays stored for the drawer.
		alarms.fireAlarm(cleanup);
		app.idle();
		assertNull(notifications.getNotification("2.1".hashCode()));

		// The drawer counts it, the outstanding screen lists it, and a SUCCESS push clears it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, ((OutstandingSummary) app.drawerItem("Outstanding Items")).getOutstandingCount());
		ListFragment outstanding = (ListFragment) app.open("Outstanding Items");
		// The first 30 characters are exactly the fixed part of the description.
		assertEquals("Daily Kitchen Checks is due at", descriptions(outstanding).get(0).substring(0, 30));
		// A SUCCESS push with the same key deletes the stored message.
		push("SUCCESS", "Daily Kitchen Checks done", expiry);
		assertTrue(OutstandingMessageServiceImpl.INSTANCE.fetchSummariesByPremise(2L).isEmpty());
		// A minute of looper time lets the open outstanding list refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(String.join("", descriptions(outstanding)).contains("Daily Kitchen Checks"));
	}

	@Test
	public void pushThatCannotBeHandledStillReleasesTheWakeLock() {
		// handleIntent lets the IllegalArgumentException escape to the test.
		try {
			push("URGENT", "Daily Kitchen Checks is due in", System.currentTimeMillis() + 3600000);
			fail("no such level");
		} catch (IllegalArgumentException expected) {
			// the level is not one the app knows
		}
		// Even when handling fails, the latest wake lock must not be held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Reads each row's OutstandingItemSummary description from the fragment's list adapter.
	 */
	private static List<String> descriptions(ListFragment outstanding) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < outstanding.getListAdapter().getCount(); i++) {
			rows.add(((OutstandingItemSummary) outstanding.getListAdapter().getItem(i)).getDescription().toString());
		}
		return rows;
	}

	/** Sends the push broadcast as Play services does, and runs the service it starts. */
	static void push(String level, String message, long expiry) {
		Application context = RuntimeEnvironment.getApplication();
		// Every extra is a string, including the ids and the millisecond dates.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("detailType", "OUTSTANDING_MESSAGE").putExtra("premiseId", "2").putExtra("premiseName", "Harbour Cafe")
				.putExtra("formId", "1").putExtra("key", "due-1-2").putExtra("message", message).putExtra("level", level)
				.putExtra("date", String.valueOf(System.currentTimeMillis())).putExtra("expiryDate", String.valueOf(expiry));
		// The receiver takes pushes only from a sender holding this, as Play services does.
		shadowOf(context).grantPermissions("com.google.android.c2dm.permission.SEND");
		// The broadcast is delivered on the main looper, so idling lets the receiver run and start
		// the service.
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services without running them, so the recorded intent is
		// used to build the service and handle the push on this thread.
		Intent started = shadowOf(context).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

}
