/*
 * Dispatches the library's broadcasts to one client's ClientCallbacks. Three actions carry no
 * device and are handled first: device deletion, scan completion and scan error. For every other
 * action, the device address in the intent is resolved through the ThermaLib singleton. Only then
 * is the matching callback called with that device and the event timestamp.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the library's local broadcasts for one registered client and turns each into the
 * matching ClientCallbacks call. A broadcast about a device that the library no longer knows is
 * dropped.
 */
class DeviceReceiver extends BroadcastReceiver {

    private final ThermaLib.ClientCallbacks callbacks;
    /**
     * The tag prefixes this receiver's log lines, so one client's messages can be told apart from
     * another's.
     */
    private final String tag;

    DeviceReceiver(ThermaLib.ClientCallbacks callbacks, String tag) {
        this.callbacks = callbacks;
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The address may be absent; the checks below allow for that.
        String address = intent.getStringExtra("uk.co.galnorio.thermalib.daddr");
        // When the sender put no timestamp, the time of receipt is used instead.
        long timestamp = intent.getLongExtra("uk.co.galnorio.thermalib.tmstmp", System.currentTimeMillis());

        // Events that name no known device
        if ("uk.co.galnorio.thermalib.ddel".equals(action)) {
            // The deleted device is passed by address alone, since the library may no longer hold
            // it. A missing transport type extra gives 0.
            callbacks.onDeviceDeleted(address, intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", 0));
            return;
        }
        if ("uk.co.galnorio.thermalib.dscncmplt".equals(action)) {
            // A missing success flag counts as FAILURE, and a missing count gives 0.
            boolean ok = intent.getBooleanExtra("uk.co.galnorio.thermalib.dscnok", false);
            callbacks.onScanComplete(ok ? ThermaLib.SUCCESS : ThermaLib.FAILURE,
                    intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0));
            return;
        }
        if ("uk.co.galnorio.thermalib.dscnerr".equals(action)) {
            // A scan error is only logged and never reaches the client callbacks.
            Log.w("DeviceReceiver", tag + ": " + intent.getStringExtra("uk.co.galnorio.thermalib.dscnerrmsg"));
            return;
        }

        // The device is looked up on each broadcast, so the callbacks get the library's current
        // Device object.
        Device device = (address == null) ? null : ThermaLib.instance(context).getDeviceWithAddress(address);
        if (device == null) {
            Log.d("DeviceReceiver", String.format("%s: %s for unknown device %s dropped", tag, action, address));
            return;
        }

        switch (action) {
            case "uk.co.galnorio.thermalib.dnew":
                callbacks.onNewDevice(device, timestamp);
                break;
            case "uk.co.galnorio.thermalib.dcnxchng":
                // The connection state is read from the device when the broadcast is handled, not
                // taken from the intent. It can therefore be newer than the change that caused the
                // broadcast.
                callbacks.onDeviceConnectionStateChanged(device, device.getConnectionState(), timestamp);
                break;
            case "uk.co.galnorio.thermalib.dmsg":
                callbacks.onMessage(device, intent.getStringExtra("uk.co.galnorio.thermalib.dmsgcontent"), timestamp);
                break;
            case "uk.co.galnorio.thermalib.dupd":
                callbacks.onDeviceUpdated(device, timestamp);
                break;
            case "uk.co.galnorio.thermalib.drfrcmplt":
                callbacks.onRefreshComplete(device, timestamp);
                break;
            case "uk.co.galnorio.thermalib.dnot":
                // A missing notification id gives NotificationType.NONE. A missing payload is
                // passed on as null.
                callbacks.onDeviceNotificationReceived(device,
                        intent.getIntExtra("uk.co.galnorio.thermalib.dnotid", Device.NotificationType.NONE),
                        intent.getByteArrayExtra("uk.co.galnorio.thermalib.dnotpyld"), timestamp);
                break;
            case "uk.co.galnorio.thermalib.drssi":
                // A missing RSSI value gives Device.RSSI_UNAVAIL; this callback takes no
                // timestamp.
                callbacks.onRssiUpdated(device, intent.getIntExtra("uk.co.galnorio.thermalib.drssival", Device.RSSI_UNAVAIL));
                break;
            case "uk.co.galnorio.thermalib.dbat":
                // A missing battery level is reported as 0.
                callbacks.onBatteryLevelReceived(device, intent.getIntExtra("uk.co.galnorio.thermalib.dbatlev", 0), timestamp);
                break;
            case "uk.co.galnorio.thermalib.unxdscn":
                callbacks.onUnexpectedDeviceDisconnection(device, timestamp);
                break;
            case "uk.co.galnorio.thermalib.drdy":
                callbacks.onDeviceReady(device, timestamp);
                break;
            // Actions not listed are ignored without a log line.
            default:
                break;
        }
    }
}
