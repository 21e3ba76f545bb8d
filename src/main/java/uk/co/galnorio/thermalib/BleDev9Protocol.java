/*
 * Maps the two-sensor device's private GATT characteristics onto the SensorApi calls the rest of
 * the library makes. When services are discovered, the bindings declared as fields are resolved
 * against the live GATT. Each sensor whose settings characteristic exists then gets a settings
 * entry and a reading entry at the same list position. Getters decode the cached characteristic
 * values at fixed byte offsets, and setters change those bytes through base-class helpers, in some
 * cases followed by commitCharacteristic. Alarm values use a four-byte marker that stands for
 * Sensor.NO_VALUE, and notifications on the commands characteristic are decoded into notification
 * types.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT protocol for the two-sensor device: readings, per-sensor settings, instrument settings
 * and a commands/notifications characteristic on the private service.
 */
class BleDev9Protocol extends GattProtocolBase implements GattProtocolBase.SensorApi {
    /* Measurements */
    /** Read characteristic: sensor 1 reading */
    private final CharacteristicBinding sensor1ReadingSpec =
        addCharacteristic("Sensor 1 Reading",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad701",
            CharacteristicBinding.READ | CharacteristicBinding.NOTIFY);

    /** Read characteristic: sensor 2 reading */
    private final CharacteristicBinding sensor2ReadingSpec =
        addCharacteristic("Sensor 2 Reading",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad703",
            CharacteristicBinding.READ | CharacteristicBinding.NOTIFY);

    /** Commands and notifications */
    private final CharacteristicBinding commandsSpec =
        addCharacteristic("Commands+Notifications",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad705",
            CharacteristicBinding.READ | CharacteristicBinding.WRITE | CharacteristicBinding.NOTIFY);

    /* Settings */
    /** Read/Write characteristic: sensor 1 settings */
    private final CharacteristicBinding sensor1SettingsSpec =
        addCharacteristic("Sensor 1 User Settings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad707",
            CharacteristicBinding.READ | CharacteristicBinding.WRITE);

    /** Read/Write characteristic: sensor 2 settings */
    private final CharacteristicBinding sensor2SettingsSpec =
        addCharacteristic("Sensor 2 User Settings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad708",
            CharacteristicBinding.READ | CharacteristicBinding.WRITE);

    /** Read/Write characteristic: instrument settings */
    private final CharacteristicBinding instrumentSettingsSpec =
        addCharacteristic("Instrument Settings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad709",
            CharacteristicBinding.READ | CharacteristicBinding.WRITE);

    /**
     * Four-byte marker at a float field: getSensorValue reads it as Sensor.NO_VALUE, and
     * setSensorValue writes it when given NO_VALUE.
     */
    private static final byte[] NULL_VALUE_BYTES = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
    /**
     * Compared against the first four bytes of a reading in getSensorReading; a match is logged as
     * a sensor fault and the reading stays Sensor.NO_VALUE.
     */
    private static final byte[] FAULT_VALUE_BYTES = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

    /**
     * Bound in findCharacteristics; its value holds the unit at byte 0, two UINT16 intervals at
     * bytes 1 and 3, and the second sensor's enabled flag at byte 5.
     */
    private BluetoothGattCharacteristic instrumentSettingsCharacteristic;
    /**
     * Filled in step with settingCharacteristics, so list index i is the i-th sensor found, not
     * necessarily spec i.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * Its size is the sensor count. Each value holds high alarm, low alarm and trim as floats at
     * bytes 0, 4 and 8, the trim date from byte 12, and the input type at byte 15.
     */
    private List<BluetoothGattCharacteristic> settingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    private BluetoothGattCharacteristic commandsCharacteristic;

    /**
     * Paired by position with readingSpecs: findCharacteristics binds readingSpecs[i] only when
     * settingSpecs[i] was found.
     */
    private final CharacteristicBinding[] settingSpecs = {
        sensor1SettingsSpec,
        sensor2SettingsSpec
    };

    private final CharacteristicBinding[] readingSpecs = {
        sensor1ReadingSpec,
        sensor2ReadingSpec
    };

    private final UUID[] serviceUuids = { privateServiceUuid };

    /**
     * CONSTRUCTOR
     */
    BleDev9Protocol(BluetoothLeDevice device) {
        super(device);
        // Field initialisers run after super(device) and before this line, so every binding
        // declared above already exists when definitions are published.
        publishDefinitions();
    }

