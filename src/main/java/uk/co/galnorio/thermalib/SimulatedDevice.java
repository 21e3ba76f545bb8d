package uk.co.galnorio.thermalib;

/**
 * A device on the simulated transport, whose identity, battery level and sensor behaviour can be
 * set by the host.
 */
interface SimulatedDevice extends Device {

    void setManufacturerName(String manufacturerName);

    void setSerialNumber(String serialNumber);

    void setModelNumber(String modelNumber);

    void setProtocolVersion(String protocolVersion);

    void setHardwareRevision(String hardwareRevision);

    void setSoftwareRevision(String softwareRevision);

    void setFirmwareRevision(String firmwareRevision);

    void setDeviceName(String deviceName);

    void setDeviceAddress(String deviceAddress);

    void setMaxSensorCount(int maxSensorCount);

    /** Battery level in percent, reported at each battery poll. */
    void setBatteryLevel(int level);

    /** The parameters that drive the readings of the sensor at index. */
    SensorParameters getSensorParameters(int index);

    /** An unavailable simulator is not found by a scan. */
    boolean isAvailable();

    /**
     * Setting false keeps the simulator out of later scans.
     */
    void setAvailable(boolean available);

    /**
     * How a simulated sensor's reading moves: by readingStep at each reading, plus uniform noise
     * of up to randomVariation either way.
     */
    class SensorParameters {
        /**
         * With randomVariation 0, each reading moves by exactly readingStep; with readingStep 0,
         * only the noise moves it.
         */
        float initialReading;
        float randomVariation;
        float readingStep;
    }
}
