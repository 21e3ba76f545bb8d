/*
 * Connects to the BlueTherm probe over Bluetooth serial off the main thread. doInBackground reads
 * the probe serial setting and picks a bonded device whose name contains it. It opens an RFCOMM
 * socket on the serial port profile UUID and returns it. onPostExecute hands the socket, or null
 * for any failure, to BluethermConnectionServiceImpl.INSTANCE.onConnect.
 */
package ca.raltenix.worksheets.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.service.impl.BluethermConnectionServiceImpl;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the RFCOMM (serial port) socket to the paired BlueTherm probe named by the
 * kbfsm_probe_serial setting, and hands it, or null on failure, to
 * BluethermConnectionServiceImpl.onConnect on the main thread.
 */
public class BluetoothConnectionTask extends AsyncTask<Void, Void, BluetoothSocket> {
	private static final String LOG = "BluetoothConnectionTask";

	/** Standard serial port profile UUID */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Only the application context is kept, so the running task holds no reference to the activity
	 * that started it.
	 */
	private Context context;

	public BluetoothConnectionTask(MainActivity activity) {
		this.context = activity.getApplicationContext();
	}

	@Override
	protected BluetoothSocket doInBackground(Void... params) {
		// When kbfsm_probe_serial was never set, the serial number comes from the
		// pref_default_serial_number string resource.
		String serialNumber = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("kbfsm_probe_serial", context.getString(R.string.pref_default_serial_number));
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A device with no Bluetooth adapter, or with Bluetooth switched off, gives null at once.
		if (adapter == null || !adapter.isEnabled()) {
			Log.e(LOG, "Bluetooth is not available");
			return null;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			// StringUtils.contains gives false when the device name is null, so a nameless bonded
			// device is skipped.
			if (StringUtils.contains(device.getName(), serialNumber)) {
				BluetoothSocket socket = null;
				try {
					// A running discovery slows an RFCOMM connect, so discovery is stopped first.
					adapter.cancelDiscovery();
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					socket.connect();
					return socket;
				} catch (IOException e) {
					Log.e(LOG, "Unable to connect to probe " + device.getName(), e);
					// The socket is still null when createRfcommSocketToServiceRecord itself
					// threw, so there is nothing to close.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ignored) {
						}
					}
					// Only the first matching device is tried; if it fails, the other bonded
					// devices are not.
					return null;
				}
			}
		}
		Log.e(LOG, "No paired probe found with serial number " + serialNumber);
		return null;
	}

	@Override
	protected void onPostExecute(BluetoothSocket socket) {
		BluethermConnectionServiceImpl.INSTANCE.onConnect(socket);
	}
}