    public void findCharacteristics(BluetoothGatt gatt) {
        this.instrumentSettingsCharacteristic = bindCharacteristic(gatt, instrumentSettingsSpec);
        this.commandsCharacteristic = bindCharacteristic(gatt, commandsSpec);

        /*
         * Only register with sensors that are found
         */
        for (int i = 0; i < settingSpecs.length; ++i) {
            BluetoothGattCharacteristic c = bindCharacteristic(gatt, settingSpecs[i]);

            // A sensor counts only if its settings characteristic was bound; if sensor 1's
            // settings are missing but sensor 2's exist, sensor 2 becomes index 0.
            if (c != null) {
                this.settingCharacteristics.add(c);
                // The reading binding is added without a null test, so this entry is whatever
                // bindCharacteristic returns for the reading spec.
                this.readingCharacteristics.add(bindCharacteristic(gatt, readingSpecs[i]));
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        Log.d("BLEProtocol.dev9", "setCharacteristics() called");
        // Characteristics are bound before enableNotifications() runs.
        findCharacteristics(gatt);
        enableNotifications();
    }

    @Override
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Compares by reference with the instance bound in findCharacteristics.
        return characteristic == this.commandsCharacteristic;
    }

    @Override
    public byte[] getCommandBytes(BluetoothGattCharacteristic characteristic) {
        // The same shared empty payload for whatever characteristic is passed.
        return EmptyPayloads.EMPTY;
    }

    /**
     * Returns message ID
     */
    @Override
    public int parseNotification(BluetoothGattCharacteristic characteristic) {
        int msgId = Device.NotificationType.NONE;

        if (characteristic == this.commandsCharacteristic) {
            // The message id is the first two bytes read as an unsigned little-endian 16-bit
            // value; for example bytes 02 00 give id 2, which maps to SHUTDOWN.
            int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            Log.d("BLEProtocol.dev9", String.format("NOTIFICATION RECEIVED: id=%04x", id));

            // Ids other than 1, 2 and 3, and notifications from any other characteristic, leave
            // NONE.
            switch (id) {
                case 3: msgId = Device.NotificationType.INVALID_SETTING; break;
                case 2: msgId = Device.NotificationType.SHUTDOWN; break;
                case 1: msgId = Device.NotificationType.BUTTON_PRESSED; break;
            }
        }

        return msgId;
    }

    @Override
    public int getSensorCount() {
        // Counts only sensors whose settings characteristic was bound, so it is 0 before services
        // are discovered.
        return this.settingCharacteristics.size();
    }

    @Override
    public Device.Unit getUnit() {
        Device.Unit unit = Device.Unit.CELSIUS;

        // Byte 0 equal to 1 means Fahrenheit; any other value, or a failed checkAccess, gives
        // Celsius.
        if (checkAccess(this.instrumentSettingsCharacteristic, 1)) {
            switch (this.instrumentSettingsCharacteristic.getValue()[0]) {
                case 1: unit = Device.Unit.FAHRENHEIT; break;
                default: unit = Device.Unit.CELSIUS; break;
            }
        }

        return unit;
    }

    @Override
    public int getMeasurementInterval() {
        // checkAccess gets the end offset of the field read: a UINT16 at offset 1 ends at 3. If
        // the check fails the interval reads as 0.
        return (checkAccess(this.instrumentSettingsCharacteristic, 3))
            ? this.instrumentSettingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1)
            : 0;
    }

