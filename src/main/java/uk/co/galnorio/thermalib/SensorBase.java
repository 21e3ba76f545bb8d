/*
 * Gives sensors equality by device and index, and derives state, fault and alarm breaches from the
 * reading, alarms and enabled flag together with the device's connection, readiness and battery
 * level. Alarm tests round both values to the same number of decimals, chosen from the reading,
 * before comparing.
 */
package uk.co.galnorio.thermalib;

/**
 * Base class for Sensor implementations: equals(Object), hashCode() and default behaviour.
 */
abstract class SensorBase implements Sensor {
    // Object methods

    @Override
    public boolean equals(Object object) {
        boolean equal = this == object;

        if (!equal && object != null && object.getClass() == getClass()) {
            Sensor other = (Sensor) object;
            // Equal sensors share device and index, matching hashCode's 31 * device hash + index.
            equal =
                getDevice().equals(other.getDevice()) &&
                getIndex() == other.getIndex();
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return 31 * getDevice().hashCode() + getIndex();
    }

    // DEFAULTS

    /**
     * State (default)
     */
    @Override
    public State getState() {
        State result = State.DISCONNECTED;

        Device device = getDevice();

        if (device != null) {
            // Connection states not listed, such as UNKNOWN and UNSUPPORTED, keep DISCONNECTED.
            switch (device.getConnectionState()) {
                case DISCONNECTED: { result = State.DISCONNECTED; break; }
                case CONNECTING: { result = State.CONNECTING; break; }
                case CONNECTED: {
                    // Connected but not ready still counts as CONNECTING.
                    if (!device.isReady()) {
                        result = State.CONNECTING;
                    }
                    else {
                        // Checks run in priority order: disabled, then battery below 20, then
                        // fault; for example a disabled sensor on a battery level of 10 is
                        // DISABLED.
                        result =
                            (!isEnabled())
                                ? State.DISABLED
                                : (device.getBatteryLevel() < 20)
                                    ? State.LOW_BATTERY
                                    : (isFault())
                                        ? State.FAULT
                                        : State.OK;
                    }

                    break;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isFault() {
        Device device = getDevice();
        // A fault is a NO_VALUE reading from an enabled sensor on a ready device.
        return (device != null) &&
            device.isReady() &&
            isEnabled() &&
            getReading() == NO_VALUE;
    }


    @Override
    public Type getType() {
        return Type.INPUT_TYPE_UNKNOWN;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean setName(String name) {
        return false;
    }

    // ALARM STATE DETECTION

    @Override
    public boolean isHighAlarmBreached() {
        float reading = getReading();
        float high = getHighAlarm();
        // Precision comes from the reading alone and applies to both sides; for example reading
        // 99.96 against alarm 100.0 at one decimal rounds to 1000 and 1000, so the alarm counts as
        // breached.
        final int precision = precisionFor(reading);
        return (reading != NO_VALUE) &&
               (high != NO_VALUE) &&
               (compareRounded(reading, high, precision) >= 0);
    }

    @Override
    public boolean isLowAlarmBreached() {
        float reading = getReading();
        float low = getLowAlarm();
        final int precision = precisionFor(reading);
        return (reading != NO_VALUE &&
                low != NO_VALUE &&
                (compareRounded(reading, low, precision) <= 0));
    }

    static int compareRounded(double unrounded1, double unrounded2, int precision) {
        double factor = Math.pow(10, precision);
        double round1 = roundHalfAwayFromZero(unrounded1, factor);
        double round2 = roundHalfAwayFromZero(unrounded2, factor);
        double diff = round1 - round2;
        // Returns the sign of the rounded difference, so values equal after rounding compare as 0.
        return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
    }

    /**
     * The second argument is the scale factor, not a decimal count. -2.25 at factor 10 gives
     * ceil(-22.5 - 0.5) = -23; zero stays 0.
     */
    private static double roundHalfAwayFromZero(double unrounded, double precision) {
        double rounded = 0;

        if (unrounded > 0 ) {
            rounded = Math.floor(precision * unrounded + 0.5);
        }
        else if (unrounded < 0 ) {
            rounded = Math.ceil(precision * unrounded - 0.5);
        }

        return rounded;
    }

    /**
     * Decimal places to compare at: 1 inside the auto-scale range, 0 outside it.
     */
    private int precisionFor(float value) {
        // For example a reading of 1000.4 compares at 0 decimals, so against an alarm of 1000 both
        // round to 1000 and count as equal.
        return (value >= 1000.0f) || (value <= -200.0f) ? 0 : 1;
    }

    @Override
    public Device.Unit getReadingUnit() {
        Device.Unit unit = Device.Unit.CELSIUS;

        // Every case, including the default, yields Celsius.
        switch (getType()) {
            case INPUT_TYPE_K_THERMOCOUPLE_FIXED:
            case INPUT_TYPE_K_THERMOCOUPLE: unit = Device.Unit.CELSIUS; break;
            case INPUT_TYPE_SIMULATED: { unit = Device.Unit.CELSIUS; break; }
            default: unit = Device.Unit.CELSIUS; break;
        }

        return unit;
    }

    @Override
    public Range getRange() {
        // Delegates to the type, so with the default getType() it is the range of
        // INPUT_TYPE_UNKNOWN.
        return getType().getRange();
    }
}
