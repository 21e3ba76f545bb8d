/*
 * A single enum instance runs a Bluetooth LE temperature probe through ThermaLib. startService
 * registers one callback object, may show a device picker, and starts a scan; the callbacks then
 * fill the picker, reconnect to the stored last address when no picker is open, and track the
 * connected device and its battery level. Each device update goes through onReceivedReading, which
 * pushes the reading to the current fragment. While a capture started by captureReadings is
 * active, each reading is fed to its RecordedItemValue until it is stable (then passed to
 * recordReading) or its capture limit is exceeded (then abandoned with an error dialog).
 * Callbacks, dialog listeners and service calls share state through fields, and startService must
 * run first because most methods use activity.
 */
package ca.raltenix.worksheets.service.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.BatteryState;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.ProbeModeEnum;
import ca.raltenix.worksheets.service.BluethermBLEService;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

public enum BluethermBLEServiceImpl implements BluethermBLEService, ProbeInterface {
    INSTANCE;

    private static final String LOG = "BluethermBLEService";

    /**
     * Key for the last connected device's address, kept in the private preferences file named
     * after MainActivity rather than in the default preferences.
     */
    private static final String LAST_DEVICE_ADDRESS = "LAST_DEVICE_ADDRESS_BLUETHERM_BLE";

    /**
     * Set by startService and used for dialogs, preferences and menu refreshes, so most methods
     * need startService to have run first.
     */
    private MainActivity activity = null;

    /**
     * Timeout passed to startScanForDevices, both for the first scan and for each restart while
     * the picker is open.
     */
    private static final int SCAN_TIMEOUT = 30;

    private ThermaLib thermaLib;

    /**
     * Handle from registerCallbacks, kept so the next startService deregisters the previous
     * registration before registering again.
     */
    private Object thermaLibCallbackHandle;

    /**
     * True only while the device picker is open; onScanComplete restarts the scan only then, and
     * both picker buttons clear it.
     */
    private boolean shouldRestartScan;

    /**
     * Fragment that receives live readings and deltas; it may be null, and every use checks for
     * that.
     */
    private FormItemDetailListFragment currentFragment = null;

    /**
     * The capture in progress; while non-null, captureReadings refuses a new item, and it is
     * cleared by resetReadings or when the capture limit is exceeded.
     */
    private RecordedItemValue measuredItemReading = null;

    private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;

    /**
     * When true, the probe button does not switch the capture into capture mode.
     */
    private boolean skippingTemperature = false;

    /**
     * Set on a CONNECTED event or when an already connected device is chosen, and cleared on
     * DISCONNECTED; button notifications from any other device are ignored.
     */
    private Device connectedDevice = null;

    /**
     * Non-null only while the picker is open, which decides whether onNewDevice lists a found
     * device or tries the automatic reconnect.
     */
    private RadioGroup deviceListGroup = null;

    /**
     * Spinner in the picker, hidden once at least one device is listed.
     */
    private View progressBar = null;

    /**
     * Raw battery level as reported by the device; getBatteryState treats 1000 or more as
     * charging.
     */
    private int batteryPercent;

