/*
 * Implements the device-info and sensor APIs with fixed answers and no side effects. Every getter
 * returns a fixed empty, zero or default value, and every setter, command and discovery callback
 * does nothing; it reports no sensors, no service UUIDs and Celsius.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class NullProtocol implements GattProtocolBase.DeviceInfoApi, GattProtocolBase.SensorApi {
    // DeviceInfoApi

    @Override
    public boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public String getManufacturer() {
        return "";
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getModelNumber() {
        return "";
    }

    @Override
    public String getHardwareRevision() {
        return "";
    }

    @Override
    public String getFirmwareRevision() {
        return "";
    }

    @Override
    public String getSoftwareRevision() {
        return "";
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public int getVersionCode(BluetoothGattCharacteristic characteristic) {
        return 0;
    }

    // SensorApi

    @Override
    public int getSensorCount() {
        return 0;
    }

    @Override
    public void sendCommand(int command, byte[] payload) {

    }

    @Override
    public Device.Unit getUnit() {
        return Device.Unit.CELSIUS;
    }

    @Override
    public void setUnit(final Device.Unit value) {

    }

    @Override
    public int getMeasurementInterval() { return 0; }
    @Override
    public void setMeasurementInterval(int seconds) { }
    @Override
    public int getAutoOffInterval() { return 0; }
    @Override
    public void setAutoOffInterval(int seconds) { }

    @Override
    public String getSensorLabel(int index) {
        // Returns null, not the empty string the device-info getters here return, so callers must
        // handle null.
        return null;
    }

    @Override
    public boolean setLabel(int index, String value) {
        return false;
    }

    @Override
    public boolean isSensorPresent(int sensorIndex) {
        return false;
    }

    @Override
    public void setSensorEnabled(int index, boolean enabled) {

    }

    @Override
    public float getSensorReading(int index) {
        // 0 rather than Sensor.NO_VALUE, so checks that test for NO_VALUE see an ordinary reading;
        // the alarm and trim getters below do the same.
        return 0;
    }

    @Override
    public float getHighAlarm(int index) {
        return 0;
    }

    @Override
    public float getLowAlarm(int index) {
        return 0;
    }

    @Override
    public float getTrim(int index) {
        return 0;
    }

    @Override
    public void setHighAlarm(int index, float value) {

    }

    @Override
    public void setLowAlarm(int index, float value) {

    }

    @Override
    public void setTrim(int index, float value) {

    }

    @Override
    public void setTrimDate(int index, Device.DateStamp stamp) {

    }

    @Override
    public void getTrimDate(int index, Device.DateStamp stamp) {

    }

    @Override
    public Sensor.Type getSensorType(int sensorIndex) {
        return Sensor.Type.INPUT_TYPE_UNKNOWN;
    }

    @Override
    public boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public int parseNotification(BluetoothGattCharacteristic characteristic) {
        // The literal 0, not Device.NotificationType.NONE.
        return 0;
    }

    @Override
    public byte[] getCommandBytes(BluetoothGattCharacteristic characteristic) {
        // A new empty array on each call.
        return new byte[0];
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {

    }

    @Override
    public UUID[] getServiceUuids() {
        return new UUID[] { };
    }
}
