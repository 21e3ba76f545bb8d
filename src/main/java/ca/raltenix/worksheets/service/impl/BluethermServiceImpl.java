/*
 * Keeps one shared probe session for the app. startService stores the activity and starts a
 * Bluetooth connection once, and the connection service reports back through finishedConnect,
 * onReceivedReading and onProbeShutdown. Dialogs let the user wait, retry, reconfigure or carry on
 * without the probe. Measuring an item turns on measuredItemReading: captureReadings sets it and
 * switches the feed to fast reads, readings are fed into it until it is stable, runs out of
 * captures or gets a manual value, and resetReadings clears it and slows the feed. Nearly every
 * method dereferences activity, so startService must run before any of them.
 */
package ca.raltenix.worksheets.service.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.activity.SettingsActivity;
import ca.raltenix.worksheets.dto.BatteryState;
import ca.raltenix.worksheets.dto.BluethermReading;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.ProbeModeEnum;
import ca.raltenix.worksheets.service.BluethermConnectionService;
import ca.raltenix.worksheets.service.BluethermService;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;

public enum BluethermServiceImpl implements BluethermService, ProbeInterface {
    INSTANCE;

    private final static String LOG = "BluethermService";

    /**
     * Both collaborators are singletons fetched once: recorded values go out through
     * itemManagerService and probe commands through bluethermConnectionService.
     */
    private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;
    private BluethermConnectionService bluethermConnectionService = BluethermConnectionServiceImpl.INSTANCE;
    /**
     * The "connecting" dialog while it is on screen, else null. Its nullness stops a second one
     * being built and decides whether a failed connection shows an error dialog.
     */
    private AlertDialog connectionDialog = null;
    /**
     * Set by startService and cleared by stopService, so repeated startService calls connect only
     * once per start/stop cycle.
     */
    private boolean started = false;
    private MainActivity activity = null;
    /**
     * The one item being measured, or null when idle. captureReadings refuses a second item while
     * this is set, and within this class only resetReadings and the too-many-captures branch clear
     * it.
     */
    private RecordedItemValue measuredItemReading = null;
    /**
     * Mirrors the last finishedConnect result. disconnectThermostat sets it false before asking
     * the service to disconnect.
     */
    private boolean connected = false;
    /**
     * While true, onProbeButtonPressed does nothing, so the probe button cannot start capture for
     * a skipped temperature.
     */
    private boolean skippingTemperature = false;
    /**
     * Assigned here but never read or changed.
     */
    private int repeatedSyncCount = 0;
    /**
     * Last battery value sent by the probe. It starts at 0, so getBatteryState reports "0%" with
     * the red icon until the first reading arrives.
     */
    private int batteryPercent;
    /**
     * Fragment that receives live readings and deltas. It may be null, and each use checks for
     * that.
     */
    private FormItemDetailListFragment currentFragment;

    /**
     * Connects only when the probe is enabled in preferences and the stored serial number differs
     * from the built-in default. With the default serial it shows the setup dialog instead, so an
     * unconfigured app never starts a connection. connect is called before the waiting dialog is
     * shown, and the result arrives later through finishedConnect.
     */
    private void connectThermostat() {
        Log.v(LOG, "Called connect thermostat");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String defaultSerialNumber = activity.getString(R.string.pref_default_serial_number);

        if (haveProbe()) {
            String serialNumber = prefs.getString("kbfsm_probe_serial", defaultSerialNumber);
            if (defaultSerialNumber.equals(serialNumber)) {
                displaySetupDialog("This app needs to be configured prior to use.");
            } else {
                bluethermConnectionService.connect(activity);
                displayConnectionDialog();
            }
        }
    }

    private void disconnectThermostat() {
        // connected is cleared first so isConnected reports false at once, without waiting for any
        // callback.
        connected = false;
        bluethermConnectionService.disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean haveProbe() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Defaults to true, so a fresh install assumes a probe until the user picks "Continue
        // Without Probe" in the setup dialog.
        return prefs.getBoolean("kbfsm_probe_available", true);
    }