    private ThermaLib.ClientCallbacks thermaLibCallbacks = new ThermaLib.ClientCallbacksBase() {
        @Override
        public void onScanComplete(int errorCode, int numDevices) {
            // Scans end after the timeout, so while the picker is open a new scan is started to
            // keep filling the list; an IllegalStateException from a scan that is already running
            // is logged and ignored.
            if(shouldRestartScan) {
                try {
                    thermaLib.startScanForDevices(SCAN_TIMEOUT);
                } catch (IllegalStateException e) {
                    Log.w(LOG, "Trying to restart scan, but it's already scanning");
                }
            }
        }
        @Override
        public void onNewDevice(Device device, long timestamp) {
            Log.i(LOG,"Thermalib found new device. Device = " + device.getDeviceName());
            if(deviceListGroup != null) {
                // Devices are matched by address, so a device reported twice gets only one radio
                // button.
                if(!listContainsDevice(device)) {
                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setTag(device.getDeviceAddress());
                    radioButton.setText(device.getDeviceName());

                    deviceListGroup.addView(radioButton);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            } else if(device.getDeviceAddress().equals(getLastDeviceAddress())) {
                Log.i(LOG,"Found last device we connected to, reconnecting automatically");
                try {
                    if (!device.isConnected()) {
                        device.requestConnection();
                    } else {
                        connectedDevice = device;
                    }
                } catch (Exception e) {
                    Log.e(LOG, "Exception, really?", e);
                }
            }
        }
        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestamp) {
            Log.i(LOG,"Thermalib device connection state change. Device = " + device.getDeviceName() + " state = " + newState);
            // On connect the address is saved so the next session can reconnect automatically, and
            // the menu is invalidated so the battery indicator redraws.
            if(newState == Device.ConnectionState.CONNECTED) {
                connectedDevice = device;
                //Save them for next time.
                storeLastDeviceAddress(device.getDeviceAddress());

                batteryPercent = device.getBatteryLevel();
                activity.invalidateOptionsMenu();
            } else if(newState == Device.ConnectionState.DISCONNECTED) {
                connectedDevice = null;
                thermaLib.deleteDevice(device);
                //invalidate options menu so battery indicator gets cleared
                activity.invalidateOptionsMenu();
            }
        }
        @Override
        public void onDeviceUpdated(Device device, long timestamp) {
            final double reading = device.getSensor(0).getReading();
            batteryPercent = device.getBatteryLevel();
            // The battery level is also refreshed inside onReceivedReading, which does the rest of
            // the work for each update.
            onReceivedReading(device);
        }
        @Override
        public void onDeviceNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) {
            // Only notifications from the connected device are acted on, and of those only the
            // button press.
            if(device == connectedDevice) {
                switch(notificationType) {
                    case Device.NotificationType.BUTTON_PRESSED: Log.i(LOG,"Pressed probe button");
                               onProbeButtonPressed();
                               break;
                }
            }
        }
    };

    @Override
    public synchronized void startService(MainActivity activity, boolean silent) {
        Log.i(LOG, "Called connect BluethermBLE silent = " + silent);

        this.activity = activity;

        // Deregistering before registering means repeated startService calls leave one
        // registration of the callbacks.
        thermaLib = ThermaLib.instance(activity);
        thermaLib.deregisterCallbacks(thermaLibCallbackHandle);
        thermaLibCallbackHandle = thermaLib.registerCallbacks(thermaLibCallbacks,"BluethermBLEService");

        itemManagerService.initWithActivity(activity);

        // haveProbe turns false once the picker is cancelled, and then neither the picker nor the
        // scan runs; the picker appears only for a non-silent call with no connected device.
        if (haveProbe()) {
            if(!silent) {
                if(!isConnected()) {
                    showDevicePicker();
                }
            }

            // Any scan in progress is stopped first, because starting a scan while one is running
            // throws IllegalStateException (see onScanComplete).
            thermaLib.stopScanForDevices();
            thermaLib.startScanForDevices(SCAN_TIMEOUT);
        }
    }

    @Override
    public void stopService() {

    }

    /**
     * Builds a non-cancellable picker, lists the devices ThermaLib already knows, and publishes
     * the RadioGroup in deviceListGroup so that onNewDevice adds later finds to the same list.
     */
    private void showDevicePicker() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.CustomDialogTheme));

        View dialoglayout = View.inflate(activity, R.layout.device_choice_dialog, null);

        progressBar = dialoglayout.findViewById(R.id.progressBar);

        deviceListGroup = (RadioGroup) dialoglayout.findViewById(R.id.deviceChoice);
        // Final copy for the listeners, which keep using the group after the field is cleared.
        final RadioGroup deviceChoiceGroup = deviceListGroup;

        List<Device> thermLibDevices = thermaLib.getDeviceList();
        for(Device d : thermLibDevices) {
            Log.i(LOG,"Adding thermalib device " + d.getDeviceName());
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setTag(d.getDeviceAddress());
            radioButton.setText(d.getDeviceName());

            deviceChoiceGroup.addView(radioButton);
        }
        // With no known devices, the spinner stays visible until onNewDevice adds the first
        // button.
        if(thermLibDevices.size() > 0) {
            progressBar.setVisibility(View.GONE);
        }

        TextView title = (TextView)dialoglayout.findViewById(R.id.title);
        title.setText(R.string.bluethermBLEPickerTitle);

        AlertDialog deviceDialog = dialogBuilder.setView(dialoglayout).setCancelable(false).setPositiveButton(
                "Select Probe",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each button's tag holds the device address, which is used to look the
                        // device up again in ThermaLib.
                        shouldRestartScan = false;

                        int selectedId = deviceChoiceGroup.getCheckedRadioButtonId();
                        RadioButton selectedButton = (RadioButton)deviceChoiceGroup.findViewById(selectedId);

                        // The positive button is enabled only after a radio is checked, but a
                        // failed view lookup still yields null and is skipped.
                        if(selectedButton != null) {
                            Log.v(LOG,"Selected = " + selectedButton.getText());
                            String address = (String) selectedButton.getTag();
                            thermaLib.stopScanForDevices();
                            Device device = thermaLib.getDeviceWithAddress(address);
                            if ( device != null ) {
                                try {
                                    if (!device.isConnected()) {
                                        device.requestConnection();
                                    } else {
                                        connectedDevice = device;
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG, "Exception, really?", e);
                                }
                            } else {
                                Log.w(LOG, "No device found with address " + address);
                            }
                        }
                        // Clearing the field sends later onNewDevice calls to the automatic
                        // reconnect branch.
                        deviceListGroup = null;
                        dialog.dismiss();
                    }
                }).setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shouldRestartScan = false;
                        thermaLib.stopScanForDevices();

                        deviceListGroup = null;

                        // Cancelling stores "probe not available", so haveProbe returns false and
                        // later startService calls neither show the picker nor scan.
                        SharedPreferences sharedPref =
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(
                                "kbfsm_probe_available",
                                false);
                        editor.commit();
                        dialog.dismiss();
                    }
                }).create();

        // Set before the dialog shows, so scan completions that arrive while it is open restart
        // the scan.
        shouldRestartScan = true;

        deviceDialog.show();
        // Select stays disabled until the check listener below enables it.
        deviceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        final AlertDialog choiceDialog = deviceDialog;
        deviceChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    /**
     * Compares each radio button's tag with the device address. For example, buttons tagged A and
     * B with device address B give true. It returns false when no picker is open or the device is
     * null.
     */
    private boolean listContainsDevice(Device device) {
        boolean retValue = false;
        if(deviceListGroup != null && device != null) {
            int childViews = deviceListGroup.getChildCount();
            for(int i = 0; i < childViews; i++) {
                View child = deviceListGroup.getChildAt(i);
                if(child instanceof RadioButton) {
                   if(child.getTag().equals(device.getDeviceAddress())) {
                       retValue = true;
                       break;
                   }
                }
            }
        }
        return retValue;
    }

    @Override
    public boolean isConnected() {
        // The device's own state is checked as well, so a device that dropped without a
        // DISCONNECTED event still reads as not connected.
        return connectedDevice != null && connectedDevice.isConnected();
    }

    @Override
    public boolean haveProbe() {
        // Defaults to true, so a probe is assumed available until the picker has been cancelled.
        return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getBoolean("kbfsm_probe_available", true);
    }

    @Override
    public void setCurrentFormItemFragment(FormItemDetailListFragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public synchronized void captureReadings(FormItemSummary itemSummary, Context context) {
        // A null summary is ignored, and a second item is logged and refused until resetReadings
        // clears the current one.
        if (itemSummary != null) {
            if (measuredItemReading != null) {
                Log.e(LOG, "Can only capture readings for one item at a time.  Currently measuring " + measuredItemReading.getFormItemId());
            } else {
                ProbeModeEnum probeMode = getProbeMode();
                Log.i(LOG,"Would start probe capture with " + probeMode);
                // The capture settings come from the probe mode chosen in preferences.
                measuredItemReading = new RecordedItemValue(itemSummary, probeMode.getProbeSettings());
            }
        }
    }

    @Override
    public void resetReadings() {
        measuredItemReading = null;
    }

    /**
     * Uses sensor 0 only. A stable capture is passed to recordReading on every later update until
     * it is reset. An unstable one either fails once past its capture limit or, if the item allows
     * the probe, takes this reading and reports the new delta.
     */
    public synchronized void onReceivedReading(Device d) {
        batteryPercent = d.getBatteryLevel();
        activity.invalidateOptionsMenu();

        final double reading = d.getSensor(0).getReading();
        if (currentFragment != null) {
            currentFragment.updateReading(reading);
        }

        if (measuredItemReading != null) {
            if (measuredItemReading.isReadingStable()) {
                itemManagerService.recordReading(measuredItemReading);
            } else {
                // On failure the capture is dropped first, so later readings no longer feed it,
                // and then the item is closed with no value and an error dialog is shown.
                if (measuredItemReading.hasExceededMaxCaptures()) {
                    measuredItemReading = null;

                    if (currentFragment != null) {
                        currentFragment.finishItem(null, false);
                        currentFragment.hideDetailView();
                    }

                    displayUnstableReadingsDialog();
                } else {
                    if (measuredItemReading.isAllowProbe()) {
                        measuredItemReading.setValue(String.valueOf(reading));
                        measuredItemReading.captureTemperatureValue(reading, ChecklistEntrySourceEnum.PROBE);

                        if (currentFragment != null) {
                            currentFragment.updateDelta(measuredItemReading.getLastDelta());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProbeButtonPressed() {
        // Needs both a visible fragment and an active capture, and is skipped while the
        // temperature is being skipped.
        if (currentFragment != null && measuredItemReading != null) {
            if (measuredItemReading.isAllowProbe() && !skippingTemperature) {
                measuredItemReading.enableCaptureMode();

                // The views are looked up across the whole window, and any that are missing are
                // simply left alone.
                View drawDelta = activity.getWindow().getDecorView().findViewById(R.id.drawDelta);
                View probeInstructions = activity.getWindow().getDecorView().findViewById(R.id.probeInstructionsText);
                View previousTemps = activity.getWindow().getDecorView().findViewById(R.id.previousTemps);
                View skipTemp = activity.getWindow().getDecorView().findViewById(R.id.skipTemperature);
                View hiddenTempReady = activity.getWindow().getDecorView().findViewById(R.id.hiddenTempReady);
                View hiddenTempReading = activity.getWindow().getDecorView().findViewById(R.id.hiddenTempReading);

                if (drawDelta != null) {
                    drawDelta.setVisibility(View.VISIBLE);
                }
                if (probeInstructions != null) {
                    probeInstructions.setVisibility(View.GONE);
                }
                if (previousTemps != null) {
                    previousTemps.setVisibility(View.GONE);
                }
                if (skipTemp != null) {
                    skipTemp.setVisibility(View.GONE);
                }
                if (hiddenTempReady != null) {
                    hiddenTempReady.setVisibility(View.GONE);
                }
                if (hiddenTempReading != null) {
                    hiddenTempReading.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public synchronized void onManualTempReading(String reading) {
        // A manual value replaces the probe value, is marked as manual entry and is recorded at
        // once; with no capture active nothing happens.
        if (measuredItemReading != null) {
            measuredItemReading.setValue(reading);
            measuredItemReading.setSource(ChecklistEntrySourceEnum.MANUAL_ENTRY);
            itemManagerService.recordReading(measuredItemReading);
        }
    }

    @Override
    public BatteryState getBatteryState() {
        // Text: 1000 or more gives "charging", 101 to 999 gives "100%", below 0 gives "0%". Icon:
        // above 50 is green, 21 to 50 is yellow, 20 or less is red. So 35 gives "35%" with a
        // yellow icon, and 1000 gives "charging" with a green icon.
        int resourceId = R.drawable.probe_green;
        String value = null;
        if (batteryPercent >= 1000) {
            value = "charging";
        } else if (batteryPercent > 100) {
            value = "100%";
        } else if (batteryPercent < 0) {
            value = "0%";
        } else {
            value = batteryPercent + "%";
        }
        if (batteryPercent > 50) {
            resourceId = R.drawable.probe_green;
        } else if (batteryPercent > 20) {
            resourceId = R.drawable.probe_yellow;
        } else {
            resourceId = R.drawable.probe_red;
        }
        return new BatteryState(value, resourceId);
    }

    @Override
    public boolean isSkippingTemperature() {
        return skippingTemperature;
    }

    @Override
    public void setSkippingTemperature(boolean isSkipping) {
        skippingTemperature = isSkipping;
    }

    @Override
    public int getInstructionsResourceId() {
        return R.string.probeInstructionsBluetherm;
    }

    private ProbeModeEnum getProbeMode() {
        // The mode is stored as a string with "1" as the default; parseInt throws
        // NumberFormatException if the stored text is not a number.
        Integer mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getString("kbfsm_probe_mode", "1"));
        return ProbeModeEnum.getById(mode);
    }

    private void displayUnstableReadingsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.CustomDialogTheme));

        TextViewSteelfish textView = new TextViewSteelfish(activity);
        textView.setText("Unable to record a stable temperature reading.  Please try again.");
        textView.setTextColor(activity.getResources().getColor(R.color.darkText));
        textView.setPadding(10,10,10,10);
        textView.setTextSize(20.0f);

        AlertDialog createDialog = dialogBuilder.setView(textView).setCancelable(false).setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();

        // The title layout is inflated with the dialog's own inflater so that it gets the dialog's
        // theme.
        LayoutInflater inflater = createDialog.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.generic_dialog_title, null);

        TextViewGothic title = (TextViewGothic) dialoglayout.findViewById(R.id.dialogTitle);
        title.setText("Error Reading Temperature");

        createDialog.setCustomTitle(dialoglayout);

        createDialog.show();

        // The first show creates the dialog's views so the platform title divider can be found and
        // recoloured, where the platform has one.
        int dividerId = createDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = createDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }

        createDialog.show();
    }

    private String getLastDeviceAddress() {
        // Reads from the same private preferences file that storeLastDeviceAddress writes.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(LAST_DEVICE_ADDRESS, "");
    }

    private void storeLastDeviceAddress(String address) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        Log.i(LOG,"Saving last device address " + address);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_DEVICE_ADDRESS,address);
        // commit writes synchronously, so the address is saved before the callback returns.
        editor.commit();
    }
}
