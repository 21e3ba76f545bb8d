package uk.co.galnorio.thermalib;

import android.content.Context;

/**
 * Base of the transport adapters (Bluetooth LE, simulation): each scans for the devices of its
 * transport and tells its listener what it found and when the scan is over.
 */
abstract class DeviceAdapter {

    /**
     * Told of each device found and, once per stopped scan, of the result (0 or an error number)
     * and the device count.
     */
    interface AdapterListener {
        void onDeviceFound(DeviceAdapter adapter, Device device);

        void onScanComplete(DeviceAdapter adapter, int errorNumber, int deviceCount);
    }

    private final Context context;
    private final String tag;
    private final AdapterListener listener;

    DeviceAdapter(Context context, String tag, AdapterListener listener) {
        this.context = context;
        this.tag = tag;
        this.listener = listener;
    }

    Context getContext() {
        return context;
    }

    AdapterListener getListener() {
        return listener;
    }

    String getTag() {
        return tag;
    }

    /**
     * Results come back through the listener, not from this call.
     */
    abstract void startScan();

    /**
     * Reports onScanComplete to the listener; returns false when no scan was running.
     */
    abstract boolean stopScan();

    abstract Device createDevice(Context context, String deviceAddress);

    /**
     * Only a Bluetooth transport has a radio to be enabled.
     */
    boolean isBluetoothEnabled() {
        return false;
    }

    boolean isTransportEnabled() {
        // A transport without a radio reports itself disabled unless it overrides this.
        return isBluetoothEnabled();
    }

    /**
     * Lets go of the transport's system resources.
     */
    void release() {
    }

    /**
     * Called when the library tears its adapters down.
     */
    void clearState() {
        // By default teardown only lets go of the system resources.
        release();
    }
}