    /**
     * Callback for a connection attempt. On success it only closes the waiting dialog. On failure
     * the error dialog appears only if the waiting dialog was still open: after the user tapped
     * "Run Without Probe", connectionDialog is null and the failure passes silently. Either way
     * the activity is asked to rebuild its options menu after connected changes.
     */
    @Override
    public void finishedConnect(boolean success) {
        connected = success;
        if (success) {
            Log.v(LOG, "SUCCESSFUL CONNECTION");
            if (connectionDialog != null) {
                connectionDialog.dismiss();
                connectionDialog = null;
            }
        } else {
            Log.e(LOG, "FAILED CONNECTION");
            if (connectionDialog != null) {
                connectionDialog.dismiss();
                connectionDialog = null;
                displayConnectionErrorDialog();
            }
        }
        activity.invalidateOptionsMenu();
    }

    /**
     * Starts measuring one item. A null item is ignored, and a call while another item is in
     * progress only logs an error, leaving the first measurement untouched. The probe mode from
     * preferences supplies the settings for the new RecordedItemValue. Being synchronized, this
     * never runs at the same time as onReceivedReading or resetReadings.
     */
    @Override
    public synchronized void captureReadings(FormItemSummary formItem, Context context) {
        if (formItem != null) {
            if (this.measuredItemReading != null) {
                Log.e(LOG, "Can only capture readings for one item at a time.  Currently measuring " + this.measuredItemReading.getFormItemId());
            } else {
                ProbeModeEnum probeMode = getProbeMode();
                Log.i(LOG, "Would start probe capture with " + probeMode);

                this.measuredItemReading = new RecordedItemValue(formItem, probeMode.getProbeSettings());
                // switch the probe to a fast feed; each reading is then processed by onReceivedReading
                this.bluethermConnectionService.fastRead();
            }
        }
    }

