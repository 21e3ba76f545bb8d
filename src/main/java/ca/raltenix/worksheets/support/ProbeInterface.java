package ca.raltenix.worksheets.support;

import android.content.Context;

import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.BatteryState;
import ca.raltenix.worksheets.dto.FormItemSummary;

/**
 * Interface for all probe types.
 *
 */
public interface ProbeInterface {

    /**
     * Start the probe-relevant service.
     * @param activity The activity that represents the application.
     * @param screenOn Whether to keep the screen on or not.
     */
    void startService(MainActivity activity, boolean screenOn);

    /**
     * Stop the probe-relevant service.
     */
    void stopService();

    /**
     * Return the current probe state.
     * @return The BatteryState.
     */
    BatteryState getBatteryState();

    /**
     * Return the resource id of the markup to show the probe instructions.
     * @return The instructions markup resource id.
     */
    int getInstructionsResourceId();

    /**
     * Whether there is a probe or not.
     * @return True if it has a probe, false otherwise.
     */
    boolean haveProbe();

    /**
     * Whether the probe is connected at the moment.
     * @return True if it is connected, false otherwise.
     */
    boolean isConnected();

    /**
     * Resets/clears the readings.
     */
    void resetReadings();

    /**
     * Start capturing readings.
     * @param formItemSummary The current form item being read.
     * @param context The current context.
     */
    void captureReadings(FormItemSummary formItemSummary, Context context);

    /**
     * Handle the current form item fragment.
     * @param currFormItemFragment The current form item fragment being handled.
     */
    void setCurrentFormItemFragment(FormItemDetailListFragment currFormItemFragment);

    /**
     * Set if the temperature is being skipped or not.
     * @param skipping Whether skipping or not.
     */
    void setSkippingTemperature(boolean skipping);

    /**
     * Get whether the temperature is being skipped or not.
     * @return Whether skipping or not.
     */
    boolean isSkippingTemperature();

    /**
     * Callback that is called when the probe button is pressed.
     */
    void onProbeButtonPressed();

    /**
     * Passes a manually entered temperature as text, to be handled as if the probe had read it.
     */
    void onManualTempReading(String reading);
}
