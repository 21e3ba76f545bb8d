/*
 * Models the standard Bluetooth LE Device Information and Battery services. Field initializers
 * register the service UUIDs and declare read bindings for the device-information strings, plus a
 * read-and-notify binding for the battery level. The constructor publishes those bindings to the
 * host. On service discovery the live characteristics are bound and the notification descriptors
 * are written. After that, the getters decode the cached values. The version code stays -1 until
 * getVersionCode has seen both revision characteristics.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Collection;
import java.util.UUID;

class DeviceInfoProtocol extends GattProtocolBase implements GattProtocolBase.DeviceInfoApi, GattProtocolBase.GattCallbacks {

    static protected String logTag = "BLEProtocolDelegate";

    /**
     * Each is cached by getVersionCode when its revision characteristic is passed in, and both
     * must be non-null before a version code is computed.
     */
    private String hardwareVersion = null;
    private String softwareVersion = null;

    /**
     * Each registerUuid call records a display name in the base class's UUID map. These two
     * generic services are only listed in serviceUuids, and no characteristics are bound for them.
     */
    private final UUID genericAccessUuid = registerUuid("Generic Access Service", "00001800-0000-1000-8000-00805f9b34fb");
    private final UUID genericAttributeUuid = registerUuid("Generic Attribute Service", "00001801-0000-1000-8000-00805f9b34fb");

    private final UUID batteryServiceUuid = registerUuid("Battery Service", "0000180f-0000-1000-8000-00805f9b34fb");
    private final UUID deviceInfoServiceUuid = registerUuid("Device Information Service", "0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Each addCharacteristic call appends a binding to the base definitions list during field
     * initialization, before the constructor hands that list to the host. Only Battery Level also
     * asks for notifications.
     */
    private final CharacteristicBinding serialNumberDef = addCharacteristic("Serial Number", deviceInfoServiceUuid, "00002a25-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ);
    private final CharacteristicBinding modelNumberDef = addCharacteristic("Model Number", deviceInfoServiceUuid, "00002a24-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ);
    private final CharacteristicBinding manufacturerDef = addCharacteristic("Manufacturer name", deviceInfoServiceUuid, "00002a29-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ);
    private final CharacteristicBinding hardwareRevisionDef = addCharacteristic("Hardware Revision", deviceInfoServiceUuid, "00002a27-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ);
    private final CharacteristicBinding firmwareRevisionDef = addCharacteristic("Firmware Revision", deviceInfoServiceUuid, "00002a26-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ);
    private final CharacteristicBinding softwareRevisionDef = addCharacteristic("Software Revision", deviceInfoServiceUuid,  "00002a28-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ);
    private final CharacteristicBinding batteryLevelDef = addCharacteristic("Battery Level", batteryServiceUuid, "00002a19-0000-1000-8000-00805f9b34fb", CharacteristicBinding.READ | CharacteristicBinding.NOTIFY);

    /**
     * Null until onServicesDiscovered binds them, and still null if the peripheral lacks that
     * characteristic; the getters below test for null before reading.
     */
    private BluetoothGattCharacteristic serialNumberChar;
    private BluetoothGattCharacteristic modelNumberChar;
    private BluetoothGattCharacteristic manufacturerChar;
    private BluetoothGattCharacteristic hardwareRevisionChar;
    private BluetoothGattCharacteristic firmwareRevisionChar;
    private BluetoothGattCharacteristic softwareRevisionChar;
    private BluetoothGattCharacteristic batteryLevelChar;

    /**
     * Built from fields declared above it, whose initializers run first in textual order, so no
     * entry is null.
     */
    private final UUID[] serviceUuids = new UUID[] {
        this.genericAccessUuid,
        this.genericAttributeUuid,
        this.batteryServiceUuid,
        this.deviceInfoServiceUuid
    };

    DeviceInfoProtocol(BluetoothLeDevice host) {

        super(host);
        // Java runs this class's field initializers only after super(host) returns, so publishing
        // here, not in the base constructor, includes every definition declared above.
        publishDefinitions();
    }

    /**
     * Example: passing the hardware revision characteristic holding "1.0" returns -1. Passing the
     * software revision one next returns 3. An unknown hardware string gives -2, and any other
     * characteristic just re-checks the cached pair.
     */
    public int getVersionCode(BluetoothGattCharacteristic characteristic) {

        // The protocol version is derived from the hardware revision string,
        // once both the hardware and software revisions have been read.

        int retval = -1;

        if(characteristic == this.hardwareRevisionChar) this.hardwareVersion = getHardwareRevision();
        else if(characteristic == this.softwareRevisionChar) this.softwareVersion = getSoftwareRevision();

        if(this.hardwareVersion != null && this.softwareVersion != null) retval = parseDeviceVersion(this.hardwareVersion);

        return retval;
    }

    public void bindCharacteristics(BluetoothGatt gatt) {

        Log.d(logTag, "bindCharacteristics() called");

        this.serialNumberChar = bindCharacteristic(gatt, this.serialNumberDef);
        this.modelNumberChar = bindCharacteristic(gatt, this.modelNumberDef);
        this.manufacturerChar = bindCharacteristic(gatt, this.manufacturerDef);
        this.hardwareRevisionChar = bindCharacteristic(gatt, this.hardwareRevisionDef);
        this.firmwareRevisionChar = bindCharacteristic(gatt, this.firmwareRevisionDef);
        this.softwareRevisionChar = bindCharacteristic(gatt, this.softwareRevisionDef);
        this.batteryLevelChar = bindCharacteristic(gatt, this.batteryLevelDef);
    }

    public void onServicesDiscovered(BluetoothGatt gatt) {

        Log.d(logTag, "setCharacteristics() called");

        bindCharacteristics(gatt);
        // Binding runs first, then the host's notifiable and indicatable sets get their
        // descriptors written.
        enableNotifications();
    }

    // Battery Level: unsigned 8-bit value
    public int getBatteryLevel() {
        // The one-byte length check keeps getIntValue within the cached value; with no
        // characteristic or too short a value the level reads as 0.
        return this.batteryLevelChar != null && checkAccess(this.batteryLevelChar, 1)
            ? batteryLevelChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
            : 0;
    }

    public String getManufacturer() {
        // Gives an empty string when the characteristic is absent or fails the host's length
        // check, as readString does for every string getter here.
        return readString(this.manufacturerChar);
    }

    public String getSerialNumber() {
        return readString(this.serialNumberChar);
    }

    public String getModelNumber() {
        return readString(this.modelNumberChar);
    }

    public String getHardwareRevision() {
        return readString(this.hardwareRevisionChar);
    }

    public String getSoftwareRevision() {
        return readString(this.softwareRevisionChar);
    }

    public String getFirmwareRevision() {
        return readString(this.firmwareRevisionChar);
    }

    public UUID[] getServiceUuids() {
        return this.serviceUuids;
    }

    /**
     * Identity comparison against the object bound at discovery; before binding, batteryLevelChar
     * is null, so a null argument returns true.
     */
    public boolean isBatteryCharacteristic(BluetoothGattCharacteristic c) {
        return c == batteryLevelChar;
    }

    /**
     * Exposes the base list of every characteristic that binding actually found in either service.
     */
    public Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return super.getCharacteristics();
    }
}
