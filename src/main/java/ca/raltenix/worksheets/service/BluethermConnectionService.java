package ca.raltenix.worksheets.service;

import android.bluetooth.BluetoothSocket;

import ca.raltenix.worksheets.activity.MainActivity;

/**
 * Controls the serial link to a BlueTherm probe, from connecting to reading.
 */
public interface BluethermConnectionService {

    /**
     * Connect to the BlueTherm probe
     */
    public void connect(MainActivity activity);

    /**
     * Disconnect from the probe
     */
    public void disconnect();

    /**
     * onConnect callback.
     */
    public void onConnect(BluetoothSocket socket);

    /**
     * Request a temperature reading from the probe
     */
    void requestTemperature();

    /**
     * Send a packet to the probe
     */
    void sendPacket(byte[] packet);

    /**
     * Switch to fast reading
     */
    public void fastRead();

    /**
     * Switch to slow reading
     */
    public void slowRead();

}
