package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThermaLibTest {

    /** Records the callbacks as short strings, e.g. "state:ADR:SIM00001:Connected". */
    static class Recorder extends ThermaLib.ClientCallbacksBase {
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
    private ThermaLib lib;
    private Object handle;

    @Before
    public void setUp() {
        ThermaLib.close();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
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
        List<SimulatedDeviceImpl> all = SimulatedDeviceImpl.getDevices();
        return all.get(all.size() - 1);
    }

    @Test
    public void simulatedProbeIsFoundConnectsAndDeliversReadingsAndBattery() throws Exception {
        start();
        lib.addSimulators(1);
        Device sim = newestSimulator();
        String addr = sim.getDeviceAddress();

        assertTrue(lib.startScanForDevices(5));
        idle();
        assertEquals(1, recorder.count("new:" + addr));
        assertEquals(sim, lib.getDeviceWithAddress(addr));

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, recorder.count("scan:" + ThermaLib.SUCCESS));
        assertEquals(Device.ConnectionState.DISCONNECTED, sim.getConnectionState());

        sim.requestConnection();
        idle();
        assertTrue(recorder.events.contains("state:" + addr + ":Connected"));
        assertTrue(sim.isConnected());
        assertTrue(sim.isReady());
        assertEquals(1, recorder.count("battery:" + addr + ":100"));
        int updates = recorder.count("update:" + addr);
        assertTrue(updates > 0);
        assertEquals(2, sim.getSensors().size());
        assertEquals(20.0f, sim.getSensor(0).getReading(), 0.5f);

        // Readings every second, the battery every ten.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(recorder.count("update:" + addr) >= updates + 10 * 2);
        assertEquals(2, recorder.count("battery:" + addr + ":100"));

        // A device the library no longer knows is dropped by the receiver.
        assertTrue(lib.deleteDevice(sim));
        idle();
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
            lib.startScanForDevices(30);
            fail("a second scan started while one runs");
        } catch (IllegalStateException expected) {
        }
        assertTrue(lib.stopScanForDevices());
        idle();
        assertEquals(1, recorder.count("scan:" + ThermaLib.SUCCESS));

        // The stopped scan's timeout no longer fires, and a second stop reports nothing.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(lib.stopScanForDevices());
        idle();
        assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("scan:")).count());

        // A transport that could not scan still completes, as a failure, and the simulators are
        // still found.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        lib.deregisterCallbacks(handle);
        ThermaLib.close();
        start();
        recorder.events.clear();
        lib.startScanForDevices(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, recorder.count("scan:" + ThermaLib.FAILURE));
        assertEquals(1, recorder.count("new:" + newestSimulator().getDeviceAddress()));
    }

    @Test
    public void bleScanReportsOnlyAdvertisementsWithTheMakersData() {
        start();
        lib.startScanForDevices(30);
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice probe = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");

        // flags, then manufacturer data of company 0x0376, then of company 0x004c
        byte[] probeAd = { 2, 0x01, 0x06, 5, (byte) 0xff, 0x76, 0x03, 1, 2, 0 };
        byte[] otherAd = { 2, 0x01, 0x06, 5, (byte) 0xff, 0x4c, 0x00, 1, 2, 0 };
        callback.onLeScan(probe, -50, probeAd);
        callback.onLeScan(probe, -50, probeAd);
        callback.onLeScan(other, -50, otherAd);
        idle();

        assertEquals(1, recorder.count("new:00:11:22:33:44:55"));
        assertEquals(0, recorder.count("new:00:11:22:33:44:66"));
        assertEquals(1, lib.getDeviceWithAddress("00:11:22:33:44:55").getTransportType());
    }
}