    @Override
    public int getAutoOffInterval() {
        // Same rule as the measurement interval, one field later: bytes 3 and 4, end offset 5.
        return (checkAccess(this.instrumentSettingsCharacteristic, 5))
            ? this.instrumentSettingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3)
            : 0;
    }

    @Override
    public boolean isSensorPresent(int sensorIndex) {
        boolean present = true;

        // Sensor 0 is reported present without any check; index 1 is present only when byte 5 of
        // the instrument settings is exactly 1, and indexes above 1 are absent.
        if (sensorIndex != 0) {
            if (sensorIndex > 1) {
                present = false;
            }
            else if (checkAccess(this.instrumentSettingsCharacteristic, 6)) {
                present = (this.instrumentSettingsCharacteristic.getValue()[5] == 1);
            }
            else {
                present = false;
            }
        }

        return present;
    }

    @Override
    public void setSensorEnabled(int index, boolean enabled) {
        switch (index) {
            case 1: {
                if (checkAccess(this.instrumentSettingsCharacteristic, 6)) {
                    // Changes the cached value array in place and then commits it, so the other
                    // instrument settings bytes are sent back as last read.
                    this.instrumentSettingsCharacteristic.getValue()[5] = (byte) ((enabled) ? 1 : 0);
                    commitCharacteristic(this.instrumentSettingsCharacteristic);
                }
                break;
            }
            case 0: {
                /* Sensor 0 can never be disabled */
                break;
            }
            default: { break; }
        }
    }

    @Override
    public String getSensorLabel(int index) {
        return "";
    }

    @Override
    public boolean setLabel(int index, String value) {
        return false;
    }

    @Override
    public float getSensorReading(int index) {
        // An index past the reading list has no reading and gives -9999.
        BluetoothGattCharacteristic raw = (index < this.readingCharacteristics.size()) ? this.readingCharacteristics.get(index) : null;
        float val = Sensor.NO_VALUE;

        if (checkAccess(raw, 4)) {
            if (!LibUtil.regionMatches(raw.getValue(), 0, FAULT_VALUE_BYTES, 0, FAULT_VALUE_BYTES.length)) {
                val = readFloat(raw, 0);
            } else {
                Log.e("BLEProtocol.dev9", String.format("SENSOR FAULT: Sensor %d", index));
            }
        }

        return val;
    }

    @Override
    public float getHighAlarm(int index) {
        return getSensorValue(settingCharacteristics, index, 0);
    }

    @Override
    public float getLowAlarm(int index) {
        return getSensorValue(settingCharacteristics, index, 4);
    }

    @Override
    public float getTrim(int index) {
        return readSensorFloat(settingCharacteristics, index, 8, Sensor.NO_VALUE);
    }

    @Override
    public void setHighAlarm(int index, float value) {
        setSensorValue(settingCharacteristics, index, 0, value);
    }

    @Override
    public void setLowAlarm(int index, float value) {
        setSensorValue(settingCharacteristics, index, 4, value);
    }

    @Override
    public void setTrim(int index, float value) {
        writeSensorFloat(settingCharacteristics, index, 8, value);
    }

    @Override
    public void setTrimDate(int index, Device.DateStamp stamp) {
        // No range check here: index must be below getSensorCount() or List.get throws
        // IndexOutOfBoundsException.
        writeDate(this.settingCharacteristics.get(index), stamp, 12);
    }

    @Override
    public void getTrimDate(int index, Device.DateStamp stamp) {
        readDate(this.settingCharacteristics.get(index), stamp, 12);
    }

    @Override
    public Sensor.Type getSensorType(int index) {
        Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;

        // Both the fixed two-sensor limit and the bound list size are checked, since fewer
        // settings characteristics may have been found.
        if (isValidSensorIndex(index)) {
            if (this.settingCharacteristics.size() > index) {
                BluetoothGattCharacteristic c = this.settingCharacteristics.get(index);

                // Byte 15 is read as UINT8, so the value must reach 16 bytes; 1 maps to a K-type
                // thermocouple and anything else to unknown.
                if (checkAccess(c, 16)) {
                    switch (c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15)) {
                        case 1: type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE; break;
                        default: {
                            type = Sensor.Type.INPUT_TYPE_UNKNOWN; break;
                        }
                    }
                }
            }
        }

        return type;
    }

    private boolean isValidSensorIndex(int index) {
        return index >= 0 && index < 2;
    }

    @Override
    public void sendCommand(int command, byte[] payload) {
        // Only logs; no bytes are written to the commands characteristic.
        Log.e("BLEProtocol.dev9", "SEND COMMAND NOT IMPLEMENTED");
    }

    @Override
    public void setUnit(Device.Unit unit) {
        // 0xff marks an unmapped unit; raw <= 1 then skips the write for any unit other than the
        // two handled. Nothing is written before the instrument settings have been read.
        int raw = 0xff;

        switch (unit) {
            case FAHRENHEIT: { raw = 1; break; }
            case CELSIUS: { raw = 0; break; }
            default: break;
        }

        if (raw <= 1 && checkAccess(this.instrumentSettingsCharacteristic, 1)) {
            byte[] value = this.instrumentSettingsCharacteristic.getValue();
            value[0] = (byte)raw;
            // The modified array is set back on the characteristic before commitCharacteristic is
            // called.
            this.instrumentSettingsCharacteristic.setValue(value);
            commitCharacteristic(this.instrumentSettingsCharacteristic);
        }
    }

    @Override
    public void setMeasurementInterval(int seconds) {
        if (checkAccess(this.instrumentSettingsCharacteristic, 3)) {
            // Goes through writeFormattedInt at offset 1; unlike setUnit, no commitCharacteristic
            // call follows.
            writeFormattedInt(this.instrumentSettingsCharacteristic, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        }
    }

    @Override
    public void setAutoOffInterval(int seconds) {
        if (checkAccess(this.instrumentSettingsCharacteristic, 5)) {
            writeFormattedInt(this.instrumentSettingsCharacteristic, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        }
    }

    private float getSensorValue(List<BluetoothGattCharacteristic> characteristics, int index, int offset) {
        float value = Sensor.NO_VALUE;

        if (characteristics != null) {
            if (index < characteristics.size()) {
                BluetoothGattCharacteristic c = characteristics.get(index);

                // offset + 4 covers the whole float; for example the low alarm at offset 4 needs 8
                // bytes.
                if (checkAccess(c, offset + 4)) {
                    // The marker means no value is set, so NO_VALUE is returned instead of
                    // decoding those bytes as a float.
                    if (!LibUtil.regionMatches(c.getValue(), offset, NULL_VALUE_BYTES, 0, 4)) {
                        value = readFloat(c, offset);
                    }
                }
            }
        }

        return value;
    }

    private void setSensorValue(List<BluetoothGattCharacteristic> characteristics, int index, int offset, float value) {
        if (characteristics != null) {
            if (index < characteristics.size()) {
                BluetoothGattCharacteristic c = characteristics.get(index);

                if (checkAccess(c, offset + 4)) {
                    // NO_VALUE is stored as the marker rather than as a float, so getSensorValue
                    // reads it back as NO_VALUE; a too-short value or an index past the list
                    // writes nothing.
                    if (value == Sensor.NO_VALUE) {
                        writeBytes(c, offset, NULL_VALUE_BYTES);
                    }
                    else {
                        writeFloat(c, offset, value);
                    }
                }
            }
        }
    }
}
