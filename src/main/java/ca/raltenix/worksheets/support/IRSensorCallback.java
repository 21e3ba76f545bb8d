/*
 * Callback for an IR sensor's connect and disconnect events, keyed by device address, and for each
 * temperature reading with its source.
 */
package ca.raltenix.worksheets.support;

import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;

public interface IRSensorCallback {

    public void onConnect(String address);

    public void onDisconnect(String address);

    public void onReceivedReading(double temperature, ChecklistEntrySourceEnum source);

}
