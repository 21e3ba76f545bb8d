/*
 * Drives ThermaLib under Robolectric with Bluetooth LE reported as present and the adapter
 * enabled, using simulated devices and shadow BLE callbacks in place of real probes. A Recorder
 * registered through start() turns each callback into a short string so assertions can count
 * events. Time advances only when the tests idle the main looper, which is what drives scans,
 * timeouts, readings and battery reports. Each test must call start() first, since tearDown
 * disconnects every simulator and then uses lib and handle to deregister before closing the
 * library.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ThermaLibTest {

    /** Records the callbacks as short strings, e.g. "state:ADR:SIM00001:Connected". */
    static class Recorder extends ThermaLib.ClientCallbacksBase {
        /**
         * Events in arrival order; tests count them or clear the list between phases.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onNewDevice(Device device, long time) {
            events.add("new:" + device.getDeviceAddress());
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long time) {
            events.add("state:" + device.getDeviceAddress() + ":" + state);
        }

        @Override
        public void onDeviceUpdated(Device device, long time) {
            events.add("update:" + device.getDeviceAddress());
        }

        @Override
        public void onBatteryLevelReceived(Device device, int battery, long time) {
            events.add("battery:" + device.getDeviceAddress() + ":" + battery);
        }

        @Override
        public void onScanComplete(int errorCode, int count) {
            events.add("scan:" + errorCode);
        }

        @Override
        public void onDeviceReady(Device device, long time) {
            events.add("ready:" + device.getDeviceAddress());
        }

        /**
         * Counts exact matches only, so "update:A" does not match events of another address.
         */
        int count(String event) {
            int n = 0;
            for (String e : events) {
                if (e.equals(event)) {
                    ++n;
                }
            }
            return n;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * Set by start(); ThermaLib.instance is called again after each close() in a test.
     */
    private ThermaLib lib;
    /**
     * The registration handle, needed to deregister the Recorder before the library is closed.
     */
    private Object handle;

    @Before
    public void setUp() {
        // Closing before the test, as tearDown also does, makes start() get the library from
        // ThermaLib.instance after any earlier one is closed.
        ThermaLib.close();
        // Reporting the BLE feature and enabling the default adapter lets BLE scanning be
        // attempted; one test later disables the adapter to force a failed scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Every simulator is asked to disconnect before deregistering and closing.
        for (SimulatedDeviceImpl d : SimulatedDeviceImpl.getDevices()) {
            d.requestDisconnection();
        }
        lib.deregisterCallbacks(handle);
        ThermaLib.close();
    }

    private void start() {
        lib = ThermaLib.instance(app);
        handle = lib.registerCallbacks(recorder, "test");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SimulatedDevice newestSimulator() {
        // Returns the last simulator in SimulatedDeviceImpl's list, which is the one just added by
        // addSimulators; an empty list throws IndexOutOfBoundsException.
        List<SimulatedDeviceImpl> all = SimulatedDeviceImpl.getDevices();
        return all.get(all.size() - 1);
    }

    @Test
    public void simulatedProbeIsFoundConnectsAndDeliversReadingsAndBattery() throws Exception {
        start();
        lib.addSimulators(1);
        Device sim = newestSimulator();
        String addr = sim.getDeviceAddress();

        // After five seconds of looper time this scan completes and reports SUCCESS once.
        assertTrue(lib.startScanForDevices(5));
        idle();
        assertEquals(1, recorder.count("new:" + addr));
        assertEquals(sim, lib.getDeviceWithAddress(addr));

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, recorder.count("scan:" + ThermaLib.SUCCESS));
        // Being found by a scan does not connect a device.
        assertEquals(Device.ConnectionState.DISCONNECTED, sim.getConnectionState());

        sim.requestConnection();
        idle();
        assertTrue(recorder.events.contains("state:" + addr + ":Connected"));
        assertTrue(sim.isConnected());
        assertTrue(sim.isReady());
        assertEquals(1, recorder.count("ready:" + addr));
        assertEquals(1, recorder.count("battery:" + addr + ":100"));
        // Updates already received at connection, the baseline for the timed check below.
        int updates = recorder.count("update:" + addr);
        assertTrue(updates > 0);
        assertEquals(2, sim.getSensors().size());
        assertEquals(20.0f, sim.getSensor(0).getReading(), 0.5f);
        assertEquals(30.0f, sim.getSensor(1).getReading(), 1.5f);

        // Readings every second, the battery every ten.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Two sensors reading once a second give at least 10 × 2 = 20 more updates in ten seconds,
        // while the battery report goes from one to two.
        assertTrue(recorder.count("update:" + addr) >= updates + 10 * 2);
        assertEquals(2, recorder.count("battery:" + addr + ":100"));

        // A device the library no longer knows is dropped by the receiver.
        assertTrue(lib.deleteDevice(sim));
        idle();
        // After deleteDevice returns true, two more seconds must add no events at all.
        int before = recorder.events.size();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(before, recorder.events.size());
    }

    @Test
    public void scanCompletionIsReportedOnlyForARunningScan() {
        start();
        lib.addSimulators(1);

        // Nothing running: nothing stopped, nothing reported.
        assertFalse(lib.stopScanForDevices());
        idle();
        assertEquals(0, recorder.count("scan:" + ThermaLib.SUCCESS) + recorder.count("scan:" + ThermaLib.FAILURE));

        assertTrue(lib.startScanForDevices(30));
        try {
            // A second start while a scan runs throws IllegalStateException.
            lib.startScanForDevices(30);
            fail("a second scan started while one runs");
        } catch (IllegalStateException expected) {
        }
        assertTrue(lib.stopScanForDevices());
        idle();
        assertEquals(1, recorder.count("scan:" + ThermaLib.SUCCESS));

        // A reset forgets the devices found, by list and by address.
        String addr = newestSimulator().getDeviceAddress();
        assertEquals(newestSimulator(), lib.getDeviceWithAddress(addr));
        // reset() empties the device list and the lookup by address.
        lib.reset();
        assertTrue(lib.getDeviceList().isEmpty());
        assertNull(lib.getDeviceWithAddress(addr));

        // The stopped scan's timeout no longer fires, and a second stop reports nothing.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(lib.stopScanForDevices());
        idle();
        assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("scan:")).count());

        // A transport that could not scan still completes, as a failure, and the simulators are
        // still found.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        lib.deregisterCallbacks(handle);
        // The library holds a wake lock while open, and close() releases it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        ThermaLib.close();
        assertFalse(wakeLock.isHeld());
        start();
        // The same Recorder is registered again, so old events are cleared before counting.
        recorder.events.clear();
        lib.startScanForDevices(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the adapter disabled the scan still completes after one second, as FAILURE, and the
        // simulator is still reported as new.
        assertEquals(1, recorder.count("scan:" + ThermaLib.FAILURE));
        assertEquals(1, recorder.count("new:" + newestSimulator().getDeviceAddress()));

        // So does a scan that the platform refuses to start, in airplane mode.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Airplane mode is switched on with the adapter enabled, so the scan is refused at start
        // and still ends as FAILURE.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        lib.deregisterCallbacks(handle);
        ThermaLib.close();
        start();
        recorder.events.clear();
        lib.startScanForDevices(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, recorder.count("scan:" + ThermaLib.FAILURE));
    }

    @Test
    public void simulatedSensorsKeepNearTheirInitialReadingsAndTheirOwnTimer() throws Exception {
        start();
        lib.addSimulators(1);
        // The cast is needed for setDeviceName, which the Device type does not expose here.
        SimulatedDeviceImpl sim = (SimulatedDeviceImpl) newestSimulator();
        sim.setDeviceName("Walk-in fridge");
        assertEquals("Walk-in fridge", sim.getDeviceName());
        lib.startScanForDevices(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        sim.requestConnection();
        // createSensor(1) yields a sensor equal to the device's own sensor 1, as the HashSet
        // lookup by equals and hashCode shows.
        assertTrue(new HashSet<>(sim.getSensors()).contains(sim.createSensor(1)));

        for (int second = 0; second < 20; ++second) {
            // Each simulated second must keep sensor 0 within 0.5 of 20 and sensor 1 within 1.5 of
            // 30.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(20.0f, sim.getSensor(0).getReading(), 0.5f);
            assertEquals(30.0f, sim.getSensor(1).getReading(), 1.5f);
        }

        // Disabling one sensor, or enabling one already on, leaves the other's readings running.
        sim.getSensor(1).setEnabled(false);
        sim.getSensor(0).setEnabled(true);
        idle();
        int updates = recorder.count("update:" + sim.getDeviceAddress());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Exactly 5 × 2 = 10 updates arrive in five seconds after the enable calls, so neither
        // call stops the readings timer.
        assertEquals(updates + 5 * 2, recorder.count("update:" + sim.getDeviceAddress()));
        // A disabled sensor reads -9999.
        assertEquals(-9999.0f, sim.getSensor(1).getReading(), 0f);
    }

    @Test
    public void bleScanReportsOnlyAdvertisementsWithTheMakersData() throws Exception {
        start();
        lib.startScanForDevices(30);
        // The scan registers one LeScanCallback, which the test calls directly with crafted
        // advertisements.
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice probe = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");

        // flags, then manufacturer data of company 0x0376, then of company 0x004c
        byte[] probeAd = { 2, 0x01, 0x06, 5, (byte) 0xff, 0x76, 0x03, 1, 2, 0 };
        byte[] otherAd = { 2, 0x01, 0x06, 5, (byte) 0xff, 0x4c, 0x00, 1, 2, 0 };
        callback.onLeScan(probe, -50, probeAd);
        // The probe advertises twice but must be reported as new only once.
        callback.onLeScan(probe, -50, probeAd);
        callback.onLeScan(other, -50, otherAd);
        idle();

        assertEquals(1, recorder.count("new:00:11:22:33:44:55"));
        assertEquals(0, recorder.count("new:00:11:22:33:44:66"));
        Device found = lib.getDeviceWithAddress("00:11:22:33:44:55");
        // A device found by the BLE scan has transport type 1.
        assertEquals(1, found.getTransportType());

        // A request while connecting or connected keeps the link; the scan record outlives it.
        found.requestConnection();
        // Two requests before the link is up and one after it is connected must leave a single
        // BluetoothGatt that is not closed.
        found.requestConnection();
        shadowOf(probe).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        found.requestConnection();
        assertEquals(1, shadowOf(probe).getBluetoothGatts().size());
        assertFalse(shadowOf(shadowOf(probe).getBluetoothGatts().get(0)).isClosed());
        assertTrue(found.description().contains("SCAN RECORD:"));
    }

    @Test
    public void settingsProtocolsWithoutTheirSettingsOrSecondReadingAnswerDefaults() {
        start();
        BluetoothDevice probe = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A BluetoothLeDevice built with null as its third argument hosts both protocols under
        // test.
        BluetoothLeDevice host = new BluetoothLeDevice(app, probe, null);
        SensorProtocol protocol = new SensorProtocol(host);
        BleDev9Protocol dev9 = new BleDev9Protocol(host);
        // Settings are applied before any characteristic is bound.
        protocol.setUnit(Device.Unit.FAHRENHEIT);
        dev9.setUnit(Device.Unit.FAHRENHEIT);
        protocol.setMeasurementInterval(5);
        dev9.setAutoOffInterval(60);

        // Sensor 2 is flagged present, but only sensor 1 has settings and a reading.
        BluetoothGattService service = new BluetoothGattService(protocol.privateServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Three characteristics share the UUID prefix with different two-digit endings and all
        // carry the same eight-byte value.
        for (String id : new String[] { "09", "07", "01" }) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString("45544942-4c55-4554-4845-524db87ad7" + id), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            c.setValue(new byte[] { 0, 0, 0, 0, 0, 1, 0x11, 0 });
            service.addCharacteristic(c);
        }
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(probe);
        shadowOf(gatt).addDiscoverableService(service);
        // Services are discovered on the shadow GATT before both protocols look up their
        // characteristics in it.
        gatt.discoverServices();
        protocol.bindCharacteristics(gatt);
        dev9.findCharacteristics(gatt);
        assertTrue(protocol.isSensorPresent(1) && dev9.isSensorPresent(1));
        // With only these characteristics, both protocols report sensor 1 as present and its
        // reading as -9999.
        assertEquals(-9999.0f, protocol.getSensorReading(1), 0f);
        assertEquals(-9999.0f, dev9.getSensorReading(1), 0f);
    }

    @Test
    public void loggedEventsCarryTheirTime() {
        start();
        // A fixed time in milliseconds; the expected text is formatted in the default zone with
        // the same pattern, so the check holds in any zone.
        long time = 1_700_000_000_000L;
        new LoggingClientCallbacks().onDeviceUpdated(null, time);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)) + " Update received.",
                ShadowLog.getLogsForTag("ClientCallbackBase").get(0).msg);
    }
}
