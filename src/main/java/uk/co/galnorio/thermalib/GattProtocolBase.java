/*
 * Shared base for GATT protocol handlers. Subclasses declare named UUIDs and characteristic
 * bindings in field initializers, publish them to the host, and bind the live characteristics
 * after service discovery. From then on they read and write fields at byte offsets in each
 * characteristic's cached value. Every write edits that cached value and then goes through the
 * host's queue, including the CCCD writes that turn on notifications and indications. The nested
 * interfaces define what a sensor handler and a device-information handler offer, and both extend
 * the discovery callbacks.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract class GattProtocolBase {

    /**
     * Supplies characteristic lookup, length checks, the write queue and the notifiable and
     * indicatable sets; it is set once in the constructor.
     */
    private BluetoothLeDevice host;

    /**
     * Filled by addCharacteristic while this class and its subclasses initialize their fields,
     * then handed to the host by publishDefinitions.
     */
    private List<CharacteristicBinding> definitions = new ArrayList<>();
    /**
     * Holds only characteristics that bindCharacteristic actually found; absent ones are never
     * added.
     */
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    /**
     * Has no initializer, so registerUuid creates it on first use, which happens in the cccdUuid
     * initializer just below.
     */
    private HashMap<UUID, String> uuidNames;

    /**
     * Standard Client Characteristic Configuration descriptor, looked up on each characteristic in
     * setNotifyFlags.
     */
    private final UUID cccdUuid = registerUuid("CCCD", "00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Registered here so every subclass gets its name in the UUID map, and protected so subclasses
     * can attach their characteristics to it.
     */
    protected final UUID privateServiceUuid = registerUuid("ETI Private Service", "45544942-4c55-4554-4845-524db87ad700");

    /**
     * SensorProtocol implements this; the indexed methods take a zero-based sensor index.
     */
    interface SensorApi extends GattCallbacks {

        int getSensorCount();
        Sensor.Type getSensorType(int index);
        float getSensorReading(int index);
        Device.Unit getUnit();
        String getSensorLabel(int index);
        float getHighAlarm(int index);
        float getLowAlarm(int index);
        int getMeasurementInterval();
        int getAutoOffInterval();
        byte[] getCommandBytes(BluetoothGattCharacteristic characteristic);

        float getTrim(int index);

        void getTrimDate(int index, Device.DateStamp date);
        int parseNotification(BluetoothGattCharacteristic characteristic);
        boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic);
        boolean isSensorPresent(int index);
        void setSensorEnabled(int index, boolean enabled);
        void setUnit(Device.Unit unit);
        void setMeasurementInterval(int seconds);
        void setAutoOffInterval(int seconds);
        boolean setLabel(int index, String label);
        void setHighAlarm(int index, float high);
        void setLowAlarm(int index, float low);
        void setTrim(int index, float trim);
        void setTrimDate(int index, Device.DateStamp date);
        void sendCommand(int command, byte[] payload);

    }

    interface DeviceInfoApi extends GattCallbacks {

        String getSerialNumber();
        String getModelNumber();
        String getManufacturer();
        String getHardwareRevision();
        String getSoftwareRevision();
        String getFirmwareRevision();

        int getVersionCode(BluetoothGattCharacteristic characteristic);

        int getBatteryLevel();

        boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic);
        
    }
    
    /**
     * Discovery hooks that both handler interfaces share: which services to look for and what to
     * do once the services are known.
     */
    interface GattCallbacks {

        UUID[] getServiceUuids();
        void onServicesDiscovered(BluetoothGatt btGatt);

    }

    GattProtocolBase(BluetoothLeDevice host) {
        this.host = host;
    }

    /**
     * Must be called from the subclass constructor after its field initializers have run; calling
     * it from this constructor would pass only the base class's own entries.
     */
    protected void publishDefinitions() {
        this.host.addBindings(this.definitions, this.uuidNames);
    }

    void enableNotifications() {

        // CCCD bits: 1 enables notifications, 2 enables indications
        setNotifyFlags(host.getNotifiableCharacteristics(), 1);
        setNotifyFlags(host.getIndicatableCharacteristics(), 2);

    }

    // This method will set the notification flags of all characteristics in some set
    // (one of: notifiable, indicatable)
    private void setNotifyFlags(Set<BluetoothGattCharacteristic> characteristics, int flags) {

        // Characteristics without a CCCD are skipped silently.
        for(BluetoothGattCharacteristic characteristic: characteristics) {

            BluetoothGattDescriptor cccd = characteristic.getDescriptor(this.cccdUuid);

            if(cccd != null) {
                byte[] oldValue = cccd.getValue();
                byte[] newValue;

                // The existing first byte is ORed with the flag so that enabling one kind keeps
                // the other. For example, {0x01, 0x00} with flags 2 becomes {0x03, 0x00}. With no
                // cached value, the descriptor becomes {flags, 0}.
                if(oldValue != null) newValue = new byte[]{(byte) (oldValue[0] | flags), oldValue[1]};
                else newValue = new byte[]{(byte) flags, 0};

                cccd.setValue(newValue);
                // Queued through the host rather than written to the Gatt directly.
                sendDescriptor(cccd);
            }
        }
    }

    // Desc: Adds a new name/UUID pair to the internal dictionary
    protected UUID registerUuid(String name, String uuidString) {

        // UUID.fromString throws IllegalArgumentException on a malformed string, and since callers
        // run in field initializers, construction fails.
        UUID uuid = UUID.fromString(uuidString);

        if(this.uuidNames == null) this.uuidNames = new HashMap<>();
        // A repeated UUID replaces the earlier name.
        this.uuidNames.put(uuid, name);

        return uuid;
    }

    protected CharacteristicBinding addCharacteristic(String name, UUID serviceUuid, String characteristicUuid, int flags) {

        // Flags are CharacteristicBinding's READ, WRITE and NOTIFY bits ORed together, and only
        // the characteristic UUID is parsed here.
        CharacteristicBinding entry = new CharacteristicBinding(name, serviceUuid, UUID.fromString(characteristicUuid), flags);

        this.definitions.add(entry);
        return entry;
    }

    // If the characteristic is found, it is added to an internal collection
    protected BluetoothGattCharacteristic bindCharacteristic(BluetoothGatt btGatt, CharacteristicBinding binding) {

        // The host does the lookup, and a null result is passed back so the caller must handle an
        // absent characteristic.
        BluetoothGattCharacteristic retval = host.findCharacteristic(btGatt, binding);
        if(retval != null) this.characteristics.add(retval);

        return retval;
    }

    Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return this.characteristics;
    }

    /**
     * Maps a hardware revision string to a protocol version code by exact, case-sensitive match:
     * "Dev9" gives 1, "Dev10" 2 and "1.0" 3, with anything else giving -2. A null argument throws
     * NullPointerException.
     */
    static int parseDeviceVersion(String versionCode) {
        int retval;

        if(versionCode.equals("Dev10")) retval = 2;
        else if(versionCode.equals("1.0")) retval = 3;
        else if(versionCode.equals("Dev9")) retval = 1;
        else retval = -2;

        return retval;
    }

    protected String readString(BluetoothGattCharacteristic characteristic) {
        // Decodes from byte 0 to the end of the cached value. The -1 minimum is passed through to
        // the host's check, and an absent or refused characteristic gives an empty string.
        return characteristic != null && checkAccess(characteristic, -1) ? characteristic.getStringValue(0) : "";
    }

    /**
     * Every length-checked read and write here goes through the host's checkMinLength. Callers
     * pass the offset just past the field they need, such as offset + 4 for a float.
     */
    protected boolean checkAccess(BluetoothGattCharacteristic characteristic, int minLength) {
        return this.host.checkMinLength(characteristic, minLength);
    }

    protected float readFloat(BluetoothGattCharacteristic characteristic, int offset) {
        // getIntValue decodes the four bytes at offset little-endian, and the result is
        // reinterpreted as IEEE 754 float bits. Those bytes must exist, because getIntValue
        // returns null otherwise and unboxing throws.
        return Float.intBitsToFloat(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset));
    }

    protected void writeFloat(BluetoothGattCharacteristic characteristic, int index, float value) {

        // Mirror of readFloat: the float's bit pattern is stored as four bytes at index in the
        // cached value, then the whole value is queued.
        characteristic.setValue(Float.floatToIntBits(value), BluetoothGattCharacteristic.FORMAT_UINT32, index);
        sendCharacteristic(characteristic);
    }

    protected void writeString(BluetoothGattCharacteristic characteristic, int index, String value, int stringSize) {

        // A null string is treated as empty, so the field is still rewritten.
        if(value == null) value = "";

        // LibUtil returns the full value to store, built from the current cached bytes with the
        // string placed at index within stringSize bytes.
        byte[] newBytes = LibUtil.writeStringBytes(value, characteristic.getValue(), index, stringSize, StandardCharsets.UTF_8);

        characteristic.setValue(newBytes);
        sendCharacteristic(characteristic);
    }

    protected void writeBytes(BluetoothGattCharacteristic characteristic, int index, byte[] value) {

        byte[] bytes = characteristic.getValue();

        // Copies value over the cached bytes starting at index, with no length check here, so
        // index + value.length must fit within the cached value.
        for(byte b: value) bytes[index++] = b;

        characteristic.setValue(bytes);
        sendCharacteristic(characteristic);
    }

    /**
     * Returns invalidValue when the list is null, the index is past its end, or the value is
     * shorter than offset + 4 bytes.
     */
    protected float readSensorFloat(List<BluetoothGattCharacteristic> characteristics, int sensorIndex, int offset, float invalidValue) {

        float retval = invalidValue;

        if(characteristics != null && sensorIndex < characteristics.size()) {
            BluetoothGattCharacteristic characteristic = characteristics.get(sensorIndex);
            if (checkAccess(characteristic,offset + 4)) retval = readFloat(characteristic, offset);
        }

        return retval;
    }

    protected void writeSensorFloat(List<BluetoothGattCharacteristic> characteristics, int sensorIndex, int offset, float value) {

        if(characteristics != null && sensorIndex < characteristics.size()) {
            BluetoothGattCharacteristic characteristic = characteristics.get(sensorIndex);
            if (checkAccess(characteristic,offset + 4)) writeFloat(characteristics.get(sensorIndex), offset, value);
        }
    }

    /**
     * Only the list and index are checked here, so any length check is left to writeString's
     * caller.
     */
    protected void writeSensorString(List<BluetoothGattCharacteristic> characteristics, int sensorIndex, int offset, String value, int stringSize) {
        if(characteristics != null && sensorIndex < characteristics.size()) writeString(characteristics.get(sensorIndex), offset, value, stringSize);
    }

    protected void writeDate(BluetoothGattCharacteristic characteristic, Device.DateStamp date, int offset) {

        // Day, month and year need three bytes from offset before the date is packed into the
        // cached value and queued.
        if(checkAccess(characteristic,offset + 3)) {
            packDate(date, characteristic.getValue(), offset);
            sendCharacteristic(characteristic);
        }
    }

    protected void readDate(BluetoothGattCharacteristic characteristic, Device.DateStamp date, int offset) {
        // When the value is too short, date is left unchanged.
        if(checkAccess(characteristic,offset + 3)) unpackDate(date, characteristic.getValue(), offset);
    }

    /**
     * Lets subclasses queue a value they edited in place through getValue().
     */
    protected void commitCharacteristic(BluetoothGattCharacteristic characteristic) {
        sendCharacteristic(characteristic);
    }

    /**
     * One byte per field: offset holds the day, offset + 1 the month and offset + 2 the year.
     */
    protected void packDate(Device.DateStamp date, byte[] bytes, int offset) {
        bytes[offset] = date.day;
        bytes[++offset] = date.month;
        bytes[++offset] = date.year;
    }

    protected void unpackDate(Device.DateStamp date, byte[] bytes, int offset) {
        date.day = bytes[offset];
        date.month = bytes[++offset];
        date.year = bytes[++offset];
    }

    protected void writeFormattedInt(BluetoothGattCharacteristic characteristic, int value, int format, int offset) {
        // format is one of the BluetoothGattCharacteristic FORMAT_ constants and decides how many
        // bytes at offset are set before the whole value is queued.
        characteristic.setValue(value, format, offset);
        sendCharacteristic(characteristic);
    }

    private void sendCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Every write in this class goes through the host's queue, not straight to BluetoothGatt.
        host.getQueue().writeCharacteristic(characteristic);
    }

    private void sendDescriptor(BluetoothGattDescriptor cccd) {
        host.getQueue().writeDescriptor(cccd);
    }
}
