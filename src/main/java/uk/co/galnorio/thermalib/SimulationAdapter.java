/*
 * Serves the simulated transport by reporting devices from the static registry in
 * SimulatedDeviceImpl instead of scanning a radio.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.util.Log;

class SimulationAdapter extends DeviceAdapter
{
    private boolean     started = false;

    SimulationAdapter(Context context, String tag, AdapterListener listener)
    {
        super(context, tag, listener);
    }

    @Override
    void startScan()
    {
        started = true;

        // Each available device is reported at once, but completion comes only from stopScan.
        for (SimulatedDevice d : SimulatedDeviceImpl.getDevices()) {
            Log.d("SimulationAdapter", String.format("Device <%s> is %savailable", d.getSerialNumber(), d.isAvailable() ? "" : "not "));
            if (d.isAvailable()) {
                getListener().onDeviceFound(this, d);
            }
        }
    }

    @Override
    void clearState()
    {

    }

    @Override
    boolean stopScan()
    {
        boolean ok;
        int deviceCount;
        if (started) {
            started = false;
            ok = true;
            // The count covers every registered simulator, including unavailable ones that
            // startScan skipped.
            deviceCount = SimulatedDeviceImpl.getDevices().size();
            getListener().onScanComplete(this, ThermaLib.SUCCESS, deviceCount);
        } else {
            // FAILURE reports that no scan was running
            ok = false;
            deviceCount = SimulatedDeviceImpl.getDevices().size();
            // Completion is reported even here, marked FAILURE, so the listener still hears from
            // this adapter.
            getListener().onScanComplete(this, ThermaLib.FAILURE, deviceCount);
        }

        return ok;
    }

    @Override
    Device createDevice(Context context, String deviceAddress)
    {
        return SimulatedDeviceImpl.getOrCreate(context, deviceAddress);
    }

    @Override
    boolean isTransportEnabled()
    {
        return true;
    }
}
