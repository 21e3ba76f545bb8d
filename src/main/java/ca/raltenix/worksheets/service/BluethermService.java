package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.BluethermReading;

/**
 * Callbacks raised by the probe connection back into the app.
 */
public interface BluethermService {

    /**
     * Called when the probe has shut down
     */
    public void onProbeShutdown();

    /**
     * Called when a connection attempt has finished
     */
    public void finishedConnect(boolean success);

    /**
     * Called when the probe button has been pressed
     */
    public void onProbeButtonPressed();

    /**
     * Called when a reading has been received
     */
    void onReceivedReading(BluethermReading reading);

}
