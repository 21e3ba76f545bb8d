/*
 * Public entry point of the device library. A static factory returns the library instance from
 * ThermaLibImpl, and close shuts it down. The abstract methods cover the device list, scanning,
 * device creation and deletion, and callback registration. ClientCallbacks is how events reach
 * clients, and ClientCallbacksBase lets a client handle only the events it cares about. The int
 * constants give the result codes and transport identifiers.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.List;

public abstract class ThermaLib {

    /**
     * Every call delegates to ThermaLibImpl.getInstance with the given context.
     */
    public static ThermaLib instance(Context context) {
        return ThermaLibImpl.getInstance(context);
    }

    /**
     * These result codes are used in onScanComplete, for example by BluetoothTransport.stopScan,
     * which sends FAILURE when no scan was running.
     */
    public static final int FAILURE = -1;

    public static final int SUCCESS = 0;

    /** Interface class for external clients of the library. */
    public interface ClientCallbacks {
        void onNewDevice(Device device, long foundTime);

        void onDeviceDeleted(String deviceAddress, int transportType);

        void onDeviceConnectionStateChanged(Device device, Device.ConnectionState connectionState, long updateTime);

        void onBatteryLevelReceived(Device device, int battery, long updateTime);

        void onDeviceUpdated(Device device, long updateTime);

        void onRefreshComplete(Device device, long updateTime);

        void onScanComplete(int errorCode, int foundDeviceCount);

        void onMessage(Device device, String message, long updateTime);

        void onDeviceReady(Device device, long updateTime);

        /** A notification from the device has arrived. */
        void onDeviceNotificationReceived(Device device, int notificationType, byte[] notificationData, long updateTime);

        void onRssiUpdated(Device device, int value);

        void onUnexpectedDeviceDisconnection(Device device, long updateTime);
    }

    public abstract void addSimulators(int numSimulators);

    public abstract boolean deleteDevice(Device device);

    /**
     * The returned Object is an opaque handle, and it is the only value to pass back to
     * deregisterCallbacks.
     */
    public abstract Object registerCallbacks(ClientCallbacks clientCallbacks, String identifier);

    public abstract void deregisterCallbacks(Object handle);

    public abstract Device createDevice(Context context, String deviceAddress, int transport);

    public abstract List<Device> getDeviceList();

    public abstract Device getDeviceWithAddress(String deviceAddress);

    public abstract boolean isTransportEnabledForDevice(Device device);

    /**
     * The scan is stopped after timeoutSeconds.
     */
    public abstract boolean startScanForDevices(int timeoutSeconds);

    public abstract boolean stopScanForDevices();

    public abstract void reset();

    /**
     * A static method, so it can be called without an instance; it delegates to
     * ThermaLibImpl.shutdown.
     */
    public static void close() {
        ThermaLibImpl.shutdown();
    }

    /**
     * Transport identifiers are plain ints, not an enum: 1 for Bluetooth LE and 128 for simulated
     * devices.
     */
    public static class Transport {
        public static final int BLUETOOTH_LE = 1;
        public static final int SIMULATED = 128;
    }

    /**
     * Every method is empty, so a client can extend this class and override only the events it
     * handles.
     */
    public static class ClientCallbacksBase implements ClientCallbacks {

        @Override
        public void onNewDevice(Device device, long foundTime) {
        }

        @Override
        public void onDeviceDeleted(String deviceAddress, int transportType) {
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState connectionState, long updateTime) {
        }

        @Override
        public void onBatteryLevelReceived(Device device, int battery, long updateTime) {
        }

        @Override
        public void onDeviceUpdated(Device device, long updateTime) {
        }

        @Override
        public void onRefreshComplete(Device device, long updateTime) {
        }

        @Override
        public void onScanComplete(int errorCode, int numFoundDevices) {
        }

        @Override
        public void onMessage(Device device, String message, long updateTime) {
        }

        @Override
        public void onDeviceReady(Device device, long updateTime) {
        }

        @Override
        public void onDeviceNotificationReceived(Device device, int notificationType, byte[] notificationData, long updateTime) {
        }

        @Override
        public void onRssiUpdated(Device device, int value) {
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, long updateTime) {
        }
    }

}
