/*
 * Implements every client callback by writing one info-level log line per event. Each line carries
 * a formatted time and, when a device is given, that device's serial number as a prefix. Events
 * that bring their own time pass it on. Deletions, RSSI updates and scan completions have no time
 * of their own and use the two-argument inform. Subclasses can change the line format by
 * overriding makeLogString.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * A simple implementation of the ClientCallbacks which logs the events as they happen.
 */
@SuppressLint("SimpleDateFormat")
public class LoggingClientCallbacks implements ThermaLib.ClientCallbacks {

    @Override
    public void onNewDevice(Device device, long lastSeen) {
        // The device is passed only inside the text, through toString, so this line carries no
        // serial-number prefix.
        inform(null, String.format("Device detected: %s", device.toString()), lastSeen);
    }

    @Override
    public void onDeviceDeleted(String deviceAddress, int transportType) {
        inform(null, String.format("Device deleted: address=%s, transportType=%d", deviceAddress, transportType));
    }

    @Override
    public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestamp) {
        inform(device, String.format("Device connection state changed to %s", newState.toString()), timestamp);
    }

    @Override
    public void onMessage(Device device, String msg, long timestamp) {
        inform(device, String.format("Message received: %s", msg), timestamp);
    }

    @Override
    public void onDeviceUpdated(Device device, long timestamp) {
        inform(device, "Update received.", timestamp);
    }

    @Override
    public void onBatteryLevelReceived(Device device, int levelPercent, long timestamp) {
        inform(device, "Battery level received: level is " + levelPercent + " percent", timestamp);
    }

    @Override
    public void onDeviceReady(Device device, long timestamp) {
        inform(device, "Device became ready", timestamp);
    }

    @Override
    public void onDeviceNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) {
        // %02x prints the code as at least two hex digits, so 5 becomes "05" and 10 becomes "0a".
        // Arrays.toString prints the payload in brackets, or "null" when there is none.
        inform(device, String.format("Notification received: id=%02x, payload=%s", notificationType, Arrays.toString(payload)), timestamp);

    }

    @Override
    public void onUnexpectedDeviceDisconnection(Device device, long timestamp) {
        // The device name goes in the text and the serial number in the prefix, so both appear.
        inform(device, String.format("Unexpected device disconnection: %s", device.getDeviceName()), timestamp);
    }

    @Override
    public void onRefreshComplete(Device device, long timestamp) {
        inform(device, "Refresh complete", timestamp);
    }

    @Override
    public void onRssiUpdated(Device device, int rssi) {
        // RSSI events carry no time, so they are logged with the 0-time overload.
        inform(device, String.format("RSSI updated: new value %d", rssi));
    }

    @Override
    public void onScanComplete(int errorCode, int numDevices) {
        // With no device, the line has no serial prefix, and the counts and code are logged as
        // they arrive.
        inform(null, String.format("Scan completion received: number of devices %d. Code: %d", numDevices, errorCode));
    }

    /**
     * The log tag is shared by both overloads so all events can be filtered together. Events
     * without a time of their own use this one, which logs a timestamp of 0.
     */
    protected void inform(Device device, String what) {
        Log.i("ClientCallbackBase", makeLogString(device, what, 0));
    }

    protected void inform(final Device device, String what, long timestamp) {
        Log.i("ClientCallbackBase", makeLogString(device, what, timestamp));
    }

    /** @return a concise description of what happened to a {@link Device}, and when. */
    protected String makeLogString(Device device, String what, long timestamp) {
        // Only a non-null device adds its serial number and a colon before the text, so a null
        // device is allowed.
        String message = (device != null) ? String.format("%s:%s", device.getSerialNumber(), what) : what;
        // The time uses the default time zone and the pattern yyyy/MM/dd HH:mm:ss, followed by one
        // space and the message.
        return new StringBuilder().append(timestampFormat.format(new Date(timestamp))).append(' ').append(message).toString();
    }

    /**
     * One formatter is shared by all instances and both inform overloads.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
}
