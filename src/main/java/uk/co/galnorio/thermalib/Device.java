/*
 * Defines the contract that callers use to work with one thermometer device. A device gives access
 * to its sensors by index, its settings such as timing intervals and display unit, its identity
 * and revision text, and its connection state and signal strength. The caller requests a
 * connection, a disconnection, a refresh or a command. The nested types supply the shared
 * vocabulary: connection states, integer command and notification codes, temperature units, and a
 * small mutable date stamp that sensors fill in.
 */
package uk.co.galnorio.thermalib;

import java.util.List;

public interface Device {

    String description();

    Sensor getSensor(int sensorIndex);

    /** @return maximum number of sensors supported by the device. */
    int getMaxSensorCount();

    List<Sensor> getSensors();

    boolean isSensorEnabled(int sensorIndex);

    int getMeasurementInterval();

    void setMeasurementInterval(int seconds);

    int getAutoOffInterval();

    void setAutoOffInterval(int seconds);

    String getFirmwareRevision();

    String getHardwareRevision();

    String getModelNumber();

    String getProtocolVersion();

    String getManufacturerName();

    String getSerialNumber();

    String getSoftwareRevision();

    /** @return battery level in percent. */
    int getBatteryLevel();

    @SuppressWarnings("BooleanMethodIsAlwaysInverted") boolean isConnected();

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue"}) boolean isReady();

    ConnectionState getConnectionState();

    int getRssi();

    String getDeviceName();

    String getDeviceAddress();

    @SuppressWarnings("unused") int getTransportType();

    void setUnit(Unit desiredUnit);

    Unit getUnit();

    void requestConnection() throws IllegalStateException, ThermaLibException;

    void requestDisconnection() throws IllegalStateException;

    void refresh();

    void updateRssi();

    void sendCommand(int commandType, byte[] payload);

    /** Interprets raw temperature according to current setting. */
    float inCurrentUnits(float fahrenheit);

    float getHighAutoScaleValue();

    float getLowAutoScaleValue();

    /** RSSI value meaning that no reading is available as yet. */
    int RSSI_UNAVAIL = Integer.MIN_VALUE;

    /**
     * toString gives display text, such as CONNECTED becoming "Connected", so use name() when the
     * constant identifier itself is needed.
     */
    enum ConnectionState {
        UNKNOWN("Unknown"),
        UNAVAILABLE("Unavailable"),
        AVAILABLE("Available"),
        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        UNSUPPORTED("Unsupported");

        @Override
        public String toString() {
            return description;
        }

        private String description;

        ConnectionState(String description) {
            this.description = description;
        }
    }

    /**
     * A holder of int command codes with a private constructor, so it cannot be instantiated. NONE
     * is -1, outside the 0 to 3 range of real commands.
     */
    class CommandType {
        public static final int NONE = -1;
        public static final int MEASURE = 0;
        public static final int IDENTIFY = 1;
        public static final int SET_DEFAULTS = 2;
        public static final int FACTORY_RESET = 3;

        private CommandType() {}
    }

    /**
     * Notification codes run from 0 to 6, and toString turns a code into readable text.
     */
    class NotificationType {
        public static final int NONE = 0;
        public static final int BUTTON_PRESSED = 1;
        public static final int SHUTDOWN = 2;
        public static final int INVALID_SETTING = 3;
        public static final int INVALID_COMMAND = 4;
        public static final int COMMUNICATION_ERROR = 5;
        public static final int UNKNOWN = 6;

        private NotificationType() {}

        /**
         * Codes without their own case, including UNKNOWN (6) and any negative or larger value,
         * give "UNKNOWN NOTIFICATION"; for example, 2 gives "SHUTDOWN".
         */
        public static String toString(int notification) {
            String out;
            switch (notification) {
                case BUTTON_PRESSED:
                    out = "BUTTON PRESSED";
                    break;
                case SHUTDOWN:
                    out = "SHUTDOWN";
                    break;
                case INVALID_SETTING:
                    out = "INVALID SETTING";
                    break;
                case INVALID_COMMAND:
                    out = "INVALID COMMAND";
                    break;
                case NONE:
                    out = "NONE";
                    break;
                case COMMUNICATION_ERROR:
                    out = "COMMUNICATION_ERROR";
                    break;
                default:
                    out = "UNKNOWN NOTIFICATION";
                    break;
            }
            return out;
        }
    }

    /**
     * Each unit pairs a display name with its symbol; for example, CELSIUS gives "Celsius" and
     * "°C".
     */
    enum Unit {
        FAHRENHEIT("Fahrenheit", "°F"),
        CELSIUS("Celsius", "°C");

        public final String getDesc() {
            return description;
        }

        public final String getUnitString() {
            return unitString;
        }

        private final String description;
        private final String unitString;

        Unit(String description, String unitString) {
            this.description = description;
            this.unitString = unitString;
        }
    }

    /**
     * Holds a date as three public byte fields. It is mutable, so callers pass one in to be filled
     * instead of receiving a new one.
     */
    @SuppressWarnings("WeakerAccess")
    class DateStamp {

        public byte year, day, month;

        /** Sets the date. */
        void setDate(byte year, byte month, byte day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /** Sets all fields to zero. */
        public void clear() {
            day = month = year = 0;
        }

        /**
         * Copies the values through setDate, so the two stamps stay separate objects. A null
         * argument throws NullPointerException when its fields are read.
         */
        void copyFrom(DateStamp otherTime) {
            setDate(otherTime.year, otherTime.month, otherTime.day);
        }
    }

}
