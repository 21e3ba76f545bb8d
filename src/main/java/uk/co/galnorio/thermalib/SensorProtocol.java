/*
 * Handles a private two-sensor thermometer service. It has one reading characteristic and one
 * user-settings characteristic per sensor, plus shared instrument settings, trim settings and a
 * command-and-notification characteristic. Bindings are published in the constructor and bound on
 * service discovery. After that, getters decode fields at fixed byte offsets of each cached value,
 * and setters edit those bytes and queue a write. Instrument settings hold the unit at byte 0, the
 * two intervals at bytes 1-4, sensor 2's enable flag at byte 5 and both sensor types at byte 6.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class SensorProtocol extends GattProtocolBase implements GattProtocolBase.SensorApi {

    /**
     * All-0xff marker: in a settings field it means no value is set, and at the start of a reading
     * it marks a sensor fault.
     */
    private static final byte[] invalidBytes = new byte[] { -1, -1, -1, -1 };     // 0xffffffff
    private static final byte[] faultBytes   = new byte[] { -1, -1, -1, -1 };     // 0xffffffff

    private static final Charset utf8 = StandardCharsets.UTF_8;

    // GATT Characteristics
    private List<BluetoothGattCharacteristic> readingChars = new ArrayList<>();
    /**
     * Indexed by sensor. settingsChars holds only settings characteristics that were found, so its
     * size is the sensor count. readingChars gets one entry, possibly null, for each settings
     * entry.
     */
    private List<BluetoothGattCharacteristic> settingsChars = new ArrayList<>();

    /**
     * Shared by both sensors; null until bindCharacteristics runs or if the peripheral lacks it.
     */
    private BluetoothGattCharacteristic instrumentSettingsChar;

    /**
     * Seven bytes per sensor: a float trim at sensorIndex * 7, followed by a three-byte date. So
     * sensor 0 uses bytes 0-6 and sensor 1 uses bytes 7-13.
     */
    private BluetoothGattCharacteristic trimSettingsChar;

    private BluetoothGattCharacteristic commandChar;

    final CharacteristicBinding sensor1ReadingDef = addCharacteristic("Sensor 1 Reading", privateServiceUuid, "45544942-4c55-4554-4845-524db87ad701", CharacteristicBinding.READ | CharacteristicBinding.NOTIFY);
    final CharacteristicBinding sensor2ReadingDef = addCharacteristic("Sensor 2 Reading", privateServiceUuid, "45544942-4c55-4554-4845-524db87ad703", CharacteristicBinding.READ | CharacteristicBinding.NOTIFY);

    final CharacteristicBinding commandDef = addCharacteristic("Commands+Notifications", privateServiceUuid,  "45544942-4c55-4554-4845-524db87ad705", CharacteristicBinding.READ | CharacteristicBinding.WRITE | CharacteristicBinding.NOTIFY);

    final CharacteristicBinding sensor1SettingsDef = addCharacteristic("Sensor 1 User Settings", privateServiceUuid,  "45544942-4c55-4554-4845-524db87ad707", CharacteristicBinding.READ | CharacteristicBinding.WRITE);
    final CharacteristicBinding sensor2SettingsDef = addCharacteristic("Sensor 2 User Settings", privateServiceUuid,  "45544942-4c55-4554-4845-524db87ad708", CharacteristicBinding.READ | CharacteristicBinding.WRITE);

    final CharacteristicBinding instrumentSettingsDef = addCharacteristic("Instrument Settings", privateServiceUuid,  "45544942-4c55-4554-4845-524db87ad709", CharacteristicBinding.READ | CharacteristicBinding.WRITE);
    final CharacteristicBinding trimSettingsDef = addCharacteristic("TrimSettings", privateServiceUuid,  "45544942-4c55-4554-4845-524db87ad70a", CharacteristicBinding.READ | CharacteristicBinding.WRITE);

    /**
     * Index i in each array is sensor i, and bindCharacteristics walks the two arrays together.
     */
    final CharacteristicBinding[] settingsDefs = new CharacteristicBinding[] { sensor1SettingsDef, sensor2SettingsDef };
    final CharacteristicBinding[] readingDefs = new CharacteristicBinding[] { sensor1ReadingDef, sensor2ReadingDef };

    /**
     * Only the private service is listed, since the standard services come from
     * DeviceInfoProtocol.
     */
    private final UUID[] serviceUuids = new UUID[] { privateServiceUuid };

    // Methods
    // ============================================================================

    SensorProtocol(BluetoothLeDevice host) {
        super(host);
        // Runs after the field initializers above have added all seven bindings.
        publishDefinitions();
    }

    public void bindCharacteristics(BluetoothGatt btGatt) {

        BluetoothGattCharacteristic characteristic;

        this.instrumentSettingsChar = bindCharacteristic(btGatt, this.instrumentSettingsDef);
        this.trimSettingsChar = bindCharacteristic(btGatt, this.trimSettingsDef);
        this.commandChar = bindCharacteristic(btGatt, this.commandDef); // write access needed!

        for(int i = 0; i < this.settingsDefs.length; i++) {

            // A sensor's reading is only bound when its settings characteristic exists
            characteristic = bindCharacteristic(btGatt, this.settingsDefs[i]);

            // Example: if only sensor 1's settings are found, both lists end with one entry and
            // getSensorCount returns 1. If a settings characteristic exists but its reading does
            // not, readingChars gets null at that index.
            if(characteristic != null) {
                this.settingsChars.add(characteristic);
                this.readingChars.add(bindCharacteristic(btGatt, this.readingDefs[i]));
            }
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {

        Log.d("BLEProtocol_R1.0", "setCharacteristics() called");

        bindCharacteristics(gatt);
        enableNotifications();
    }

    @Override
    public UUID[] getServiceUuids() {
        return this.serviceUuids;
    }

    public boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic == this.commandChar;
    }

    /**
     * Only the command characteristic carries notification codes. Its first two bytes, read as a
     * UInt16, pick the type: 0 is none and anything above 4 is UNKNOWN. Notifications from other
     * characteristics return NONE.
     */
    public int parseNotification(BluetoothGattCharacteristic characteristic) {

        int retval = Device.NotificationType.NONE;

        if(characteristic == this.commandChar) {

            // The cached value must hold at least two bytes, since getIntValue returns null
            // otherwise.
            int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            Log.d("BLEProtocol_R1.0", String.format("NOTIFICATION RECEIVED: id=%04x", id));

            switch(id) {
                case 0: break;
                case 1: retval = Device.NotificationType.BUTTON_PRESSED; break;
                case 2: retval = Device.NotificationType.SHUTDOWN; break;
                case 3: retval = Device.NotificationType.INVALID_SETTING; break;
                case 4: retval = Device.NotificationType.INVALID_COMMAND; break;
                default: retval = Device.NotificationType.UNKNOWN; break;
            }
        }

        return retval;
    }

    public byte[] getCommandBytes(BluetoothGattCharacteristic characteristic) {
        // Returns the same bytes whatever characteristic is passed.
        return ProtocolConstants.DEFAULT_COMMAND_BYTES;
    }

    public int getSensorCount() {
        // Counts bound settings characteristics, not enabled sensors; isSensorPresent reports
        // sensor 2's enable flag.
        return this.settingsChars.size();
    }

    public Device.Unit getUnit() {

        Device.Unit retval = Device.Unit.CELSIUS;

        // Defaults to Celsius when byte 0 cannot be read, and any byte other than 1 also means
        // Celsius.
        if(checkAccess(this.instrumentSettingsChar, 1)) {

            byte[] bytes = this.instrumentSettingsChar.getValue();

            retval = bytes[0] == 1
                    ? Device.Unit.FAHRENHEIT
                    : Device.Unit.CELSIUS;
        }

        return retval;
    }

    public int getMeasurementInterval() {
        // The measurement interval is a UInt16 at bytes 1-2, so three bytes are required; the
        // auto-off interval is at bytes 3-4, needing five.
        return checkAccess(this.instrumentSettingsChar, 3) ? this.instrumentSettingsChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) : 0;
    }

    public int getAutoOffInterval() {
        return checkAccess(this.instrumentSettingsChar, 5) ? this.instrumentSettingsChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3) : 0;
    }

    // Sensor 1 is always present; otherwise byte 5 of the instrument settings
    // tells whether sensor 2 is enabled.
    public boolean isSensorPresent(int index) {

        // Example: index 0 is true without reading anything. Index 1 is true when byte 5 equals 1,
        // and false when the value is shorter than six bytes. Index 2 or above is false. A
        // negative index takes the same byte-5 path as index 1.
        boolean retval = true;

        if(index != 0) {
            if(index > 1) retval = false;
            else if(checkAccess(this.instrumentSettingsChar, 6)) {
                byte[] bytes = this.instrumentSettingsChar.getValue();
                retval = bytes[5] == 1;
            }
            else retval = false;
        }

        return retval;
    }

    public void setSensorEnabled(int index, boolean enabled) {

        // Only sensor 2 (index 1) can be switched. Byte 5 is edited in the cached value and the
        // whole value is queued.
        if(index == 1 && checkAccess(this.instrumentSettingsChar, 6)) {
            byte[] bytes = this.instrumentSettingsChar.getValue();
            bytes[5] = (byte) (enabled ? 1 : 0);

            commitCharacteristic(this.instrumentSettingsChar);
        }
    }

    public float getSensorReading(int sensorIndex) {

        float retval = Sensor.NO_VALUE;

        // readingChars may hold null or have fewer entries than two when sensor 2's settings
        // were absent; a sensor without an entry has no reading.
        if(isValidSensor(sensorIndex) && isSensorPresent(sensorIndex) && sensorIndex < this.readingChars.size()) {

            final int offset = 0;

            BluetoothGattCharacteristic characteristic = this.readingChars.get(sensorIndex);

            if(checkAccess(characteristic, offset + 4)) {

                // A reading whose first four bytes are all 0xff is a sensor fault and stays
                // NO_VALUE; any other bit pattern is decoded and range-checked against the
                // sensor's type.
                if(!LibUtil.regionMatches(characteristic.getValue(), offset, SensorProtocol.faultBytes, 0, faultBytes.length)) {
                    retval = checkRange(readFloat(characteristic, offset), "Reading", sensorIndex);
                }
                else Log.e("BLEProtocol_R1.0", String.format("SENSOR FAULT: Sensor %d", sensorIndex + 1));
            }
        }
        else retval = Sensor.NO_VALUE;

        return retval;
    }

    /**
     * The range comes from getSensorType, so an unreadable type byte means the UNKNOWN type's
     * range applies. NO_VALUE itself is passed through even when it lies outside the range.
     */
    private float checkRange(float value, String desc, int sensorIndex) {

        Sensor.Range range = getSensorType(sensorIndex).getRange();
        float retval = value;

        if((value < range.low || value > range.high) && value != Sensor.NO_VALUE) {
            Log.e("BLEProtocol_R1.0", String.format("%s(%s): OUT-OF-RANGE VALUE RECEIVED", getSensorLabel(sensorIndex), desc));
            retval = Sensor.NO_VALUE;
        }

        return retval;
    }

    public float getHighAlarm(int sensorIndex) {
        // The high alarm float is at bytes 0-3 and the low alarm at bytes 4-7 of the sensor's
        // settings value. Both are range-checked like readings.
        return isValidSensor(sensorIndex) ? checkRange(readSensorValue(this.settingsChars, sensorIndex, 0), "High Alarm", sensorIndex) : Sensor.NO_VALUE;
    }

    public float getLowAlarm(int sensorIndex) {
        return isValidSensor(sensorIndex) ? checkRange(readSensorValue(this.settingsChars, sensorIndex, 4), "Low Alarm", sensorIndex) : Sensor.NO_VALUE;
    }

    public String getSensorLabel(int sensorIndex) {

        String value = "";

        // The label is 12 bytes at offset 8, so the value must reach byte 20; leading and trailing
        // whitespace is trimmed from the decoded text.
        if(isValidSensor(sensorIndex) && sensorIndex < this.settingsChars.size()) {

            BluetoothGattCharacteristic characteristic = this.settingsChars.get(sensorIndex);

            if(characteristic != null && checkAccess(characteristic, 8 + 12)) {
                value = LibUtil.readStringBytes(characteristic.getValue(), 8, 12, utf8);
            }
        }

        return value.trim();
    }

    public boolean setLabel(int sensorIndex, String label) {
        // Always returns true; a write is queued only for a valid sensor index that has a bound
        // settings characteristic.
        if(isValidSensor(sensorIndex)) writeSensorString(this.settingsChars, sensorIndex, 8, label, 12);
        return true;
    }

    public void setHighAlarm(int sensorIndex, float high) {
        // The index is checked against settingsChars' size only, not against isValidSensor.
        writeSensorValue(this.settingsChars, sensorIndex, 0, high);
    }

    public void setLowAlarm(int sensorIndex, float low) {
        writeSensorValue(this.settingsChars, sensorIndex, 4, low);
    }

    public void setTrim(int sensorIndex, float trim) {
        // Sensor 0's trim is written at bytes 0-3 and sensor 1's at bytes 7-10 of the trim
        // settings.
        if(isValidSensor(sensorIndex)) writeFloat(this.trimSettingsChar, sensorIndex * 7, trim);
    }

    public float getTrim(int sensorIndex) {

        float retval = 0;

        if(isValidSensor(sensorIndex)) {

            int offset = sensorIndex * 7;
            BluetoothGattCharacteristic characteristic = this.trimSettingsChar;

            if(checkAccess(characteristic, offset + 4)) {
                // Any exception while decoding is logged, and the trim then reads as 0.
                try { retval = readFloat(characteristic, offset); }
                catch(Exception e) { Log.e("BLEProtocol_R1.0", String.format("Error reading sensor trim value: sensor %d", sensorIndex)); }
            }
        }

        return retval;
    }

    public void setTrimDate(int sensorIndex, Device.DateStamp date) {
        // The date bytes follow the trim float: sensor 0 uses bytes 4-6 and sensor 1 uses bytes
        // 11-13.
        if(isValidSensor(sensorIndex)) writeDate(this.trimSettingsChar, date, sensorIndex * 7 + 4);
    }

    public void getTrimDate(int sensorIndex, Device.DateStamp date) {
        // date is filled in place, and left untouched when the bytes are missing.
        if(isValidSensor(sensorIndex)) readDate(this.trimSettingsChar, date, sensorIndex * 7 + 4);
    }

    public Sensor.Type getSensorType(int sensorIndex) {

        Sensor.Type retval = Sensor.Type.INPUT_TYPE_UNKNOWN;

        if(isValidSensor(sensorIndex)) {

            BluetoothGattCharacteristic characteristic = this.instrumentSettingsChar;

            if(checkAccess(characteristic, 7)) {

                // Byte 6 holds both sensor types, sensor 1's in the low nibble and sensor 2's in
                // the high one. Example: 0x21 gives type 1 (K thermocouple) for index 0 and type 2
                // (fixed) for index 1.
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);

                // Sensor mode is packed into nibble
                if(sensorIndex == 1) value = value >> 4;
                value = value & 0x0f;

                switch(value) {
                    case 1: retval = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE; break;
                    case 2: retval = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED; break;
                    default: retval = Sensor.Type.INPUT_TYPE_UNKNOWN;
                }
            }
        }

        return retval;
    }

    private boolean isValidSensor(int sensorIndex) {
        // The protocol supports exactly indexes 0 and 1, whatever getSensorCount reports.
        return sensorIndex >= 0 && sensorIndex < 2;
    }

    public void sendCommand(int command, byte[] payload) {

        // The payload is not used by this protocol version

        int actionWord = 0;
        boolean ok = true;

        switch(command) {
            // Command n is sent as the action word 16 * (n + 1); commands outside 0-3 send nothing.
            case Device.CommandType.MEASURE: actionWord = 16; break;
            case Device.CommandType.IDENTIFY: actionWord = 32; break;
            case Device.CommandType.SET_DEFAULTS: actionWord = 48; break;
            case Device.CommandType.FACTORY_RESET: actionWord = 64; break;
            default: ok = false;
        }

        if(ok) {

            // commandChar must have been bound. Its cached value is reused, so only the first two
            // bytes are replaced.
            byte[] bytes = this.commandChar.getValue();

            // Make sure the cached value is large enough to hold the 16-bit action word
            if(bytes == null || bytes.length < 2) {
                this.commandChar.setValue(new byte[2]);
            }

            // The action word is written as a little-endian UInt16 at byte 0; for example,
            // IDENTIFY's 32 becomes bytes 0x20 0x00.
            writeFormattedInt(this.commandChar, actionWord, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        }
    }

    public void setUnit(Device.Unit unit) {

        // 255 stays only for units other than the two handled, and then nothing is written; nor
        // is anything written before the instrument settings have been read.
        int value = 255;

        switch(unit) {
            case FAHRENHEIT: value = 1; break;
            case CELSIUS: value = 0; break;
        }

        if(value <= 1 && checkAccess(this.instrumentSettingsChar, 1)) {
            byte[] bytes = this.instrumentSettingsChar.getValue();
            bytes[0] = (byte) value;
            // Update the entire characteristic value
            this.instrumentSettingsChar.setValue(bytes);
            commitCharacteristic(this.instrumentSettingsChar);
        }
    }

    public void setMeasurementInterval(int seconds) {
        if(checkAccess(this.instrumentSettingsChar, 3)) writeFormattedInt(this.instrumentSettingsChar, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
    }

    public void setAutoOffInterval(int seconds) {
        if(checkAccess(this.instrumentSettingsChar, 5)) writeFormattedInt(this.instrumentSettingsChar, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
    }

    private float readSensorValue(List<BluetoothGattCharacteristic> characteristics, int sensorIndex, int offset) {

        float retval = Sensor.NO_VALUE;

        if(characteristics != null && sensorIndex < characteristics.size()) {

            BluetoothGattCharacteristic characteristic = characteristics.get(sensorIndex);

            // All-0xff bytes at offset read as Sensor.NO_VALUE, the same result as a missing or
            // short characteristic.
            if(checkAccess(characteristic,offset + 4) && !LibUtil.regionMatches(characteristic.getValue(), offset, SensorProtocol.invalidBytes, 0, invalidBytes.length)) {
                retval = readFloat(characteristic, offset);
            }
        }

        return retval;
    }

    private void writeSensorValue(List<BluetoothGattCharacteristic> characteristics, int sensorIndex, int offset, float value) {

        if(characteristics != null && sensorIndex < characteristics.size()) {

            BluetoothGattCharacteristic c = characteristics.get(sensorIndex);

            if(checkAccess(c, offset + 4)) {
                // NO_VALUE is stored as the all-0xff marker, not as its float bits, so
                // readSensorValue maps it back to NO_VALUE.
                if(value == Sensor.NO_VALUE) writeBytes(c, offset, SensorProtocol.invalidBytes);
                else writeFloat(c, offset, value);
            }
        }
    }
}
