/*
 * Simulates a thermometer device with two sensors whose readings are generated on the main thread.
 * A static registry, filled by getOrCreate, holds every simulated device, and SimulationAdapter
 * reports from it during scans. requestConnection sends one round of readings at once. After that,
 * a Handler on the main Looper repeats a round every measurementInterval seconds and broadcasts
 * the battery level every ten seconds, until requestDisconnection removes both tasks. Each
 * SimulatedSensor shares its parameters object with the device and adds random noise around a
 * stepped level, and enabling or disabling sensors starts or stops the shared reading timer.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class SimulatedDeviceImpl extends DeviceBase implements SimulatedDevice
{
    private String     deviceName;
    private String   manufacturerName   = "Example Instruments";
    private String   modelNumber        = "SIM-001";
    private String      protocolVersion = "1.0";
    private String      softwareRevision    = "1.0";
    private String      firmwareRevision    = "1.0";
    private String      descriptionText;
    private String      deviceAddress;
    private String      serialNumber;
    private int       maxSensorCount      = 2;
    private int       batteryLevel        = 100;
    private int       rssi                = -20;
    private boolean     available           = true;

    /**
     * Shared across all instances; getOrCreate searches it by address and SimulationAdapter walks
     * it on each scan.
     */
    private static List<SimulatedDeviceImpl>    devices = new ArrayList<>();
    /**
     * Incremented before use, so the first serial is SIM00001; it only grows, so serials are
     * unique for the life of the process.
     */
    private static int                          deviceCount = 0;

    /**
     * Bound to the main Looper, so the reading and polling tasks run on the main thread whichever
     * thread schedules them.
     */
    private Handler                             handler = new Handler(Looper.getMainLooper());
    private Unit                                unit = Unit.CELSIUS;
    /**
     * Indexed by sensor index and holding entries for indices 0 and 1, so a sensor created with a
     * higher index throws ArrayIndexOutOfBoundsException in loadParameters.
     */
    private SensorParameters[]                  sensorParameters;
    /**
     * Seconds between reading rounds; 0 means no periodic readings.
     */
    private int                                 measurementInterval = 1;
    private int                                 autoOffInterval = 0;


    SimulatedDeviceImpl(Context context, String addr, String serNum)
    {
        // The simulated transport type, the same value getTransportType() returns and the adapter
        // is registered under.
        super(context, addr, ThermaLib.Transport.SIMULATED);
        deviceAddress = addr;
        serialNumber = serNum;

        initSensorParameters();
        // Starts not ready and AVAILABLE, so scans report it until setAvailable(false) makes it
        // UNAVAILABLE.
        setReadyState(false);
        setConnectionState(ConnectionState.AVAILABLE);
    }

    /**
     * Runs one round in which each sensor gets a new reading, then queues the next round unless
     * the interval is 0, so the task keeps itself going.
     */
    private void sendReadings()
    {
        // Every sensor here is assumed to come from createSensor, so the cast to SimulatedSensor
        // holds.
        for (Sensor s : getSensors()) {
            ((SimulatedSensor)s).updateReading();
        }

        if (measurementInterval != 0) {
            scheduleReading();
        }
    }

    /**
     * Sensor 0 starts at 20.0 with noise up to 0.5 either way, and sensor 1 starts at 30.0 with
     * 1.5. A step of 0 keeps the level flat, so the readings only jitter; sensor 0 stays between
     * 19.5 and 20.5.
     */
    private void initSensorParameters()
    {
        SensorParameters first = new SensorParameters();
        first.randomVariation = 0.5f;
        first.initialReading = 20.0f;
        first.readingStep = 0.0f;

        SensorParameters second = new SensorParameters();
        second.randomVariation = 1.5f;
        second.initialReading = 30.0f;
        second.readingStep = 0.0f;

        sensorParameters = new SensorParameters[] {first, second};
    }

    /**
     * Returns the registered device whose address equals deviceAddress. A null or unmatched
     * address creates and registers a new device whose address comes from the next serial, not
     * from the argument; the third device made gets SIM00003 and the address ADR:SIM00003.
     */
    static SimulatedDevice getOrCreate(Context context, String deviceAddress)
    {
        SimulatedDevice d = null;

        if (deviceAddress != null) {
            for (SimulatedDeviceImpl dev : devices) {
                if (dev.getDeviceAddress().equals(deviceAddress)) {
                    d = dev;
                    break;
                }
            }
        }

        if (d == null) {
            String serNum = String.format("SIM%05d", ++deviceCount);

            String newAddress = "ADR:" + serNum;
            SimulatedDeviceImpl devNew = new SimulatedDeviceImpl(context, newAddress, serNum);
            devices.add(devNew);
            d = devNew;
        }

        return d;
    }

    static List<SimulatedDeviceImpl> getDevices()
    {
        // Returns the live static list itself, so callers see later additions.
        return devices;
    }

    @Override
    protected Sensor createSensor(int index)
    {
        return new SimulatedSensor(index);
    }

    @Override
    public void setManufacturerName(String mn)
    {
        manufacturerName = mn;
    }

    @Override
    public void setSerialNumber(String serNum)
    {
        serialNumber = serNum;
    }

    @Override
    public void setModelNumber(String mn)
    {
        modelNumber = mn;
    }

    @Override
    public void setProtocolVersion(String pv)
    {
        protocolVersion = pv;
    }

    @Override
    public void setHardwareRevision(String hr)
    {
        protocolVersion = hr;
    }

    @Override
    public void setSoftwareRevision(String sr)
    {
        softwareRevision = sr;
    }

    @Override
    public void setFirmwareRevision(String fr)
    {
        firmwareRevision = fr;
    }

    @Override
    public void setDeviceName(String dn)
    {
        deviceName = dn;
    }

    @Override
    public void setDeviceAddress(String da)
    {
        deviceAddress = da;
    }

    @Override
    public void setMaxSensorCount(int max)
    {
        maxSensorCount = max;
    }

    @Override
    public void setBatteryLevel(int level)
    {
        batteryLevel = level;
    }

    @Override
    protected void setRssi(int signal)
    {
        rssi = signal;
    }

    @Override
    public int getTransportType()
    {
        return ThermaLib.Transport.SIMULATED;
    }

    @Override
    public String getManufacturerName()
    {
        return manufacturerName;
    }

    @Override
    public String getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public String getModelNumber()
    {
        return modelNumber;
    }

    @Override
    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    @Override
    public String getHardwareRevision()
    {
        return protocolVersion;
    }

    @Override
    public String getSoftwareRevision()
    {
        return softwareRevision;
    }

    @Override
    public String getFirmwareRevision()
    {
        return firmwareRevision;
    }

    @Override
    public String getDeviceName()
    {
        // Built from the serial until a name is set through setDeviceName.
        return (deviceName != null) ? deviceName : serialNumber + " Simulated";
    }

    @Override
    public String getDeviceAddress()
    {
        return deviceAddress;
    }

    @Override
    public int getMaxSensorCount()
    {
        return maxSensorCount;
    }

    @Override
    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    @Override
    public void updateRssi()
    {

    }

    @Override
    public int getRssi()
    {
        return rssi;
    }

    @Override
    public Unit getUnit()
    {
        return unit;
    }

    @Override
    public void setUnit(Unit uv)
    {
        unit = uv;
    }

    @Override
    public int getMeasurementInterval()
    {
        return measurementInterval;
    }

    @Override
    public void setMeasurementInterval(int seconds)
    {
        // Cancels the pending round first so the new interval takes effect now. A nonzero value
        // queues the next round at once, whether connected or not; 5 queues it 5000 ms ahead, and
        // 0 leaves none pending.
        cancelReading();
        measurementInterval = seconds;

        if (seconds != 0) {
            scheduleReading();
        }
    }

    @Override
    public int getAutoOffInterval()
    {
        return autoOffInterval;
    }

    @Override
    public void setAutoOffInterval(int seconds)
    {
        autoOffInterval = seconds;
    }

    @Override
    public boolean isSensorEnabled(int index)
    {
        Sensor sensor;

        boolean enabled = false;

        // An out-of-range index gives false instead of throwing.
        if (isSensorIndexValid(index)) {
            sensor = getSensor(index);
            enabled = sensor.isEnabled();
        }

        return enabled;
    }

    @Override
    public void sendCommand(int cmdId, byte[] data)
    {

    }

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException
    {
        syncSensors();

        setConnectionState(ConnectionState.CONNECTED);

        // One round goes out immediately, and it queues the next one. startReadings then replaces
        // that queued round, because scheduleReading cancels first, so only one round stays
        // pending; ready is set only after polling starts.
        sendReadings();
        startReadings();
        startPolling();

        setReadyState(true);
    }

    private void startReadings()
    {
        scheduleReading();
    }

    private void startPolling()
    {
        // Posted with no delay, so the first battery broadcast runs on the next pass of the main
        // loop and then the task repeats itself.
        handler.post(pollTask);
    }

    private void stopPolling()
    {
        handler.removeCallbacks(pollTask);
    }

    private void scheduleReading()
    {
        // Cancelling first keeps at most one reading task pending, whichever path schedules it.
        cancelReading();

        if (measurementInterval != 0) {
            // The delay is in milliseconds, so an interval of 2 posts the round 2000 ms ahead.
            handler.postDelayed(sendReadingsTask, measurementInterval * 1000);
        }
    }

    @Override
    public void requestDisconnection() throws IllegalStateException
    {
        // Both tasks are removed before the state changes, so no reading or battery broadcast
        // follows the disconnection.
        cancelReading();
        stopPolling();

        setReadyState(false);
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    private void cancelReading()
    {
        handler.removeCallbacks(sendReadingsTask);
    }

    @Override
    public String description()
    {
        return descriptionText;
    }

    @Override
    public void refresh()
    {

    }

    private boolean isSensorIndexValid(int index)
    {
        // Valid indices run from 0 to getSensors().size() - 1.
        return ((index >= 0) && (index < getSensors().size()));
    }

    @Override
    public SensorParameters getSensorParameters(int index)
    {
        // Returns the same object the sensor reads, so changing it affects later readings; an
        // index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        return sensorParameters[index];
    }

    @Override
    public boolean isAvailable()
    {
        ConnectionState connState = getConnectionState();
        // Every state except UNAVAILABLE counts, including CONNECTED and DISCONNECTED.
        return (connState != ConnectionState.UNAVAILABLE);
    }

    @Override
    public void setAvailable(boolean reqAvailability)
    {
        // false forces UNAVAILABLE from any state, even CONNECTED; true restores AVAILABLE only
        // from UNAVAILABLE and leaves other states alone.
        if (reqAvailability == false) {
            setConnectionState(ConnectionState.UNAVAILABLE);
        } else if (getConnectionState() == ConnectionState.UNAVAILABLE) {
            setConnectionState(ConnectionState.AVAILABLE);
        }
    }

    private Runnable sendReadingsTask = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("SimulatedDevice", "SENDING READINGS");
            sendReadings();
        }
    };

    private Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Broadcasts the stored batteryLevel and reposts itself every 10 000 ms; the loop ends
            // only when stopPolling removes the task.
            broadcastBattery(batteryLevel);

            if (handler != null) {
                handler.postDelayed(this, 10_000);
            }
        }
    };

    /**
     * Inner class, so it reads the device's sensorParameters and starts or cancels the device's
     * reading timer; each setter stores its value and calls broadcastUpdate.
     */
    class SimulatedSensor extends SensorBase
    {
        private int   index;

        private SensorParameters    parameters;
        private String              name = "";
        private float               trimValue = 0.0f;
        private DateStamp           trimSetDate = new DateStamp();
        /**
         * loadParameters overwrites this with initialReading in the constructor, so 20.0 is never
         * seen.
         */
        private float               reading = 20.0f;
        /**
         * The reading without its noise: the step moves it, and fresh noise is added to it for
         * each reading.
         */
        private float               level;
        /**
         * NO_VALUE is the same value getReading returns for a disabled sensor, here marking an
         * alarm with no set value.
         */
        private float               highAlarm = NO_VALUE;
        private float               lowAlarm = NO_VALUE;
        private boolean             enabled = true;
        private LimitTrimUnit       limitTrimUnit = LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
        private State               state = State.DISCONNECTED;
        private boolean             fault = false;

        SimulatedSensor(int sensorIndex)
        {
            index = sensorIndex;
            loadParameters();
        }

        private void loadParameters()
        {
            // Keeps a reference, not a copy, so a readingStep reversal made here also shows
            // through getSensorParameters, and changes made there reach this sensor.
            parameters = sensorParameters[index];
            // level and reading start equal; the first updateReading adds noise.
            level = reading = parameters.initialReading;
        }

        @Override
        public Device getDevice()
        {
            return SimulatedDeviceImpl.this;
        }

        void setReading(float temperature)
        {
            // Stored and broadcast even while the sensor is disabled; only getReading hides it
            // then.
            reading = temperature;
            broadcastUpdate();
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public boolean setName(String n)
        {
            name = n;
            broadcastUpdate();
            return true;
        }

        @Override
        public void setTrimValue(float tv)
        {
            trimValue = tv;
            broadcastUpdate();
        }

        @Override
        public void setTrimSetDate(DateStamp date)
        {
            // Copies into this sensor's own DateStamp, so the caller may reuse its object
            // afterwards.
            trimSetDate.copyFrom(date);
            broadcastUpdate();
        }

        @Override
        public float getReading()
        {
            // A disabled sensor reports NO_VALUE instead of its last value.
            return (isEnabled() ? reading : NO_VALUE);
        }

        @Override
        public float getHighAlarm()
        {
            return highAlarm;
        }

        @Override
        public void setHighAlarm(float alarm)
        {
            highAlarm = alarm;
            broadcastUpdate();
        }

        @Override
        public float getLowAlarm()
        {
            return lowAlarm;
        }

        @Override
        public void setLowAlarm(float alarm)
        {
            lowAlarm = alarm;
            broadcastUpdate();
        }

        @Override
        public float getTrimValue()
        {
            return trimValue;
        }

        @Override
        public void getTrimSetDate(DateStamp date)
        {
            // Fills the caller's DateStamp instead of handing out the internal one.
            date.copyFrom(trimSetDate);
        }

        @Override
        public Type getType()
        {
            return Type.INPUT_TYPE_SIMULATED;
        }

        @Override
        public int getIndex()
        {
            return index;
        }

        @Override
        public boolean isEnabled()
        {
            return enabled;
        }

        @Override
        public void setEnabled(boolean ena)
        {
            // Off-to-on starts the device-wide reading timer; disabling cancels it only when no
            // other sensor is enabled, so the other sensors keep their readings.
            if (ena && !enabled) {
                startReadings();
            } else if (!ena && !isOtherSensorEnabled()) {
                cancelReading();
            }
            // Stored after the checks because the first branch compares against the old value to
            // detect a change from off to on.
            enabled = ena;
            broadcastUpdate();
        }

        private boolean isOtherSensorEnabled()
        {
            for (Sensor s : getSensors()) {
                if (s != this && s.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public LimitTrimUnit getLimitTrimUnit()
        {
                return this.limitTrimUnit;
        }

        @Override
        public boolean isFault()
        {
            return fault;
        }

        private void updateReading()
        {
            final float variation = parameters.randomVariation;
            // Uniform noise in the range from -variation up to variation; a variation of 0.5 gives
            // -0.5 up to just under 0.5.
            float rand = (float)(Math.random() * 2.0 * variation) - variation;

            // Just bounce between a range
            if (level >= 1400.0f || level <= -220.0f) {
                // Once level is at or beyond 1400 or -220, the step is reversed before it is
                // added, so the level turns back; this writes the shared parameters object.
                parameters.readingStep = -parameters.readingStep;
            }

            level += parameters.readingStep;
            // Only the reading carries noise; level keeps the value without noise for the next
            // step.
            setReading(level + rand);
        }
    }
}
