/*
 * Keeps the state common to every device: address, transport type, connection state, RSSI, the
 * ready flag and the list of Sensor objects. Changes are announced as local broadcasts, and each
 * intent carries the device address plus a timestamp extra added in sendBroadcast. The ready flag
 * depends on the connection: it can only be set while CONNECTED, and isReady clears it once the
 * state is anything else. Subclasses supply sensors through createSensor, which syncSensors calls
 * to bring the list up to getMaxSensorCount().
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the library's devices.
 */
abstract class DeviceBase implements Device {
    private final Context context;

    private ConnectionState connectionState = ConnectionState.UNKNOWN;
    private String deviceAddress;
    /**
     * Returned directly by getSensors, so syncSensors and callers work on this same list.
     */
    private List<Sensor> sensors = new ArrayList<Sensor>();
    /**
     * RSSI_UNAVAIL means no RSSI has been reported yet.
     */
    private int rssi = RSSI_UNAVAIL;
    /**
     * True only while connected; see setReadyState and isReady.
     */
    private boolean ready = false;
    private int transportType = 0;


    /**
     * CONSTRUCTOR
     */
    protected DeviceBase(Context context, String deviceAddress, int transportType) {
        this.context = context;
        this.transportType = transportType;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    @Override
    public boolean isConnected() {
        return this.connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public boolean isReady() {
        // Clears a stale flag here, since setConnectionState does not reset it, so a drop from
        // CONNECTED is caught on the next call.
        if (this.connectionState != ConnectionState.CONNECTED) {
            this.ready = false;
        }
        return this.ready;
    }

    @Override
    public void sendCommand(int cmd, byte[] buffer) {
        // NOP
    }

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        LibUtil.failUnimplemented("DeviceBaseImpl:requestConnection");
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        LibUtil.failUnimplemented("DeviceBaseImpl:requestDisconnection");
    }

    public void setReadyState(boolean state) {
        if (state) {
            // A true request is ignored unless connected. Each accepted call sends the ready
            // broadcast, even if the flag was already true.
            if (this.connectionState == ConnectionState.CONNECTED) {
                this.ready = true;
                broadcastReady();
            }
        }
        else {
            this.ready = false;
        }
    }

    /**
     * getContext
     */
    protected Context getContext() {
        return this.context;
    }

    /**
     * setConnectionState
     * NOTE Not API
     */
    void setConnectionState(ConnectionState connectionState) {
        ConnectionState previousState = this.connectionState;
        this.connectionState = connectionState;

        // Broadcasts only on an actual change, so setting the same state twice sends one broadcast
        // at most.
        if (previousState != this.connectionState) {
            broadcastAction("uk.co.galnorio.thermalib.dcnxchng");
        }
    }

    /**
     * notifyUnsupported
     */
    protected void notifyUnsupported(String message) {
        // The state-change broadcast, if the state changed, goes out before the message broadcast
        // carrying the text.
        setConnectionState(ConnectionState.UNSUPPORTED);

        broadcastWithExtra("uk.co.galnorio.thermalib.dmsg", "uk.co.galnorio.thermalib.dmsgcontent", message);
    }

    /**
     * Add Sensor to device.
     */
    protected final void addSensor(Sensor sensor) {
        this.sensors.add(sensor);

        Log.d("DeviceBaseImpl", String.format("Sensor object added to device '%s': count now %d", getDeviceName(), this.sensors.size()));
    }

    /**
     * Add or remove Sensor objects based on getMaxSensorCount() - uses createSensor() to add sensors.
     */
    protected final void syncSensors() {
        // This is the live sensors list, so each addSensor below grows existing and the size test
        // tracks it.
        List<Sensor> existing = getSensors();
        int size = getMaxSensorCount();

        for (int index = 0; index < size; ++index) {
            // Example: one existing sensor and a maximum of 3 adds sensors for indexes 1 and 2.
            if (index >= existing.size()) {
                Log.d("DeviceBaseImpl", String.format("Add sensor: %d", index));
                addSensor(createSensor(index));
            }
        }

        /* Remove actual existing sensors that aren't required */
        int searchIndex = existing.size();

        // Trims from the end: 4 existing and a maximum of 2 removes index 3, then index 2.
        while (searchIndex > size) {
            --searchIndex;
            existing.remove(searchIndex);
        }
    }

    /**
     * Send a DEV_UPD broadcast to register that device data has been updated.
     */
    protected void broadcastUpdate() {
        broadcastAction("uk.co.galnorio.thermalib.dupd");
    }

    /**
     * broadcastUnexpectedDisconnect
     */
    protected void broadcastUnexpectedDisconnect() {
        broadcastAction("uk.co.galnorio.thermalib.unxdscn");
    }

    protected void broadcastRefreshComplete() {
        broadcastAction("uk.co.galnorio.thermalib.drfrcmplt");
    }

    protected void broadcastRssi(int value) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drssi");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getDeviceAddress());
        intent.putExtra("uk.co.galnorio.thermalib.drssival", value);
        sendBroadcast(intent);
    }

