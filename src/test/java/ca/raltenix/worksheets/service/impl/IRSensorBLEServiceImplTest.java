package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The IR sensor: found by a scan, picked, connected over GATT as a Health Thermometer (0x1809),
 * whose Temperature Measurement (0x2A1C) notifications become readings.
 */
@RunWith(RobolectricTestRunner.class)
public class IRSensorBLEServiceImplTest {

	private FormScreen screen;

	@After
	public void tearDown() throws Exception {
		if (screen != null) {
			screen.close();
		}
	}

	@Test
	public void notifiedReadingIsSavedWhenTheUserTakesIt() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Two devices are heard: the sensor, and one that must not be offered.
		BluetoothDevice sensor = adapter.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(sensor).setName("FAST CHECK 7");
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:78");
		shadowOf(other).setName("Speaker");

		// opening a form with temperatures shows the picker; the scan then hears two devices
		// (straight to the scan's callback: the shadow scanner gives stored results only to scans
		// with filters, and the app scans with none)
		screen = new FormScreen("3", true).openForm(null, "Daily Kitchen Checks");
		// The sensor is heard twice and the other device once; the single radio button below shows
		// the repeat merged and the other left out.
		hear(adapter, other, sensor, sensor);
		// the picker lists the sensor by its name, once
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		RadioGroup devices = (RadioGroup) picker.findViewById(R.id.deviceChoice);
		assertEquals(1, devices.getChildCount());
		devices.check(devices.getChildAt(0).getId());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the sensor's side: a health thermometer that indicates its measurements
		BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
		BluetoothGattService thermometer = new BluetoothGattService(IRGattCallback.HEALTH_THERMOMETER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(IRGattCallback.TEMPERATURE_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
		// The Client Characteristic Configuration descriptor: the app turns on indications by
		// writing to it.
		measurement.addDescriptor(new BluetoothGattDescriptor(IRGattCallback.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		thermometer.addCharacteristic(measurement);
		shadowOf(gatt).addDiscoverableService(thermometer);
		// Reports the connection; the descriptor write checked below follows from it.
		shadowOf(gatt).notifyConnection(sensor.getAddress());
		FormScreen.idle();
		// Indications, not notifications, since the characteristic offers only PROPERTY_INDICATE.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertTrue(IRSensorBLEServiceImpl.INSTANCE.isConnected());
		assertFalse(picker.isShowing());

		// 38.3 F (flags: Fahrenheit; IEEE-11073 float 383 x 10^-1) shows live; tapping the state box takes it
		FormItemSummary fridge = screen.tap("Walk-in fridge");
		// Flags 1 sets bit 0, Fahrenheit. The mantissa is little-endian: 0x7f + 0x01 × 256 = 383;
		// exponent 0xff is −1, so 38.3.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, new byte[] { 1, 0x7f, 0x01, 0x00, (byte) 0xff });
		FormScreen.idle();
		// Shown in the user's Fahrenheit: 38.3 reads as 38.
		assertEquals("38", ((TextView) screen.activity.findViewById(R.id.tempReading)).getText().toString());
		screen.activity.findViewById(R.id.tempReadingState).performClick();
		FormScreen.idle();
		List<TemperatureReadValueSummary> saved = TemperatureItemReadServiceImpl.INSTANCE.fetchReadValues(fridge.getTemperatureItemId(), fridge.getProcedureLogId());
		assertEquals(1, saved.size());
		// Saved in Celsius: (38.3 − 32) × 5 / 9 = 3.5.
		assertEquals(3.5, saved.get(0).getTemperature().doubleValue(), 1e-3);
		assertEquals(ChecklistEntrySourceEnum.IR_SENSOR, saved.get(0).getSource());

		// stopping the probe service disconnects the sensor
		screen.activity.stop(true);
		FormScreen.idle();
		assertFalse(IRSensorBLEServiceImpl.INSTANCE.isConnected());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void probeStopsAfterAStartWithBluetoothOff() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The service is a singleton: no scanner may be left from an earlier test, so this start
		// runs as with Bluetooth off from launch.
		ReflectionHelpers.setField(IRSensorBLEServiceImpl.INSTANCE, "scanner", null);
		// the app's start asks for Bluetooth and scans nothing; the probe is stopped as usual
		screen = new FormScreen("3", true);
		// The test fails here if stopping throws with no scanner and no connection.
		screen.activity.stop(true);
		assertFalse(IRSensorBLEServiceImpl.INSTANCE.isConnected());
	}

	@Test
	public void reconnectingDisconnectsTheEarlierGattClient() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice sensor = adapter.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(sensor).setName("FAST CHECK 7");
		// The silent start connects to this address without showing the picker.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
				.putString("LAST_DEVICE_ADDRESS_IR_BLE", sensor.getAddress()).commit();

		// the app's silent start hears the last sensor and connects; its services have not come through
		screen = new FormScreen("3", true);
		hear(adapter, sensor);
		BluetoothGatt first = shadowOf(sensor).getBluetoothGatts().get(0);
		shadowOf(first).notifyConnection(sensor.getAddress());
		FormScreen.idle();
		// Connected counts only once the thermometer service is found, and this client was given
		// none.
		assertFalse(IRSensorBLEServiceImpl.INSTANCE.isConnected());

		// the next silent start (the app back in front) connects again, dropping the first client
		IRSensorBLEServiceImpl.INSTANCE.startService(screen.activity, true);
		hear(adapter, sensor);
		// The second start opened a client of its own rather than reusing the first.
		assertEquals(2, shadowOf(sensor).getBluetoothGatts().size());
		assertTrue(shadowOf(first).isClosed());
	}

	/**
	 * Every device goes to every registered callback in the order given, so a repeated device
	 * reaches the app twice.
	 */
	private static void hear(BluetoothAdapter adapter, BluetoothDevice... devices) {
		for (BluetoothDevice device : devices) {
			for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
				scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
			}
		}
		FormScreen.idle();
	}
}