    /**
     * Get the probe mode selected by the user
     *
     * @return the probe mode stored in the preferences
     */
    private ProbeModeEnum getProbeMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The mode is stored as a string id with default "1". parseInt throws
        // NumberFormatException if the stored value is not a whole number.
        String value = prefs.getString("kbfsm_probe_mode", "1");
        Integer probeModeId = Integer.parseInt(value);
        return ProbeModeEnum.getById(probeModeId);
    }

    /**
     * Drop the item being measured and slow the probe feed back down
     */
    @Override
    public synchronized void resetReadings() {
        this.measuredItemReading = null;
        this.bluethermConnectionService.slowRead();
    }

    /**
     * Handles every reading from the probe, whether or not an item is being measured: the battery
     * level and the live temperature are always refreshed. For an item being measured, the checks
     * run in a fixed order: stability, then the capture limit, then taking the new sample. A
     * stable item is therefore recorded without one more sample, and in the over-limit branch the
     * new reading is not captured.
     */
    @Override
    public synchronized void onReceivedReading(BluethermReading bluethermReading) {
        batteryPercent = bluethermReading.getBatteryPercent();
        activity.invalidateOptionsMenu();

        // pass the live reading on to the current fragment
        if (currentFragment != null) {
            currentFragment.updateReading(bluethermReading.getTempReading());
        }

        if (this.measuredItemReading != null) {

            // the reading is stable, so record it
            if (this.measuredItemReading.isReadingStable()) {
                // measuredItemReading is not cleared here; it stays set until resetReadings runs.
                this.bluethermConnectionService.slowRead();
                this.itemManagerService.recordReading(this.measuredItemReading);

            } else if (this.measuredItemReading.hasExceededMaxCaptures()) {
                // Gives up on the item. The reading is dropped first, then the fragment is told
                // the item finished without a value and hides its detail view. The feed returns to
                // slow reads, and the user is asked to try again.
                this.measuredItemReading = null;

                if (currentFragment != null) {
                    currentFragment.finishItem(null, false);
                    currentFragment.hideDetailView();
                }
                this.bluethermConnectionService.slowRead();

                displayUnstableReadingsDialog();

            } else if (this.measuredItemReading.isAllowProbe()) {
                // The value is stored as the decimal string of the reading, so a reading of 4
                // becomes "4.0". It is then captured as a PROBE sample, and its getLastDelta is
                // passed to the fragment.
                this.measuredItemReading.setValue(Double.valueOf(bluethermReading.getTempReading()).toString());
                this.measuredItemReading.captureTemperatureValue(bluethermReading.getTempReading(), ChecklistEntrySourceEnum.PROBE);
                if (currentFragment != null) {
                    currentFragment.updateDelta(measuredItemReading.getLastDelta());
                }
            }
        }
    }

    @Override
    public synchronized void onManualTempReading(String value) {
        if (this.measuredItemReading != null) {
            this.measuredItemReading.setValue(value);
            this.measuredItemReading.setSource(ChecklistEntrySourceEnum.MANUAL_ENTRY);
            this.itemManagerService.recordReading(this.measuredItemReading);
        }
    }

    /**
     * Shows an uncancellable spinner titled with the configured serial number while the connection
     * runs. "Run Without Probe" only closes the dialog: the connection attempt continues, and
     * because connectionDialog is now null, a later failure shows no error. "Reconfigure" stops
     * the activity and opens SettingsActivity.
     */
    private synchronized void displayConnectionDialog() {
        // The null check keeps a second spinner from stacking on top of one already shown.
        if (connectionDialog == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            String defaultSerialNumber = activity.getString(R.string.pref_default_serial_number);
            String serialNumber = prefs.getString("kbfsm_probe_serial", defaultSerialNumber);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
            ProgressBar pb = new ProgressBar(activity);
            pb.setIndeterminate(true);

            builder.setView(pb)
                    .setCancelable(false)
                    .setNegativeButton("Run Without Probe", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            connectionDialog = null;
                        }
                    })
                    .setPositiveButton("Reconfigure", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.stop(true);
                            connectionDialog = null;

                            Intent myIntent = new Intent(activity, SettingsActivity.class);
                            activity.startActivityForResult(myIntent, 0);
                        }
                    });
            connectionDialog = builder.create();

            View myView = connectionDialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
            // doing it like this to ensure the title is the same font as other titles, default is sans serif
            TextViewGothic text = (TextViewGothic) myView.findViewById(R.id.dialogTitle);
            text.setText("Connecting to Probe (" + serialNumber + ")");

            connectionDialog.setCustomTitle(myView);

            // The dialog is shown before the divider lookup because findViewById finds nothing
            // until the dialog window has been built. A platform theme without a titleDivider
            // leaves it as it is.
            connectionDialog.show();

            // fetch the divider ID
            int dividerId = connectionDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            // get the divider
            View divider = connectionDialog.findViewById(dividerId);
            // change the divider color
            if (divider != null) {
                divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
            }

            connectionDialog.show();
        }
    }

    /**
     * Offers three ways out of a failed connection. "Retry" clears connectionDialog and runs
     * connectThermostat again, which reads the preferences afresh and so may show the setup dialog
     * instead of connecting. "Run Without Probe" only closes the dialog. "Reconfigure" stops the
     * activity before opening SettingsActivity.
     */
    private synchronized void displayConnectionErrorDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String defaultSerialNumber = activity.getString(R.string.pref_default_serial_number);
        String serialNumber = prefs.getString("kbfsm_probe_serial", defaultSerialNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
        TextViewSteelfish message = new TextViewSteelfish(activity);
        message.setText("Unable to connect to Bluetooth probe.\n\nYou may continue in manual entry mode without the " +
                "probe, or attempt to reconfigure.");
        message.setTextColor(Color.RED);
        message.setPadding(10, 10, 10, 10);
        message.setTextSize(20);

        builder.setView(message)
                .setCancelable(false)
                .setNegativeButton("Run Without Probe", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        connectionDialog = null;
                        connectThermostat();
                    }
                })
                .setPositiveButton("Reconfigure", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.stop(true);

                        Intent myIntent = new Intent(activity, SettingsActivity.class);
                        activity.startActivityForResult(myIntent, 0);
                    }
                });

        AlertDialog connectionErrorDialog = builder.create();
        View myView = connectionErrorDialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
        // doing it like this to ensure the title is the same font as other titles, default is sans serif
        TextViewGothic text = (TextViewGothic) myView.findViewById(R.id.dialogTitle);
        text.setText("Error Connecting to Probe (" + serialNumber + ")");

        connectionErrorDialog.setCustomTitle(myView);

        connectionErrorDialog.show();

        // fetch the divider ID
        int dividerId = connectionErrorDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // get the divider
        View divider = connectionErrorDialog.findViewById(dividerId);
        // change the divider color
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }

        connectionErrorDialog.show();
    }

    /**
     * Used both when no probe is configured and when a probe shuts down, with the given message as
     * the body. "Continue Without Probe" stores kbfsm_probe_available as false, so from then on
     * haveProbe returns false and connectThermostat and onProbeShutdown skip the probe. commit
     * writes that value before the dialog closes. Any waiting connection dialog is closed last, so
     * the setup dialog takes its place.
     */
    private void displaySetupDialog(String message) {
        Log.w(LOG, "Configuration required " + message);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
        TextViewSteelfish messageText = new TextViewSteelfish(activity);
        messageText.setText(message);
        messageText.setTextColor(activity.getResources().getColor(R.color.darkText));
        messageText.setPadding(10, 10, 10, 10);
        messageText.setTextSize(20);

        builder.setView(messageText)
                .setCancelable(false)
                .setNegativeButton("Continue Without Probe", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("kbfsm_probe_available", false);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Configure", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.stop(true);
                        dialog.dismiss();

                        Intent myIntent = new Intent(activity, SettingsActivity.class);
                        activity.startActivityForResult(myIntent, 0);
                    }
                });

        AlertDialog setupDialog = builder.create();
        View myView = setupDialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
        // doing it like this to ensure the title is the same font as other titles, default is sans serif
        TextViewGothic text = (TextViewGothic) myView.findViewById(R.id.dialogTitle);
        text.setText("Configuration Required");

        setupDialog.setCustomTitle(myView);

        setupDialog.show();

        // fetch the divider ID
        int dividerId = setupDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // get the divider
        View divider = setupDialog.findViewById(dividerId);
        // change the divider color
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }

        setupDialog.show();
        if (connectionDialog != null) {
            connectionDialog.dismiss();
            connectionDialog = null;
        }
    }


    /**
     * Within this class it is shown only after a measurement passes its capture limit without
     * settling. By then the item has already been dropped, so the dialog only informs the user.
     */
    private void displayUnstableReadingsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
        TextViewSteelfish messageText = new TextViewSteelfish(activity);
        messageText.setText("Unable to record a stable temperature reading.  Please try again.");
        messageText.setTextColor(activity.getResources().getColor(R.color.darkText));
        messageText.setPadding(10, 10, 10, 10);
        messageText.setTextSize(20);

        builder.setView(messageText)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog unstableTempDialog = builder.create();
        View myView = unstableTempDialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);

        TextViewGothic text = (TextViewGothic) myView.findViewById(R.id.dialogTitle);
        text.setText("Error Reading Temperature");

        unstableTempDialog.setCustomTitle(myView);

        unstableTempDialog.show();

        // fetch the divider ID
        int dividerId = unstableTempDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // get the divider
        View divider = unstableTempDialog.findViewById(dividerId);
        // change the divider color
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }

        unstableTempDialog.show();
    }

    /**
     * The activity and the item manager are rebound on every call, so a recreated activity
     * replaces the old one. The connection starts only on the first call after construction or
     * stopService, and only when not already connected.
     */
    @Override
    public synchronized void startService(MainActivity activity, boolean silent) {

        this.activity = activity;

        itemManagerService.initWithActivity(activity);

        if (!started) {
            this.started = true;

            if (!connected) {
                connectThermostat();
            }
        }
    }

    /**
     * Does nothing unless started. Clearing started lets the next startService connect again.
     */
    @Override
    public synchronized void stopService() {
        if (started) {
            started = false;
            disconnectThermostat();
        }
    }

    @Override
    public void setCurrentFormItemFragment(FormItemDetailListFragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Switches the current item into capture mode only when a fragment is shown, an item is being
     * measured, that item allows the probe, and the temperature is not being skipped; otherwise
     * the press is ignored. Views are looked up on the whole window, and each null check skips a
     * view that is absent from the current layout. The delta and reading are shown, and the
     * instructions, previous temperatures, skip control and ready marker are hidden.
     */
    @Override
    public void onProbeButtonPressed() {
        if (currentFragment != null && measuredItemReading != null && measuredItemReading.isAllowProbe() && !skippingTemperature) {
            measuredItemReading.enableCaptureMode();

            View delta = activity.getWindow().getDecorView().findViewById(R.id.drawDelta);
            View instructions = activity.getWindow().getDecorView().findViewById(R.id.probeInstructionsText);
            View previousTemps = activity.getWindow().getDecorView().findViewById(R.id.previousTemps);
            View skipTemperature = activity.getWindow().getDecorView().findViewById(R.id.skipTemperature);
            View tempReady = activity.getWindow().getDecorView().findViewById(R.id.hiddenTempReady);
            View tempReading = activity.getWindow().getDecorView().findViewById(R.id.hiddenTempReading);

            if (delta != null)
                delta.setVisibility(View.VISIBLE);

            if (instructions != null)
                instructions.setVisibility(View.GONE);

            if (previousTemps != null)
                previousTemps.setVisibility(View.GONE);

            if (skipTemperature != null)
                skipTemperature.setVisibility(View.GONE);

            if (tempReady != null)
                tempReady.setVisibility(View.GONE);

            if (tempReading != null)
                tempReading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the other dialogs here, this one can be dismissed with the back button, since
     * setCancelable is true.
     */
    private void displaySyncErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
        TextViewSteelfish message = new TextViewSteelfish(activity);
        StringBuilder messageString = new StringBuilder();
        messageString.append("Unable to sync user data.\n\nPlease check the following:\n\n");
        messageString.append(" - verify that your Internet connection is working\n");
        messageString.append(" - verify that this user is setup correctly on the portal\n");
        messageString.append("\n\n If you are still having issues, contact support for more information.");
        message.setText(messageString.toString());
        message.setTextColor(activity.getResources().getColor(R.color.darkText));
        message.setPadding(10, 10, 10, 10);
        message.setTextSize(20);

        builder.setView(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog connectionErrorDialog = builder.create();
        View myView = connectionErrorDialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);

        TextViewGothic text = (TextViewGothic) myView.findViewById(R.id.dialogTitle);
        text.setText("User Sync Error");

        connectionErrorDialog.setCustomTitle(myView);

        connectionErrorDialog.show();

        // fetch the divider ID
        int dividerId = connectionErrorDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // get the divider
        View divider = connectionErrorDialog.findViewById(dividerId);
        // change the divider color
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }

        connectionErrorDialog.show();
    }

    /**
     * finishedConnect(false) marks the probe disconnected and refreshes the menu. It also shows
     * the connection error, but only if a waiting dialog was still open. The setup dialog follows
     * only while the activity is neither finishing nor destroyed, so no dialog is attached to a
     * window that is going away. It also needs a probe to still be enabled in preferences.
     */
    @Override
    public void onProbeShutdown() {
        finishedConnect(false);

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            String defaultSerialNumber = activity.getString(R.string.pref_default_serial_number);

            if (haveProbe()) {
                String serialNumber = prefs.getString("kbfsm_probe_serial", defaultSerialNumber);

                displaySetupDialog("The temperature probe with serial number " + serialNumber + " has shutdown.\n\n" +
                        "You may continue without a probe, or reconfigure the app to use a different probe.");
            }
        }
    }

    /**
     * Values of 1000 or more mean charging; others are clamped to 0–100 for the label. The icon
     * uses the raw value: above 50 is green, 21–50 is yellow, and anything else is red. So 1000
     * gives "charging" with green, 150 gives "100%" green, 50 gives "50%" yellow, 20 gives "20%"
     * red, and -5 gives "0%" red.
     */
    @Override
    public BatteryState getBatteryState() {
        String batteryLife;
        int resId;
        if (batteryPercent >= 1000) {
            batteryLife = "charging";
        } else if (batteryPercent > 100) {
            batteryLife = "100%";
        } else if (batteryPercent < 0) {
            batteryLife = "0%";
        } else {
            batteryLife = batteryPercent + "%";
        }
        if (batteryPercent > 50) {
            resId = R.drawable.probe_green;
        } else if (batteryPercent > 20) {
            resId = R.drawable.probe_yellow;
        } else {
            resId = R.drawable.probe_red;
        }
        return new BatteryState(batteryLife, resId);
    }

    @Override
    public boolean isSkippingTemperature() {
        return skippingTemperature;
    }

    @Override
    public void setSkippingTemperature(boolean skip) {
        skippingTemperature = skip;
    }

    @Override
    public int getInstructionsResourceId() {
        return R.string.probeInstructionsBluetherm;
    }
}
