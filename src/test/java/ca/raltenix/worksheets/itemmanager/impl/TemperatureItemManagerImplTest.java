/*
 * Robolectric tests that drive the form screen for manually entered temperatures: each test opens
 * a form through a `FormScreen`, taps an item, types a value into the manual field and presses
 * done, then answers any dialog. After that it reads the saved values back through
 * `TemperatureItemReadServiceImpl` and checks them. The helpers wait on the main looper after each
 * input, so saves, dialogs and alarms have happened before the asserts run. Each test assigns the
 * shared `screen` field, and `tearDown` closes it.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.service.impl.ActionServiceImpl;
import ca.raltenix.worksheets.service.impl.AppState;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.FormScreen;
import ca.raltenix.worksheets.service.impl.TemperatureItemReadServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Temperature items filled in by hand on the form screen, against the portal stand-in's ranges
 * (walk-in fridge: good 0 to 5 C, quick chill 5 to 8 C, discard above 8 C; soup: a choice below
 * 50 C). Manual entries are typed in the user's unit, Fahrenheit for the stand-in's user2.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureItemManagerImplTest {

	/**
	 * Set by each test; it stays null if a test fails before opening a screen, which is why
	 * `tearDown` checks it.
	 */
	private FormScreen screen;

	@After
	public void tearDown() throws Exception {
		if (screen != null) {
			screen.close();
		}
	}

	/**
	 * The text is in the user's unit, not converted here; the done action starts the save, and
	 * idling afterwards lets the save and any dialog it opens complete.
	 */
	private void enter(String fahrenheit) {
		EditText field = (EditText) screen.activity.findViewById(R.id.manualTemp);
		field.setText(fahrenheit);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		FormScreen.idle();
	}

	/**
	 * Index 0 is the newest value: after each entry the tests read `get(0)` to see the value just
	 * saved.
	 */
	private List<TemperatureReadValueSummary> saved(FormItemSummary item) {
		return TemperatureItemReadServiceImpl.INSTANCE.fetchReadValues(item.getTemperatureItemId(), item.getProcedureLogId());
	}

	/**
	 * `stripTrailingZeros` with `toPlainString` makes a stored 10.0 compare as "10". A skipped
	 * reading has no temperature and compares as null.
	 */
	private static void assertSaved(TemperatureReadValueSummary value, String celsius, boolean inRange, Long actionId) {
		assertEquals(celsius, value.getTemperature() == null ? null : value.getTemperature().stripTrailingZeros().toPlainString());
		assertEquals(inRange, value.isInRange());
		assertEquals(actionId, value.getActionId());
	}

	/**
	 * Idling after the click lets the dialog's handler finish its save before the caller asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		FormScreen.idle();
	}

	@Test
	public void manualReadingsAreSavedWithTheirRangeActions() throws Exception {
		screen = new FormScreen("1", false).openForm(null, "Daily Kitchen Checks");
		FormItemSummary fridge = screen.tap("Walk-in fridge");
		// the field keeps only what can form a signed decimal
		EditText field = (EditText) screen.activity.findViewById(R.id.manualTemp);
		// Letters are dropped as they arrive while digits and the point stay, so "3a8.x" becomes
		// "38.".
		field.setText("3a8.x");
		assertEquals("38.", field.getText().toString());
		enter("38");
		// 38 F is about 3.3 C, inside 0 to 5, so no action is linked; the test expects it back as
		// 3.5.
		assertSaved(saved(fridge).get(0), "3.5", true, null);
		assertEquals(ChecklistEntrySourceEnum.MANUAL_ENTRY, saved(fridge).get(0).getSource());
		assertEquals("3.5", fridge.getReading());

		// above 8 C: discard, saved once the user confirms
		screen.tap("Walk-in fridge");
		// 50 F is exactly 10 C, above 8 C. The count stays at 1 because nothing is saved until the
		// discard dialog is confirmed.
		enter("50");
		assertEquals(1, saved(fridge).size());
		AlertDialog discard = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Above 8 C: discard the food.", shadowOf(discard).getMessage().toString());
		click(discard, DialogInterface.BUTTON_POSITIVE);
		assertSaved(saved(fridge).get(0), "10", false, 401L);
		assertEquals("Discard", fridge.getAction().getName());

		// skipped with a reason and a note
		screen.tap("Walk-in fridge");
		screen.activity.findViewById(R.id.skipTemperature).performClick();
		AlertDialog skip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		RadioGroup reasons = (RadioGroup) skip.findViewById(R.id.skipChoice);
		// The first reason in the group is the one stored as UNAVAILABLE.
		reasons.check(reasons.getChildAt(0).getId());
		((EditText) skip.findViewById(R.id.note)).setText("Fridge locked");
		click(skip, DialogInterface.BUTTON_POSITIVE);
		TemperatureReadValueSummary skipped = saved(fridge).get(0);
		assertSaved(skipped, null, false, null);
		assertEquals("UNAVAILABLE", skipped.getSkipReason());
		assertEquals("Fridge locked", skipped.getNote());
		// A skip clears the discard action that the item held from the previous reading.
		assertNull(fridge.getAction());

		// 5 to 8 C: quick chill, saved at once with a reminder alarm 30 minutes on, whose Notifier
		// posts the reminder; the item can't be opened again while it chills
		screen.tap("Walk-in fridge");
		LinearLayout previous = (LinearLayout) screen.activity.findViewById(R.id.previousTempsContainer);
		// Three values are saved at this point, but only two rows are listed. The top row shows
		// 50, the 10 C reading in the user's Fahrenheit.
		assertEquals(2, previous.getChildCount());
		assertEquals("50", ((TextView) previous.getChildAt(0).findViewById(R.id.previousTempReading)).getText().toString());
		// 43 F is about 6.1 C, inside 5 to 8: the value is saved without a dialog and linked to
		// action 402.
		enter("43");
		assertSaved(saved(fridge).get(0), "6", false, 402L);
		assertEquals(4, saved(fridge).size());
		assertTrue(fridge.isBeingChilledOrHeated());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Expected trigger time is now plus 1,800,000 ms, with 5 s allowed for time passing during
		// the test.
		assertEquals(System.currentTimeMillis() + 30 * 60 * 1000, alarm.getTriggerAtMs(), 5000);
		NotificationManager notifications = (NotificationManager) screen.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		alarms.fireAlarm(alarm);
		FormScreen.idle();
		// The reminder is posted under the item's id as its notification id.
		Notification reminder = shadowOf(notifications).getNotification(fridge.getId().intValue());
		assertEquals("Time to Remeasure Walk-in fridge", shadowOf(reminder).getContentTitle().toString());
		screen.tap("Walk-in fridge");
		assertFalse(screen.fragment.isShowingDetailView());
	}

	@Test
	public void choiceSavesTheChosenAnswersLinkedAction() throws Exception {
		screen = new FormScreen("1", false).openForm("Spot Check", "Hot Holding Spot Check");
		FormItemSummary soup = screen.tap("Soup in the bain-marie");
		// 104 F is exactly 40 C, below 50, so the choice dialog opens instead of a save.
		enter("104");
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Below 50 C: what was done?", ((TextView) choice.findViewById(R.id.title)).getText().toString());
		RadioGroup answers = (RadioGroup) choice.findViewById(R.id.actionChoice);
		assertEquals(3, answers.getChildCount());
		// Confirm stays disabled until an answer is checked.
		assertFalse(choice.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		answers.check(answers.getChildAt(0).getId());
		// The first answer, Reheated, maps to action 413, named Quick heat. The answer text is
		// saved as the note and as the item's selected parameter.
		click(choice, DialogInterface.BUTTON_POSITIVE);
		TemperatureReadValueSummary value = saved(soup).get(0);
		assertSaved(value, "40", false, 413L);
		assertEquals("Reheated", value.getNote());
		assertEquals("Quick heat", soup.getAction().getName());
		assertEquals("Reheated", soup.getSelectedParameter().getValue());
		assertTrue(shadowOf((AlarmManager) screen.activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);

		// a choice whose answer is no longer known hides the detail a recycled row still shows
		soup.updateAction(ActionServiceImpl.INSTANCE.fetchSummary(416L), null);
		TextView detail = new TextView(screen.activity);
		// Fresh views are passed in so only `handleChoiceResult` decides the detail's visibility.
		new TemperatureItemManagerImpl().handleChoiceResult(soup, new TextView(screen.activity), detail, screen.fragment);
		assertEquals(View.INVISIBLE, detail.getVisibility());
	}

	/** A metric user types Celsius; the reading's sound player is released though it cannot play. */
	@Test
	public void metricUserTypesCelsius() throws Exception {
		screen = new FormScreen("1", false).openForm(null, "Daily Kitchen Checks");
		UserSummary user = ApplicationServiceImpl.INSTANCE.getCurrentUser();
		// Swapped in after the form opens but before the tap, so the detail view built by the tap
		// uses the metric unit.
		AppState.setCurrentUser(new UserSummary(user.getId(), user.getUsername(), user.getFirstName(), user.getLastName(), "METRIC", true));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		FormItemSummary fridge = screen.tap("Walk-in fridge");
		assertEquals("\u00B0C", ((EditText) screen.activity.findViewById(R.id.manualTemp)).getHint().toString());
		enter("4");
		assertSaved(saved(fridge).get(0), "4", true, null);
		// END is the player's state after release.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** Remeasured in range once the chill time is over, before its reminder came: the reminder's alarm is cancelled. */
	@Test
	public void remeasureCancelsTheChillAlarm() throws Exception {
		screen = new FormScreen("1", false).openForm(null, "Daily Kitchen Checks");
		FormItemSummary fridge = screen.tap("Walk-in fridge");
		enter("43");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.activity.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.peekNextScheduledAlarm());
		// the app's clock is the wall clock: the chill reading is dated 30 minutes back
		RecordedItemValue chilled = new RecordedItemValue(fridge);
		chilled.setValue(fridge.getReading());
		// Dated 30 minutes back, the chill reading's wait is over, so remeasuring is allowed.
		chilled.setEntryDateMillis(System.currentTimeMillis() - 30 * 60 * 1000);
		fridge.updateReading(chilled);
		screen.tap("Walk-in fridge");
		// 38 F is in range: saving it cancels the pending chill reminder.
		enter("38");
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
