/*
 * Finds infrared temperature sensors over Bluetooth LE, connects to one through an IRGattCallback,
 * and turns incoming temperature values into readings recorded for the current form item.
 * startService must run first: it stores the activity, builds the scanner and its settings, and
 * may open a device picker before scanning starts. Scan results fill the shared devices map. While
 * the picker is open they also add choices to it; while it is closed, a device whose address
 * matches the stored last address is reconnected. Readings pass from the GATT callback through
 * irSensorCallback into onReceivedReading. That method updates the fragment and feeds
 * measuredItemReading until ItemManagerService records it or the capture limit discards it.
 */
package ca.raltenix.worksheets.service.impl;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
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
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.support.IRSensorCallback;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The single enum constant holds all scanning, connection and capture state, so every caller
 * shares one scanner, one connected device and one in-progress reading.
 */
public enum IRSensorBLEServiceImpl implements ProbeInterface {
    INSTANCE;

    private static final int SCAN_TIMEOUT = 30;
    private static final String LOG = "IRSensorBLEService";
    /**
     * Key in the activity's private preferences that holds the address of the last connected
     * device; scan results are compared against it to reconnect automatically.
     */
    private static final String LAST_DEVICE_ADDRESS = "LAST_DEVICE_ADDRESS_IR_BLE";

    /**
     * In this class it is set to 100 on each received reading and to 0 on disconnect;
     * getBatteryState turns it into an icon.
     */
    private int batteryPercent;
    private MainActivity activity = null;
    private FormItemDetailListFragment currentFragment = null;
    /**
     * The single reading being captured; non-null means a capture is in progress, and
     * captureReadings refuses another item until resetReadings or an unstable-reading discard
     * clears it.
     */
    private RecordedItemValue measuredItemReading = null;
    private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;
    /**
     * When true, onProbeButtonPressed ignores presses.
     */
    private boolean skippingTemperature = false;

    /**
     * Set by onConnect from the devices map and cleared by onDisconnect; isConnected only tests it
     * for null.
     */
    private BluetoothDevice connectedDevice = null;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * At most one live GATT callback: connectToDevice disconnects the old one before replacing it,
     * and stopService disconnects and clears it.
     */
    private IRGattCallback gattCallback = null;
    private ScanSettings scanSettings;

