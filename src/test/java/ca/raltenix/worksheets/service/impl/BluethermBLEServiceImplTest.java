package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * The BLE probe through the bundled ThermaLib, with one of its simulated probes as the device
 * (readings drifting from 20 C every second, battery 100).
 */
@RunWith(RobolectricTestRunner.class)
public class BluethermBLEServiceImplTest {

	private FormScreen screen;
	private Device probe;

	@After
	public void tearDown() throws Exception {
		if (probe != null) {
			// The probe is disconnected before the screen closes.
			probe.requestDisconnection();
		}
		if (screen != null) {
			screen.close();
		}
	}

	/** Lets the probe's seconds go by until the condition holds (ThermaLib reports through local broadcasts). */
	private static void until(BooleanSupplier condition) {
		// This allows at most 10 simulated seconds before asserting, so a condition that never
		// holds fails after about 10 idled seconds.
		for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void pickedProbesStableReadingIsSaved() throws Exception {
		// BLE support and an enabled adapter are declared here for the app to find.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		screen = new FormScreen("2", true);
		// The simulator is added before the form opens, so the scan behind the picker can list it.
		ThermaLib.instance(screen.activity).addSimulators(1);

		// the picker (on opening a form with temperatures) lists the probes the scan finds
		screen.openForm(null, "Daily Kitchen Checks");
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		RadioGroup probes = (RadioGroup) picker.findViewById(R.id.deviceChoice);
		RadioButton newest = null;
		// Picks the button whose address tag sorts last. Its tag is the address looked up at 386.
		for (int i = 0; i < probes.getChildCount(); i++) {
			RadioButton button = (RadioButton) probes.getChildAt(i);
			if (newest == null || ((String) button.getTag()).compareTo((String) newest.getTag()) > 0) {
				newest = button;
			}
		}
		probes.check(newest.getId());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FormScreen.idle();
		probe = ThermaLib.instance(screen.activity).getDeviceWithAddress((String) newest.getTag());
		assertTrue(probe.isConnected());
		until(() -> BluethermBLEServiceImpl.INSTANCE.isConnected());
		// The battery shows as the probe menu item's title.
		until(() -> "100%".equals(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.action_probe).getTitle().toString()));

		// live readings in the detail view, in the user's Fahrenheit
		FormItemSummary fridge = screen.tap("Walk-in fridge");
		until(() -> !"--".equals(((TextView) screen.activity.findViewById(R.id.tempReading)).getText().toString()));
		int shown = Integer.parseInt(((TextView) screen.activity.findViewById(R.id.tempReading)).getText().toString());
		// About 20 C is 68 F. The bounds 46 to 100 allow for the simulator's drift.
		assertTrue(shown > 46 && shown < 100);

		// the probe's button starts capture; in low mode three steady reads are stable at the next
		LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(new Intent("uk.co.galnorio.thermalib.dnot")
				.putExtra("uk.co.galnorio.thermalib.daddr", probe.getDeviceAddress())
				.putExtra("uk.co.galnorio.thermalib.dnotid", Device.NotificationType.BUTTON_PRESSED));
		// drawDelta becoming visible marks capture as started.
		until(() -> screen.activity.findViewById(R.id.drawDelta).getVisibility() == View.VISIBLE);
		// about 20 C is above the fridge's 8 C: the discard is confirmed and the reading saved
		until(() -> ShadowAlertDialog.getLatestDialog() != picker);
		AlertDialog discard = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Above 8 C: discard the food.", shadowOf(discard).getMessage().toString());
		discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FormScreen.idle();
		List<TemperatureReadValueSummary> saved = TemperatureItemReadServiceImpl.INSTANCE.fetchReadValues(fridge.getTemperatureItemId(), fridge.getProcedureLogId());
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).getTemperature().doubleValue() > 8);
		assertEquals(ChecklistEntrySourceEnum.PROBE, saved.get(0).getSource());
		// 401 is the fridge's discard action, the same one a manual reading above 8 C gets.
		assertEquals(Long.valueOf(401), saved.get(0).getActionId());
	}
}
