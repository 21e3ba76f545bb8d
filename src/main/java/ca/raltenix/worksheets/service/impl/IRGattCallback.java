package ca.raltenix.worksheets.service.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.support.IRSensorCallback;
import ca.raltenix.worksheets.util.UnitConversionUtils;

import java.util.UUID;

/**
 * GATT link to the IR sensor, read as a standard Bluetooth Health Thermometer (service 0x1809):
 * each Temperature Measurement (0x2A1C) it sends becomes a reading in degrees Celsius.
 */
public class IRGattCallback extends BluetoothGattCallback {
	private static final String LOG = "IRGattCallback";

	/**
	 * These are the 16-bit values 0x1809, 0x2A1C and 0x2902 placed in the Bluetooth base UUID;
	 * 0x2902 is the Client Characteristic Configuration descriptor.
	 */
	static final UUID HEALTH_THERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
	static final UUID TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IRSensorCallback callback;
	private final MainActivity activity;
	private BluetoothGatt gatt = null;

	public IRGattCallback(IRSensorCallback callback, MainActivity activity) {
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
		final String address = gatt.getDevice().getAddress();
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Log.i(LOG, "Connected to " + address + ", discovering services");
			// The link is kept so disconnect() can end it, and it is cleared again when the link
			// drops.
			this.gatt = gatt;
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.i(LOG, "Disconnected from " + address);
			this.gatt = null;
			// this.gatt is cleared before close, so a later disconnect() does nothing.
			gatt.close();
			// The disconnect is reported on the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					callback.onDisconnect(address);
				}
			});
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = gatt.getService(HEALTH_THERMOMETER_SERVICE);
		BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(TEMPERATURE_MEASUREMENT);
		// Without the measurement characteristic, onConnect is never called.
		if (status != BluetoothGatt.GATT_SUCCESS || measurement == null) {
			Log.e(LOG, "No health thermometer temperature measurement found, status " + status);
			return;
		}
		// Notification is enabled locally first; the sensor only starts sending after the
		// descriptor write below.
		gatt.setCharacteristicNotification(measurement, true);
		BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (config != null) {
			// The standard characteristic indicates; a sensor that only notifies gets notifications
			config.setValue((measurement.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
					? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}
		// onConnect is reported only once the services are set up, not when the link itself comes
		// up.
		final String address = gatt.getDevice().getAddress();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				callback.onConnect(address);
			}
		});
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		if (TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
			Double celsius = parseTemperatureMeasurement(value);
			if (celsius != null) {
				callback.onReceivedReading(celsius, ChecklistEntrySourceEnum.IR_SENSOR);
			}
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// before Android 13 the value comes on the characteristic
		onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
	}

	/**
	 * Temperature Measurement: flags byte (bit 0 set = Fahrenheit), then an IEEE-11073 32-bit FLOAT,
	 * little endian: 24-bit signed mantissa and 8-bit signed exponent. Null for a short value or a
	 * special value (NaN, NRes, +/-INFINITY).
	 */
	static Double parseTemperatureMeasurement(byte[] value) {
		if (value == null || value.length < 5) {
			return null;
		}
		// Bytes 1 to 3 form the mantissa, and only byte 3 keeps its sign, giving a signed 24-bit
		// value. Bytes 0x72 0x01 0x00 with exponent byte 0xFF give 370 x 10^-1 = 37.0.
		int mantissa = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) | (value[3] << 16);
		// This rejects +INFINITY (0x7FFFFE) and NaN (0x7FFFFF), and after sign extension also
		// -INFINITY, the reserved value and NRes (-0x7FFFFE to -0x800000).
		if (mantissa >= 0x7FFFFE || mantissa <= -0x7FFFFE) {
			return null;
		}
		// value[4] is a signed byte, so the exponent runs from -128 to 127.
		double temperature = mantissa * Math.pow(10, value[4]);
		if ((value[0] & 0x01) != 0) {
			// The conversion goes through float, so a Fahrenheit reading keeps only float
			// precision.
			temperature = UnitConversionUtils.degreesFahrenheitToCelsius((float) temperature);
		}
		return temperature;
	}

	/**
	 * Ends the connection; the disconnect callback then reports it and closes. Does nothing before
	 * a connection was made.
	 */
	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}
}
