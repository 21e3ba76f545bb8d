/*
 * Process-wide library instance that owns the device list and an address index. It routes device
 * creation to the adapter for each transport and tells clients about changes through local
 * broadcasts. Its ScanCoordinator builds the adapters, starts a scan on each with a timeout and
 * adds every device an adapter finds. finishScan then asks each adapter to stop. Once every
 * adapter has reported completion, devices that are not connected are marked DISCONNECTED if found
 * or UNAVAILABLE if not, and the result is broadcast.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class ThermaLibImpl extends ThermaLib
{
    /**
     * Singleton set and cleared only inside the synchronized static methods.
     */
    private static ThermaLibImpl            instance = null;

    private Context                         context = null;
    private PowerManager.WakeLock           wakeLock;
    private boolean                         simulationEnabled;
    /**
     * Kept in step with deviceList by addDevice, deleteDevice and reset.
     */
    private final Map<String, Device>       devicesByAddress = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so getDeviceList can be iterated while devices are added, and each
     * iterator works on a snapshot.
     */
    private final List<Device>              deviceList = new CopyOnWriteArrayList<>();
    /**
     * Filled by the ScanCoordinator built in the constructor and emptied by destroyAdapters.
     */
    private final Map<Integer, DeviceAdapter> adaptersByTransport = new HashMap<>();

    private ScanCoordinator                 scanCoordinator;

    // ***********************************************************************
    // Private methods
    // ***********************************************************************

    private ThermaLibImpl(Context ctx, int allowedTransports, boolean simulate)
    {
        context = ctx;
        // A partial wake lock is taken for the life of the instance; destroyInstance releases it.
        acquireWakeLock();
        simulationEnabled = simulate;
        scanCoordinator = new ScanCoordinator(ctx, allowedTransports);

        initialise();
    }

    private void acquireWakeLock()
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU awake while the screen may turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();
    }

    private static synchronized ThermaLib getOrCreateInstance(Context context, boolean simulate)
    {
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context is null");
            }

            // Only the application context is kept, so the instance does not hold on to the
            // caller's context.
            Context appCtx = context.getApplicationContext();
            // Both transports are always allowed, so the coordinator builds both a Bluetooth LE
            // adapter and a simulation adapter.
            int allowedTransportMask = Transport.BLUETOOTH_LE | Transport.SIMULATED;
            instance = new ThermaLibImpl(appCtx, allowedTransportMask, simulate);
        }

        return instance;
    }

    static ThermaLib getInstance(Context ctx)
    {
        // This path always passes false for simulate; once an instance exists, any later call
        // returns it unchanged.
        return getOrCreateInstance(ctx, false);
    }

    static void shutdown()
    {
        destroyInstance();
    }

    /**
     * Stops any scan and clears the device list before the adapters are torn down, and releases
     * the wake lock; afterwards the next getInstance builds a new instance.
     */
    private static synchronized void destroyInstance()
    {
        if (instance != null) {
            instance.stopScanForDevices();
            instance.reset();

            instance.scanCoordinator.destroyAdapters();
            instance.wakeLock.release();
        }

        instance = null;
    }

    private void initialise()
    {
    }

    // ***********************************************************************
    // Exported methods
    // ***********************************************************************

    @Override
    public boolean startScanForDevices(int timeoutSeconds)
    {
        Log.d("TIMING", "Scan started");

        // Throws IllegalStateException if a scan is already running; otherwise always returns
        // true.
        scanCoordinator.startScan(timeoutSeconds);

        return true;
    }

    @Override
    public boolean stopScanForDevices()
    {
        // False when no scan was running or when no adapter reported stopping.
        return (scanCoordinator == null) ? false : scanCoordinator.finishScan();
    }

    protected void broadcastDeviceAdded(Device newDevice)
    {
        Intent bcast = new Intent("uk.co.galnorio.thermalib.dnew")
                .putExtra("uk.co.galnorio.thermalib.daddr", newDevice.getDeviceAddress());
        sendLocalBroadcast(bcast);
    }

    protected void broadcastDeviceRemoved(Device oldDevice)
    {
        Intent bcast = new Intent("uk.co.galnorio.thermalib.ddel")
                .putExtra("uk.co.galnorio.thermalib.daddr", oldDevice.getDeviceAddress())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", oldDevice.getTransportType());
        sendLocalBroadcast(bcast);
    }

    protected void broadcastScanComplete(int status, int deviceCount)
    {
        // dscnok is true only for status 0; any failed adapter completion makes the status 1.
        Intent bcast = new Intent("uk.co.galnorio.thermalib.dscncmplt")
                .putExtra("uk.co.galnorio.thermalib.dscnok", (status == 0))
                .putExtra("uk.co.galnorio.thermalib.dcount", deviceCount)
                .putExtra("uk.co.galnorio.thermalib.dscnerrnum", status);
        sendLocalBroadcast(bcast);
    }

    private void broadcastScanError(String errMsg)
    {
        Intent bcast = new Intent("uk.co.galnorio.thermalib.dscnerr")
                .putExtra("uk.co.galnorio.thermalib.dscnerrmsg", errMsg);
        sendLocalBroadcast(bcast);
    }

    private boolean sendLocalBroadcast(Intent bcast)
    {
        return LocalBroadcastManager.getInstance(getContext()).sendBroadcast(bcast);
    }

    @Override
    public Device createDevice(Context context, String deviceAddress, int transport)
    {
        DeviceAdapter adapter = adaptersByTransport.get(transport);

        if (adapter == null) {
            // An unregistered transport throws; a value of 255 appears as ff in the message.
            throw new IllegalArgumentException(String.format("createDevice(): unrecognised transport type: %02x", transport));
        }

        Device d = adapter.createDevice(context, deviceAddress);

        if (d != null) {
            String msg = String.format("Device created: %s (%s)", d.getDeviceName(), d.getDeviceAddress());
            Log.d("ThermaLib", msg);
            addDevice(d);
        } else {
            // d is null on this branch, so the message shows "<null>".
            String msg = String.format("Device creation failed: %s (%s)", LibUtil.toStringOrNull(d), deviceAddress);
            Log.e("ThermaLib", msg);
        }

        return d;
    }

    @Override
    public boolean deleteDevice(Device device)
    {
        boolean ok = false;

        if (deviceList.contains(device)) {
            // A connected device is disconnected before removal; the removal broadcast carries its
            // address and transport type.
            if (device.isConnected()) {
                device.requestDisconnection();
            }

            deviceList.remove(device);
            devicesByAddress.remove(device.getDeviceAddress());

            broadcastDeviceRemoved(device);
            ok = true;
        }

        return ok;
    }

    @Override
    public List<Device> getDeviceList()
    {
        return deviceList;
    }

    protected Context getContext()
    {
        return context;
    }

    protected void addDevice(Device dev)
    {
        // Membership in the list, not the address, decides duplicates; a new device is indexed by
        // address and announced.
        if (!deviceList.contains(dev)) {
            deviceList.add(dev);
            devicesByAddress.put(dev.getDeviceAddress(), dev);
            broadcastDeviceAdded(dev);
        }
    }

    @Override
    public Device getDeviceWithAddress(String address)
    {
        return devicesByAddress.get(address);
    }

    @Override
    public Object registerCallbacks(ClientCallbacks callbacks, String tag)
    {
        // The receiver is returned as an opaque handle that deregisterCallbacks takes back.
        DeviceReceiver rec = new DeviceReceiver(callbacks, tag);
        BroadcastRegistry.registerReceiver(getContext(), rec);
        return rec;
    }

    @Override
    public void deregisterCallbacks(Object register)
    {
        BroadcastRegistry.unregisterReceiver(getContext(), register);
    }

    @Override
    public void reset()
    {
        // Devices are dropped without being disconnected and without removal broadcasts.
        stopScanForDevices();

        deviceList.clear();
        devicesByAddress.clear();
    }

    @Override
    public void addSimulators(int count)
    {
        for (int i = 0; i < count; ++i) {
            // getOrCreate with a null address always creates, so count new simulators are
            // registered; they join the device list only when a scan reports them.
            SimulatedDeviceImpl.getOrCreate(context, null);
        }
    }

    @Override
    public boolean isTransportEnabledForDevice(Device dev)
    {
        DeviceAdapter a = adaptersByTransport.get(dev.getTransportType());
        // False for a transport with no adapter.
        return (a != null) && a.isTransportEnabled();
    }

    /**
     * Receives adapter callbacks; startAdapterScans resets foundDevices, completedAdapters and
     * scanStatus for each scan, and they are read when the last adapter completes.
     */
    class ScanCoordinator implements DeviceAdapter.AdapterListener
    {
        private List<DeviceAdapter> completedAdapters = new ArrayList<>();
        private List<Device>        foundDevices = new ArrayList<>();
        /**
         * 0 means success; any failed adapter completion sets it to 1.
         */
        private int                 scanStatus = 0;
        public boolean              scanning = false;
        /**
         * Created by startScan for the timeout and dropped by finishScan.
         */
        private Handler             handler;

        ScanCoordinator(Context context, int allowedTransportMask)
        {
            setupAdapters(context, allowedTransportMask);
        }

        private void setupAdapters(Context context, int transports)
        {
            boolean ble = (transports & Transport.BLUETOOTH_LE) != 0;

            if (ble == true) {
                DeviceAdapter adapter = BluetoothTransport.create(context, this, ThermaLibImpl.this.simulationEnabled);
                adaptersByTransport.put(Transport.BLUETOOTH_LE, adapter);
            }

            boolean sim = (transports & Transport.SIMULATED) != 0;

            if (sim == true) {
                DeviceAdapter adapter = new SimulationAdapter(context, "SimulationAdapter", this);
                adaptersByTransport.put(Transport.SIMULATED, adapter);
            }
        }

        void startAdapterScans()
        {
            completedAdapters.clear();
            foundDevices.clear();
            scanStatus = 0;

            for (DeviceAdapter a : adaptersByTransport.values()) {
                a.startScan();
            }
        }

        boolean finishScan()
        {
            int numStopped = 0;
            boolean stopped = false;

            if (scanning) {
                // Cleared first, so a later call returns false and does nothing, for example when
                // the timeout fires after a manual stop.
                scanning = false;

                for (DeviceAdapter a : adaptersByTransport.values()) {
                    boolean res = a.stopScan();
                    if (res) {
                        ++numStopped;
                    }
                }

                if (handler != null) {
                    // Removes the pending timeout so it cannot fire into a later scan.
                    handler.removeCallbacks(timeoutTask);
                    handler = null;
                }
            } else {
                numStopped = 0;
                stopped = false;
            }

            // True when at least one adapter's stopScan returned true; when no scan was running
            // numStopped stays 0, giving false.
            stopped = (numStopped > 0);
            return stopped;
        }

        @Override
        public void onDeviceFound(DeviceAdapter adapter, Device device)
        {
            if (device != null) {
                // Each report is recorded for this scan even if the device is already listed; only
                // new devices are added and broadcast.
                foundDevices.add(device);

                if (!deviceList.contains(device)) {
                    addDevice(device);
                }
            }
        }

        @Override
        public void onScanComplete(DeviceAdapter adapter, int errorNumber, int deviceCount)
        {
            if (errorNumber != SUCCESS) {
                scanStatus = 1;

                String msg = String.format("%s: scan failed: error %d", adapter.getTag(), errorNumber);
                broadcastScanError(msg);
            }

            completedAdapters.add(adapter);

            // Results go out when the completion count reaches the adapter count, so with two
            // adapters the second report triggers them; an adapter that never reports holds them
            // back.
            if (completedAdapters.size() == adaptersByTransport.size()) {
                reportScanResults();
            }
        }

        private void reportScanResults()
        {
            for (Device d : deviceList) {
                boolean found = foundDevices.contains(d);

                Device.ConnectionState connState = d.getConnectionState();
                switch (connState) {
                    // A device in use keeps its state whatever the scan found.
                    case CONNECTED:
                    case CONNECTING:
                        break;

                    default:
                        // A device that was found but not connected should be marked as disconnected,
                        // otherwise it's safe to mark it as unavailable
                        if (d instanceof DeviceBase) {
                            DeviceBase dbase = (DeviceBase)d;
                            dbase.setConnectionState(found ? Device.ConnectionState.DISCONNECTED : Device.ConnectionState.UNAVAILABLE);
                        }
                        break;
                }
            }

            // The count is the reports collected this scan, including repeat reports of one
            // device, not the size of the device list.
            broadcastScanComplete(scanStatus, foundDevices.size());
        }

        private final Runnable timeoutTask = new Runnable() {
            public void run() {
                finishScan();
            }
        };

        void startScan(int timeoutSeconds)
        {
            if (scanning) {
                throw new IllegalStateException("startScanForDevices() called when scan already in progress");
            }

            // new Handler() binds to the calling thread's Looper, so startScan must be called on a
            // thread that has one; 10 seconds posts the timeout 10 000 ms ahead.
            handler = new Handler();
            handler.postDelayed(timeoutTask, timeoutSeconds * 1000);
            scanning = true;
            foundDevices.clear();

            startAdapterScans();
        }

        void destroyAdapters()
        {
            for (DeviceAdapter a : adaptersByTransport.values()) {
                a.clearState();
            }

            // After this, createDevice throws for every transport and scans start no adapters.
            adaptersByTransport.clear();
        }
    }
}
