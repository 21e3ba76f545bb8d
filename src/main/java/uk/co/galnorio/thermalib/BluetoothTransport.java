/*
 * Finds nearby Bluetooth LE devices and passes each new one to the adapter's listener. The
 * constructor runs initAdapter, which keeps a platform adapter only when Bluetooth is present and
 * LE is supported. startScan and stopScan keep the scanning flag and the set of seen addresses,
 * and leave the platform calls to startScanImpl and stopScanImpl. The compat subclass scans with a
 * callback that parses each advertisement and forwards only devices carrying the expected
 * manufacturer data to onDeviceFound. The set of seen addresses is cleared on each new scan, so a
 * device is reported at most once per scan.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import uk.co.galnorio.thermalib.ble.ScanRecord;

@SuppressLint("NewApi")
abstract class BluetoothTransport extends DeviceAdapter {
    protected BluetoothAdapter bluetoothAdapter = null;
    private boolean scanning = false;
    private Set<String> discoveredAddresses = new HashSet<String>();
    private int deviceCount;

    /**
     * initAdapter is a virtual call, so a subclass override runs here before the subclass's own
     * field initializers. CompatLeTransport's callback field has no initializer, so the value it
     * assigns there is kept.
     */
    private BluetoothTransport(Context context, String adapterName, AdapterListener listener) {
        super(context, adapterName, listener);
        initAdapter();
    }

    static DeviceAdapter create(Context context, AdapterListener listener, boolean useLe) {
        return new CompatLeTransport(context, listener);
    }

    /**
     * A disabled adapter is kept but fails isBluetoothEnabled. A missing LE feature nulls the
     * adapter, so every later check fails.
     */
    protected void initAdapter() {
        BluetoothManager bleManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bleManager == null) return; // service not available on this platform
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(getContext(), "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
        } else if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getContext(), "Bluetooth LE is not available", Toast.LENGTH_SHORT).show();
            bluetoothAdapter = null;
        }
    }

    @Override
    boolean isBluetoothEnabled() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Each address is handled only once until the next startScan clears the set. The scan record
     * is passed to handleScanRecord, which subclasses may override, before the listener gets the
     * new BluetoothLeDevice.
     */
    protected void onDeviceFound(final BluetoothDevice device, final ScanRecord scanRecord) {
        Log.d("TIMING", "Device detected: " + device.getAddress());
        if (!discoveredAddresses.contains(device.getAddress())) {
            Log.v("BLEAdapter", String.format("New device: %s", device.getAddress()));
            discoveredAddresses.add(device.getAddress());
            DeviceAdapter.AdapterListener listener = getListener();
            BluetoothLeDevice newDevice = new BluetoothLeDevice(getContext(), device, scanRecord);
            Log.v("BLEAdapter", String.format("Device Name: %s", device.getName()));
            if (scanRecord != null) {
                Log.v("BLEAdapter", "Device was found as the result of a scan");
                handleScanRecord(scanRecord);
            } else {
                Log.v("BLEAdapter", "Device was not found as the result of a scan");
            }
            listener.onDeviceFound(this, newDevice);
        } else {
            Log.d("BLEAdapter", String.format("Device with address %s has already been discovered", device.getAddress()));
        }
    }

    private void logScanRecord(ScanRecord scanRecord) {
        Log.i("BLEAdapter", String.format("Scan Record: %s", scanRecord.toString()));
    }

    protected void handleScanRecord(ScanRecord scanRecord) {
        if (scanRecord != null) logScanRecord(scanRecord);
    }

    @Override
    Device createDevice(Context context, String address) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        return new BluetoothLeDevice(context, device, null);
    }

    @Override
    final void startScan() {
        if (!isBluetoothEnabled()) {
            Toast.makeText(getContext(), "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
        } else if (!scanning) {
            deviceCount = 0;
            scanning = true;
            discoveredAddresses.clear();
            // A scan the platform refuses leaves the transport not scanning, so stopScan reports
            // a failure and the next startScan tries again.
            scanning = startScanImpl();
        }
    }

    @Override
    final boolean stopScan() {
        boolean result;
        int errorCode = ThermaLib.SUCCESS;
        if (scanning) {
            result = true;
            stopScanImpl();
            scanning = false;
        } else {
            result = false;
            errorCode = ThermaLib.FAILURE; // no scan was running
        }
        getListener().onScanComplete(this, errorCode, deviceCount);
        return result;
    }

    @Override
    void release() {
        bluetoothAdapter = null;
    }

    abstract boolean startScanImpl();

    abstract void stopScanImpl();

    /**
     * Scans with the older startLeScan API. The one callback object made in initAdapter is used
     * for both starting and stopping.
     */
    private static class CompatLeTransport extends BluetoothTransport {

        private BluetoothAdapter.LeScanCallback scanCallback;

        CompatLeTransport(Context context, AdapterListener listener) {
            super(context, "Bluetooth LE Scanner(Compat)", listener);
        }

        @Override
        protected void initAdapter() {
            super.initAdapter();
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // The raw advertisement bytes are parsed on every scan hit. Devices that fail
                    // the manufacturer-data test never reach onDeviceFound.
                    ScanRecord parsedScanRecord = ScanRecord.parseFromBytes(scanRecord);

                    if (hasManufacturerData(parsedScanRecord)) {
                        onDeviceFound(device, parsedScanRecord);
                    }
                }
            };
        }

        private boolean hasManufacturerData(ScanRecord scanRecord) {
            // Only devices advertising manufacturer data for company id 0x0376 are accepted
            return scanRecord.getManufacturerSpecificData(0x0376) != null;
        }

        @Override
        protected boolean startScanImpl() {
            Log.d("BLEAdapter(Compat)", "COMPAT SCAN STARTED");
            // The && short-circuits, so startLeScan is never reached on a null or disabled
            // adapter. Its result becomes the scanning flag.
            return isBluetoothEnabled() && bluetoothAdapter.startLeScan(scanCallback);
        }

        @Override
        protected void stopScanImpl() {
            // The same guard keeps stopLeScan off an adapter that has since been released or
            // disabled.
            if (isBluetoothEnabled()) bluetoothAdapter.stopLeScan(scanCallback);
        }
    }
}