    private List<ScanFilter> filters = new ArrayList<ScanFilter>();
    /**
     * Keyed by device address, so repeated scan results for the same device replace the entry
     * instead of adding a duplicate.
     */
    private Map<String, BluetoothDevice> devices = new ConcurrentHashMap<String, BluetoothDevice>();
    private boolean scanning = false;
    private int instructionsResourceId = R.string.probeInstructionsIR;
    /**
     * Non-null only while the device picker is open; the scan callback uses this to choose between
     * adding a choice to the picker and reconnecting automatically.
     */
    private RadioGroup deviceListGroup = null;
    private View progressBar = null;
    private boolean shouldRestartScan = false;
    private ScanCallback callback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // StringUtils.contains returns false for a null name, so devices that report no name
            // are skipped.
            if (StringUtils.contains(device.getName(), "FAST CHECK") ||
                    StringUtils.contains(device.getName(), "TCTX-")) {
                Log.i(LOG, "on Scan Result, found IR device name = " + result.getDevice().getName());

                // Stored before the UI branch, so a picker built later and the address lookup
                // behind the select button can both find the device.
                devices.put(device.getAddress(), device);
                if (deviceListGroup != null) {
                    // Scan results repeat for the same device, so the group is checked to avoid
                    // adding a second radio button for one address.
                    if (!listContainsDevice(device)) {
                        RadioButton radioButton = new RadioButton(activity);
                        radioButton.setTag(device.getAddress());
                        radioButton.setText(device.getName());
                        deviceListGroup.addView(radioButton);
                        // The spinner is hidden once the first device appears in the picker.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                } else if (device.getAddress().equals(getLastDeviceAddress())) {
                    Log.i(LOG, "Found last device we connected to, reconnecting automatically");
                    try {
                        connectToDevice(device, irSensorCallback);
                    } catch (Exception e) {
                        Log.e(LOG, "Exception, really?", e);
                    }
                }
            }
        }
    };

    /**
     * Shared connection callback: it records the connected device and its instructions text, and
     * forwards readings to the service.
     */
    private IRSensorCallback irSensorCallback = new IRSensorCallback() {

        @Override
        public void onConnect(String deviceAddress) {
            connectedDevice = devices.get(deviceAddress);
            storeLastDeviceAddress(deviceAddress);
            // Names containing "TCTX-" select the dual-sensor instructions text; every other
            // device gets the single-sensor text.
            if(StringUtils.contains(connectedDevice.getName(), "TCTX-")) {
                instructionsResourceId = R.string.probeInstructionsIRDual;
            } else {
                instructionsResourceId = R.string.probeInstructionsIR;
            }
        }

        @Override
        public void onDisconnect(String deviceAddress) {
            connectedDevice = null;
            // Resetting to 0 makes getBatteryState show the red icon, because 0 is not above 20.
            batteryPercent = 0;
        }

        @Override
        public void onReceivedReading(double measuredValue, ChecklistEntrySourceEnum source) {
            IRSensorBLEServiceImpl.this.onReceivedReading(measuredValue, source);
        }
    };

    private void logDualSensorResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (StringUtils.contains(device.getName(), "TCTX-")) {
            Log.i(LOG, "on Scan Result, found (FAST.CHECK) device name = " + result.getDevice().getName());

        }
    }

    /**
     * Compares each radio button's tag with the device address; it returns false when the picker
     * is closed or the device is null.
     */
    private boolean listContainsDevice(BluetoothDevice device) {
        boolean retValue = false;
        if (deviceListGroup != null && device != null) {
            int count = deviceListGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = deviceListGroup.getChildAt(i);
                if (child instanceof RadioButton) {
                    if (child.getTag().equals(device.getAddress())) {
                        return true;
                    }
                }
            }
        }
        return retValue;
    }

    @Override
    public void setCurrentFormItemFragment(FormItemDetailListFragment currentFormItemFragment) {
        this.currentFragment = currentFormItemFragment;
    }

    /**
     * Needs Bluetooth to be on before it can scan. When the adapter is off, it asks the user to
     * enable it with REQUEST_TURN_ON_BT and returns without scanning.
     */
    @Override
    public synchronized void startService(MainActivity activity, boolean silent) {
        Log.i(LOG, "Called connect BluethermBLE silent = " + silent);
        this.activity = activity;
        // The scanner and scanSettings are assigned only in the enabled branch below, so
        // startScanning depends on that branch having run at least once.
        manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        if (adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();

            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // The item manager is given the activity before scanning, so readings that arrive
            // later can be recorded.
            itemManagerService.initWithActivity(activity);
            // haveProbe turns false after the user cancels the picker, and then no scan starts;
            // until then the preference defaults to true.
            if (haveProbe()) {
                // In silent mode no picker is shown, and the scan only serves automatic
                // reconnection to the last device.
                if (!silent && !isConnected()) {
                    showDevicePicker();
                }

                // Stopping first keeps a repeated call from registering the same scan callback
                // twice.
                stopScanning();
                startScanning();
            }
        } else {
            // The activity receives the user's answer under MainActivity.REQUEST_TURN_ON_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, MainActivity.REQUEST_TURN_ON_BT);
        }
    }

    @Override
    public void stopService() {
        Log.i(LOG, "Stopping IRBLE service");
        // Scanning stops before the disconnect, so a scan result cannot start an automatic
        // reconnect afterwards.
        stopScanning();
        if(gattCallback != null) {
            this.gattCallback.disconnect();
            gattCallback = null;
        }
    }

    public void startScanning() {
        Log.i(LOG, "Start scanning");
        // An empty filter list scans for every device; the name check is done in the scan
        // callback.
        scanner.startScan(new ArrayList<ScanFilter>(), scanSettings, callback);
        scanning = true;
    }

    public void stopScanning() {
        // The scanner is set only by a start with Bluetooth on.
        if (scanner != null) {
            scanner.stopScan(callback);
        }
        scanning = false;
    }

    /**
     * Lists the devices already found; while deviceListGroup points at this dialog's group, the
     * scan callback appends new ones.
     */
    private void showDevicePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
        View deviceChoiceView = View.inflate(activity, R.layout.device_choice_dialog, null);
        progressBar = deviceChoiceView.findViewById(R.id.progressBar);
        deviceListGroup = (RadioGroup) deviceChoiceView.findViewById(R.id.deviceChoice);
        // Listeners keep this final copy because the deviceListGroup field is set to null on
        // select or cancel.
        final RadioGroup deviceChoiceGroup = deviceListGroup;
        for (BluetoothDevice device : devices.values()) {
            Log.i(LOG, "Adding IR device " + device.getName());
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setTag(device.getAddress());
            radioButton.setText(device.getName());
            deviceChoiceGroup.addView(radioButton);
        }
        // With no devices yet, the spinner stays visible until the scan callback hides it.
        if (devices.size() > 0) {
            progressBar.setVisibility(View.GONE);
        }
        ((TextView) deviceChoiceView.findViewById(R.id.title)).setText(R.string.bluethermBLEPickerTitle);
        final AlertDialog choiceDialog = builder.
                setView(deviceChoiceView).
                setCancelable(false).
                setPositiveButton("Select Probe", null).
                setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Cancelling detaches the picker, so later scan results take the
                                // reconnect path, and stores the probe as unavailable, so
                                // haveProbe is false on the next startService.
                                shouldRestartScan = false;
                                deviceListGroup = null;
                                //Get handle to standard Android shared preferences
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

                                //Mark the probe as unavailable
                                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                                sharedPrefsEditor.putBoolean("kbfsm_probe_available", false);
                                sharedPrefsEditor.commit();
                                dialog.dismiss();
                            }
                        }).create();

        shouldRestartScan = true;
        choiceDialog.show();
        // The select button stays disabled until a radio button is checked; the listener at the
        // end of this method enables it.
        choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Button okButton = choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The button is disabled and the list hidden while connecting, so a second tap
                // cannot start another connection.
                okButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                deviceListGroup.setVisibility(View.GONE);
                shouldRestartScan = false;


                // With nothing checked the id is View.NO_ID, findViewById returns null, and no
                // connection is attempted.
                RadioButton selected = (RadioButton) deviceChoiceGroup.findViewById(deviceChoiceGroup.getCheckedRadioButtonId());
                if (selected != null) {
                    Log.v(LOG, "Selected = " + selected.getText());
                    String deviceAddress = (String) selected.getTag();
                    BluetoothDevice selectedDevice = devices.get(deviceAddress);
                    if (selectedDevice != null) {
                        // Wraps the shared callback and also closes the picker once the connection
                        // is made.
                        IRSensorCallback localCallback = new IRSensorCallback() {

                            @Override
                            public void onConnect(String deviceAddress) {
                                irSensorCallback.onConnect(deviceAddress);
                                Log.i(LOG, "Closing dialog");
                                choiceDialog.dismiss();
                            }

                            @Override
                            public void onDisconnect(String deviceAddress) {
                                irSensorCallback.onDisconnect(deviceAddress);

                            }

                            @Override
                            public void onReceivedReading(double measuredValue, ChecklistEntrySourceEnum source) {
                                irSensorCallback.onReceivedReading(measuredValue, source);
                            }
                        };
                        connectToDevice(selectedDevice, localCallback);
                    } else {
                        Log.w(LOG, "No device found with address " + deviceAddress);
                    }
                }
                // Detaching the group right after the connect starts keeps later scan results from
                // adding to a dialog that is closing.
                deviceListGroup = null;
            }
        });

        deviceChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Button okButton = choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setEnabled(true);
            }
        });
    }

    /**
     * Scanning is stopped before the GATT connect. The old gattCallback is disconnected before the
     * new one replaces it.
     */
    public void connectToDevice(BluetoothDevice selectedDevice, IRSensorCallback callback) {
        if(selectedDevice != null) {
            Log.i(LOG, "Connect to peripheral [" + selectedDevice.getName() + "].");
            if(gattCallback != null) {
                gattCallback.disconnect();
            }
            // The new GATT callback reports to the callback passed in, the shared one or the
            // picker's wrapper.
            gattCallback = new IRGattCallback(callback, activity);
            Log.i(LOG, "Starting connect to [" + selectedDevice.getName() + "].");
            stopScanning();
            // autoConnect is false, so this is a direct connection attempt and not a background
            // wait for the device.
            selectedDevice.connectGatt(activity, false, gattCallback);
        }
    }

    @Override
    public boolean isConnected() {
        return connectedDevice != null;
    }

    @Override
    public boolean haveProbe() {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return sharedPrefs.getBoolean("kbfsm_probe_available", true);
    }

    @Override
    public synchronized void captureReadings(FormItemSummary measuredItem, Context context) {

        // A null item is ignored, and a second item is rejected with a log while one is still
        // being measured.
        if (measuredItem != null) {
            if (measuredItemReading != null) {
                Log.e(LOG, "Can only capture readings for one item at a time.  Currently measuring " + measuredItemReading.getFormItemId());
            } else {
                ProbeModeEnum probeMode = getProbeMode();
                Log.i(LOG, "Would start probe capture with " + probeMode);
                // The capture starts with the settings of the probe mode chosen in preferences.
                measuredItemReading = new RecordedItemValue(measuredItem, probeMode.getProbeSettings());
            }
        }
    }

    @Override
    public void resetReadings() {
        measuredItemReading = null;
    }

    /**
     * The work is posted to the UI thread, so every change to reading state and views happens
     * there; synchronized covers only the posting.
     */
    public synchronized void onReceivedReading(final double measuredValue, final ChecklistEntrySourceEnum source) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any reading sets the battery level to 100, which maps to the green icon, and
                // invalidateOptionsMenu redraws it.
                IRSensorBLEServiceImpl.this.batteryPercent = 100;
                activity.invalidateOptionsMenu();
                if (currentFragment != null) {
                    // The fragment shows each live value even when no item is being captured.
                    currentFragment.updateReading(measuredValue);
                }
                if (measuredItemReading != null) {

                    // Stability is tested before this value is captured, so the value that makes
                    // the reading stable is recorded when the next value arrives.
                    if (measuredItemReading.isReadingStable()) {
                        itemManagerService.recordReading(measuredItemReading);
                    } else if (measuredItemReading.hasExceededMaxCaptures()) {
                        // The reading is cleared before the dialog so that later values are not
                        // captured, and the fragment finishes the item with no value.
                        measuredItemReading = null;
                        if (currentFragment != null) {
                            currentFragment.finishItem(null, false);
                            currentFragment.hideDetailView();
                        }
                        displayUnstableReadingsDialog();
                    } else if (measuredItemReading.isAllowProbe()) {
                        Log.i(LOG, "current source = " + measuredItemReading.getSource() + " incoming source = " + String.valueOf(source));
                        // When the source changes, the reading restarts: an IR_SENSOR value resets
                        // it with null settings, a PROBE value uses the preference mode, and other
                        // sources keep the current settings.
                        if (measuredItemReading.getSource() != source) {
                            switch (source) {
                                case IR_SENSOR:
                                    Log.i(LOG, "Resetting reading probe mode to null");
                                    measuredItemReading.initializeReading(null);
                                    break;
                                case PROBE:
                                    ProbeModeEnum probeMode = getProbeMode();
                                    Log.i(LOG, "Resetting reading probe mode to " + probeMode);
                                    measuredItemReading.initializeReading(probeMode.getProbeSettings());
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The displayed value is set before capture, so it always holds the latest
                        // number, even if capture rejects it.
                        measuredItemReading.setValue(String.valueOf(measuredValue));

                        measuredItemReading.captureTemperatureValue(measuredValue, source);
                        if (currentFragment != null) {
                            currentFragment.updateDelta(measuredItemReading.getLastDelta());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onProbeButtonPressed() {
        // Presses count only when a fragment is shown, a reading is in progress, the item allows
        // the probe and temperature is not being skipped.
        if (currentFragment != null && measuredItemReading != null && measuredItemReading.isAllowProbe() && !skippingTemperature) {
            // In instant mode the current reading is recorded at once; otherwise capture mode
            // starts and the screen switches from instructions to the delta view.
            if (measuredItemReading.isInstantMode()) {
                itemManagerService.recordReading(measuredItemReading);
            } else {
                measuredItemReading.enableCaptureMode();
                // Each view is looked up in the whole window and may be absent from the current
                // layout, hence the null checks.
                View deltaView = activity.getWindow().getDecorView().
                        findViewById(R.id.drawDelta);
                View probeInstructions = activity.getWindow().getDecorView().
                        findViewById(R.id.probeInstructionsText);
                View previousTemperatures = activity.getWindow().getDecorView().
                        findViewById(R.id.previousTemps);
                View skipButton = activity.getWindow().getDecorView().
                        findViewById(R.id.skipTemperature);

                View hiddenTempReady = activity.getWindow().getDecorView().
                        findViewById(R.id.hiddenTempReady);
                View hiddenTempReading = activity.getWindow().getDecorView().
                        findViewById(R.id.hiddenTempReading);
                if (deltaView != null) {
                    deltaView.setVisibility(View.VISIBLE);
                }
                if (probeInstructions != null) {
                    probeInstructions.setVisibility(View.GONE);
                }
                if (previousTemperatures != null) {
                    previousTemperatures.setVisibility(View.GONE);
                }
                if (skipButton != null) {
                    skipButton.setVisibility(View.GONE);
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
    public synchronized void onManualTempReading(String measuredValue) {
        // A manual value overrides the value and source of the reading in progress and is recorded
        // at once; with no reading in progress it is dropped.
        if (measuredItemReading != null) {
            measuredItemReading.setValue(measuredValue);
            measuredItemReading.setSource(ChecklistEntrySourceEnum.MANUAL_ENTRY);
            itemManagerService.recordReading(measuredItemReading);
        }
    }

    @Override
    public BatteryState getBatteryState() {
        // The text is always empty; the icon is green above 50, yellow from 21 to 50 and red
        // otherwise, so 100 gives green and 0 gives red.
        String batteryLife = "";
        int batteryIcon;
        if (batteryPercent > 50) {
            batteryIcon = R.drawable.probe_green;
        } else if (batteryPercent > 20) {
            batteryIcon = R.drawable.probe_yellow;
        } else {
            batteryIcon = R.drawable.probe_red;
        }
        return new BatteryState(batteryLife, batteryIcon);
    }

    @Override
    public boolean isSkippingTemperature() {
        return skippingTemperature;
    }

    @Override
    public void setSkippingTemperature(boolean skipping) {
        this.skippingTemperature = skipping;
    }

    @Override
    public int getInstructionsResourceId() {
        return instructionsResourceId;
    }

    private ProbeModeEnum getProbeMode() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The mode is stored as a string and defaults to "1"; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        Integer probeModeId = Integer.parseInt(sharedPrefs.getString("kbfsm_probe_mode", "1"));
        return ProbeModeEnum.getById(probeModeId);
    }

    private void displayUnstableReadingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.CustomDialogTheme));
        TextViewSteelfish tv = new TextViewSteelfish(activity);
        tv.setText("Unable to record a stable temperature reading.  Please try again.");
        tv.setTextColor(activity.getResources().getColor(R.color.darkText));
        tv.setPadding(10, 10, 10, 10);
        tv.setTextSize(20);
        builder.setView(tv).setCancelable(false).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog tempAlert = builder.create();
        // A custom title layout replaces the default dialog title.
        View titleView = tempAlert.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
        ((TextViewGothic) titleView.findViewById(R.id.dialogTitle)).setText("Error Reading Temperature");
        tempAlert.setCustomTitle(titleView);
        tempAlert.show();
        // The platform's title divider is looked up by resource name, because it is not exposed as
        // a constant.
        int dividerId = tempAlert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = tempAlert.findViewById(dividerId);
        // The title divider does not exist on every platform version
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }
        tempAlert.show();
    }


    private String getLastDeviceAddress() {
        // Private preferences file named after MainActivity's simple class name, shared by the
        // read and the write of the last address.
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String deviceAddress = prefs.getString(LAST_DEVICE_ADDRESS, "");
        return deviceAddress;
    }

    private void storeLastDeviceAddress(String deviceAddress) {
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        Log.i(LOG, "Saving last device address " + deviceAddress);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_DEVICE_ADDRESS, deviceAddress);
        // commit writes synchronously, so the address is saved before onConnect returns.
        editor.commit();
    }
}
