/*
 * Defines one measuring channel of a Device: its name and index, its owning device, and its
 * current reading and state. It also defines the trim value with its set date, and the high and
 * low alarm limits with checks for whether they are breached. The nested enums give the readable
 * state, the input type with fixed range bounds, and the unit of limits and trim.
 */
package uk.co.galnorio.thermalib;

public interface Sensor {

    String getName();

    boolean setName(String name);

    int getIndex();

    /** @return the Device this sensor belongs to. */
    Device getDevice();

    float getTrimValue();

    void setTrimValue(float c);

    Device.Unit getReadingUnit();

    float getHighAlarm();

    void setHighAlarm(float c);

    float getLowAlarm();

    void setLowAlarm(float c);

    boolean isHighAlarmBreached();

    boolean isLowAlarmBreached();

    float getReading();

    /**
     * Fills the caller's DateStamp instead of returning a new one.
     */
    void getTrimSetDate(Device.DateStamp setTime);

    void setTrimSetDate(Device.DateStamp setTime);

    State getState();

    /**
     * toString gives lowercase text, such as LOW_BATTERY becoming "low battery".
     */
    enum State {
        DISCONNECTED("disconnected"),
        CONNECTING("connecting"),
        OK("ok"),
        LOW_BATTERY("low battery"),
        FAULT("fault"),
        DISABLED("disabled");

        @Override
        public String toString() {
            return description;
        }

        private String description;

        State(String description) {
            this.description = description;
        }

    }

    boolean isFault();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    enum Type {
        INPUT_TYPE_UNKNOWN("(Unknown type)", -273, 500),
        INPUT_TYPE_K_THERMOCOUPLE("Detachable type-K Thermocouple", -200, 1372),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED("Fixed type-K Thermocouple", -50, 300),
        INPUT_TYPE_SIMULATED("Simulated", -200, 1372);

        private String description;
        private Range range;

        Type(String description, float rangeLow, float rangeHigh) {
            this.description = description;
            // Each constant builds its Range once; for example, the detachable type-K thermocouple
            // spans -200 to 1372.
            range = new Range(rangeLow, rangeHigh);
        }

        /**
         * Returns the constant's single Range object, so writing its public low or high changes it
         * for every user of that type.
         */
        public Range getRange() {
            return range;
        }

        public String toString() {
            return description;
        }
    }

    Type getType();

    Range getRange();

    /**
     * Public mutable bounds, with a package-private constructor, so only this package can create
     * ranges.
     */
    class Range {
        public float low, high;

        Range(float low, float high) {
            this.low = low;
            this.high = high;
        }
    }

    enum LimitTrimUnit {
        LIMIT_TRIM_UNIT_UNKNOWN("(Unknown unit)"),
        LIMIT_TRIM_UNIT_DEG_CELSIUS("°C"),
        LIMIT_TRIM_UNIT_DEG_FARENHEIT("°F"),
        LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY("% relative humidity"),
        LIMIT_TRIM_UNIT_PH("(pH)");

        /**
         * Prints the unit text, such as "°C", instead of the constant name.
         */
        @Override
        public String toString() {
            return description;
        }

        private String description;

        LimitTrimUnit(String description) {
            this.description = description;
        }

    }

    LimitTrimUnit getLimitTrimUnit();

    /** Value meaning that no reading is available. */
    float NO_VALUE = -9999;

}