    protected void broadcastBattery(int value) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dbat");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getDeviceAddress());
        intent.putExtra("uk.co.galnorio.thermalib.dbatlev", value);
        sendBroadcast(intent);
    }

    protected void broadcastNotification(int id, byte[] payload) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dnot");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getDeviceAddress());
        intent.putExtra("uk.co.galnorio.thermalib.dnotid", id);
        intent.putExtra("uk.co.galnorio.thermalib.dnotpyld", payload);
        sendBroadcast(intent);
    }

    protected void broadcastReady() {
        broadcastAction("uk.co.galnorio.thermalib.drdy");
    }

    /**
     * broadcastAction
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getDeviceAddress());
        sendBroadcast(intent);
    }

    private void broadcastWithExtra(String action, String extraName, String extra) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getDeviceAddress());
        intent.putExtra(extraName, extra);
        sendBroadcast(intent);
    }

    /**
     * sendBroadcast
     */
    private void sendBroadcast(Intent intent) {
        // Every broadcast gets the send time in milliseconds as its timestamp extra.
        intent.putExtra("uk.co.galnorio.thermalib.tmstmp", System.currentTimeMillis());
        // Sent through LocalBroadcastManager, so only receivers registered in this process, such
        // as those registered through BroadcastRegistry, receive it.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Create "detailed" string after device-type-specific header
     */
    @Override
    public String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device{");
        appendDescription(sb);
        sb.append("\n}");
        return sb.toString();
    }

    protected void appendDescription(StringBuilder sb) {
        sb
            .append("\n\tNAME: " + getDeviceName())
            .append("\n\tADDRESS: " + getDeviceAddress())
            .append("\n\tCONNECTION STATE: " + getConnectionState().toString())
            .append("\n\tBATTERY LEVEL:" + getBatteryLevel())
            .append("\n\tRSSI:" + getRssi());
    }

    // Device API

    /**
     * getDeviceAddress
     */
    @Override
    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    /**
     * Note: sensor count can change, so this method has to be dynamic in nature.
     */
    @Override
    public final Sensor getSensor(int index) {
        // Out-of-range indexes, including negative ones, give null rather than throwing, since the
        // sensor count can change.
        return (index >= 0 && index < this.sensors.size()) ? this.sensors.get(index) : null;
    }

    /**
     * getTransportType
     */
    @Override
    public int getTransportType() {
        return this.transportType;
    }

    /**
     * setRssi
     */
    protected void setRssi(int value) {
        this.rssi = value;
    }

    /**
     * getRssi
     */
    @Override
    public int getRssi() {
        return rssi;
    }

    /**
     * getSensors
     */
    @Override
    public final List<Sensor> getSensors() {
        return this.sensors;
    }

    // Object methods

    @Override
    public boolean equals(Object object) {
        boolean equal = this == object;

        // Only objects of exactly the same runtime class can be equal; then transport type and
        // address decide. getDeviceAddress() must not be null here or in hashCode.
        if (!equal && object != null && object.getClass() == getClass()) {
            Device other = (Device) object;
            equal =
                getTransportType() == other.getTransportType() &&
                getDeviceAddress().equals(other.getDeviceAddress());
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Uses only the address, which equal devices share, so it stays consistent with equals.
        return getDeviceAddress().hashCode();
    }

    // Axis

    /**
     * inCurrentUnits
     */
    @Override
    public float inCurrentUnits(float value) {
        // NO_VALUE is passed through unconverted; e.g. 100 C becomes 212 F.
        if (value != Sensor.NO_VALUE) {
            // A unit not handled by the switch returns the value unchanged.
            switch (getUnit()) {
                case FAHRENHEIT: {
                    value = (value * 1.8f) + 32.0f;
                    break;
                }
                case CELSIUS: {
                    /* no operation */
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public float getHighAutoScaleValue() {
        // The same bounds SensorBase.precisionFor uses to switch alarm comparisons to whole
        // numbers.
        return 1000.0f;
    }

    @Override
    public float getLowAutoScaleValue() {
        return -200.0f;
    }

    // Abstractions

    /**
     * createSensor
     * We create Sensor objects in syncSensors() -- it's up to subclasses to provide the factory method that the framework
     * uses to implement this task.
     */
    protected abstract Sensor createSensor(int index);
}
