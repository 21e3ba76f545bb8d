/*
 * Holds the app's shared session state in a single instance: the host activity, the signed-in user
 * and premise, the push registration id and the photo-capture state. startService must run first,
 * because it stores the activity that almost every other method uses. It also checks Play
 * Services, loads or starts push registration, opens the database once, and connects the probe.
 * registerCurrentUser then picks a premise: it forces a sync if there is none, shows a picker if
 * there are several, or takes the only one. Picking a premise sends a push registration for it.
 * Photo capture runs startImageCaptureIfRequired, then an optional permission request, then
 * startCamera, and stopImageCapture resets it.
 */
package ca.raltenix.worksheets.service.impl;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.dto.PushRegistrationDetails;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.enums.ImageRequirementEnum;
import ca.raltenix.worksheets.enums.SyncType;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.service.PremiseService;
import ca.raltenix.worksheets.support.CameraHelper;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.ProbeTypeUtils;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;
import ca.raltenix.worksheets.task.PushRegistrationTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

/**
 * As an enum constant, INSTANCE is the only instance, so every caller shares these mutable fields;
 * only startService and stopService are synchronized.
 */
public enum ApplicationServiceImpl implements ApplicationService {
    INSTANCE;

    private static final String LOG = "ApplicationService";

    /**
     * Passed to the Play Services error dialog as its request code, so the activity can tell which
     * result came back from that dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Preference keys: the registration id is stored together with the version code it was
     * obtained under.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Works with repeatedSyncCount to cap forced syncs. Starting from 0, the first empty-premise
     * login syncs and sets it to 1, and the second syncs and sets it to 2. The third finds 2 >= 2,
     * resets it to 0 and shows the error dialog instead.
     */
    private static final int MAX_SYNC_COUNT = 2;

    private GoogleCloudMessaging gcm;
    /**
     * An empty string means no usable registration. The field is filled by getRegistrationId at
     * start and by the background registration, and registerCurrentPremise reads it.
     */
    private String registrationId;

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
    private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;
    private PremiseService premiseService = PremiseServiceImpl.INSTANCE;

    /**
     * Keeps database open and close paired: repeated startService calls open it only once until
     * stopService runs.
     */
    private boolean started = false;
    private MainActivity activity = null;
    private UserSummary currentUser = null;
    private PremiseSummary currentPremise = null;
    /**
     * Set by startCamera and cleared only by stopImageCapture; while true, new capture requests
     * are ignored.
     */
    private boolean takingPhoto = false;
    private boolean skippingTemperature = false;
    private CameraHelper cameraHelper = null;
    private FormItemDetailListFragment currentFragment;
    /**
     * Holds the item awaiting a photo, so that startCamera can still find it after the permission
     * request returns.
     */
    private FormItemSummary cameraItem = null;

    private int repeatedSyncCount=0;

    @Override
    public synchronized void startService(MainActivity activity) {

        // Google PlayServices checks
        this.activity = activity;
        // The activity is stored before anything else because the Play Services check,
        // preferences, database and probe steps below all use it.
        itemManagerService.initWithActivity(activity);


        if(checkPlayServices()){
            gcm = GoogleCloudMessaging.getInstance(activity);
            // An empty result means nothing is stored or the app version changed since it was
            // stored, so registration is started again.
            registrationId = getRegistrationId();
            if(registrationId.isEmpty()){
                registerInBackground();
            }
        }

        // The Play Services and registration steps above run on every call, but the database is
        // opened only when not already started.
        if (!started) {
            started = true;
            Log.i(LOG, "Opening database in app service");
            databaseService.openDatabase(activity);
        }

        // Auto-connect to the probe (if not already connected) in order to reduce user wait-time.
        ProbeInterface probeInterface = ProbeTypeUtils.getProbeInterface(this.activity);
        // Connects only when the activity has a probe interface that is not yet connected, so
        // repeated starts do not reconnect.
        if(probeInterface!=null && !probeInterface.isConnected()){
            probeInterface.startService(activity, true);
        }

    }

    @Override
    public synchronized void stopService() {
        // Closes the database only if startService opened it, so a second stop does nothing.
        if (started) {
            started = false;
            databaseService.closeDatabase();
        }
    }

    @Override
    public void clearContext() {
        // Only the session selections are cleared; the activity, camera state, registration id and
        // sync counter stay as they are.
        this.currentFragment = null;
        this.currentUser = null;
        this.currentPremise = null;
    }

    @Override
    public void setCurrentFormItemFragment(FormItemDetailListFragment currentFragment){
        this.currentFragment = currentFragment;
    }

    @Override
    public void registerCurrentUser(UserSummary user) {
        // A null user simply clears the current user without touching the title or the premise.
        currentUser = user;
        if (null != currentUser) {

            activity.updateTitle(currentUser.getFullName());

            List<PremiseSummary> premiseList = premiseService.fetchSummariesByUser(currentUser.getUsername());

            // Check if a premise exists for the user, otherwise trigger error message and sync.
            if (premiseList.isEmpty()) {
                Log.v(LOG, "User has no premise mapped, must be app upgrade, force sync.");
                // The counter is not reset on this path until the limit is reached, so repeated
                // logins without premises alternate between syncing and the error dialog.
                if(repeatedSyncCount>=MAX_SYNC_COUNT) {
                    repeatedSyncCount=0;
                    displaySyncErrorDialog();
                }else {
                    SynchronizePortalServiceImpl.INSTANCE.beginSync(activity, SyncType.REQUIRED_FOR_UPGRADE);
                    repeatedSyncCount++;
                }

            } else if (premiseList.size() > 1) {
                    // The premise is only registered later, when the user confirms a choice in the
                    // picker.
                    showPremisePicker(premiseList);
                repeatedSyncCount=0; //reset repeated sync count
            } else {
                // With exactly one premise there is nothing to choose, so it is registered
                // directly.
                registerCurrentPremise(premiseList.get(0));
                activity.openDrawer(); // forces drawer to open
                repeatedSyncCount = 0; //reset repeated sync count
            }
        }

    }

    private void registerCurrentPremise(PremiseSummary selectedPremise) {
        this.currentPremise = selectedPremise;
        // No push task runs if background registration has not finished yet. In that case this
        // premise is not sent when the id arrives later.
        if (null != this.currentPremise && registrationId != null && !registrationId.isEmpty()) {
            PushRegistrationTask pushRegistrationTask = new PushRegistrationTask(activity);
            // Running on the thread pool executor lets this task run in parallel rather than
            // queueing behind other AsyncTasks on the default serial executor.
            pushRegistrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PushRegistrationDetails(registrationId, currentPremise.getId()));
        }

    }

    private void showPremisePicker(List<PremiseSummary> premiseList) {
        // Builds a single-choice list with one radio button per premise. Each button carries the
        // premise id as its tag, and the confirm handler reloads the premise by that id.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));

        View rootView = View.inflate(activity, R.layout.action_choice_dialog, null);
        final RadioGroup actionGroup = (RadioGroup) rootView.findViewById(R.id.actionChoice);

        for (PremiseSummary premise : premiseList) {
            RadioButton rb = new RadioButton(activity); // dynamically creating RadioButton and adding to RadioGroup.
            rb.setTag(premise.getId());
            rb.setText(premise.getName());
            actionGroup.addView(rb);
        }

        TextView titleText = (TextView) rootView.findViewById(R.id.title);
        titleText.setText(R.string.premisePickerTitle);
        // Not cancelable, so back or an outside touch cannot dismiss it. The Cancel button still
        // can, which leaves no premise registered.
        final AlertDialog dialog = alertDialogBuilder
                .setView(rootView)
                .setCancelable(false)
                .setPositiveButton("Select Location", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Retrieve selected premise
                        RadioButton saveRadioButton = (RadioButton) actionGroup.findViewById(actionGroup.getCheckedRadioButtonId());
                        PremiseSummary premiseSelected = null;
                        if (saveRadioButton != null) {
                            Log.v(LOG, "Selected = " + saveRadioButton.getText());
                            // The tag holds the id set in the loop above, boxed as an object, so
                            // it is read back with a cast.
                            Long premiseId = (Long) saveRadioButton.getTag();
                            premiseSelected = premiseService.find(premiseId);
                        }

                        // Register premise selected and push notification
                        if(null!=premiseSelected) {
                            registerCurrentPremise(premiseSelected);
                            activity.openDrawer(); // forces drawer to open
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        // The dialog's buttons exist only after show(), so the confirm button is disabled here and
        // enabled by the listener once any radio button is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        actionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });

    }

    private void displaySyncErrorDialog() {
        // Builds the message view in code and adds a custom title layout, then tints the title
        // divider if the platform provides one.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));

        TextViewSteelfish message = new TextViewSteelfish(activity);
        StringBuilder msgSB = new StringBuilder("Unable to sync user data.\n\nPlease check the following:\n\n");
        msgSB.append(" - verify that your Internet connection is working\n");
        msgSB.append(" - verify that this user is setup correctly on the portal\n");
        msgSB.append("\n\n If you are still having issues, contact support for more information.");
        message.setText(msgSB.toString());

        message.setTextColor(activity.getResources().getColor(R.color.darkText));
        message.setPadding(10, 10, 10, 10);
        message.setTextSize(20);

        final AlertDialog dialog = alertDialogBuilder
                .setView(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();

        LayoutInflater inflater = dialog.getLayoutInflater();
        View customTitleView = inflater.inflate(R.layout.generic_dialog_title, null);
        TextViewGothic dialogTitle = (TextViewGothic) customTitleView.findViewById(R.id.dialogTitle);
        dialogTitle.setText("User Sync Error");
        dialog.setCustomTitle(customTitleView);
        dialog.show();

        // Alter color of divider.
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
        }

        dialog.show();
    }

    @Override
    public String getCurrentUsername() {
        // Returns null when no user is registered instead of failing.
        return null == currentUser ? null : currentUser.getUsername();
    }
    @Override
    public UserSummary getCurrentUser() {return currentUser;}

    @Override
    public PremiseSummary getCurrentPremise() {
        return currentPremise;
    }

    @Override
    public void startImageCaptureIfRequired(FormItemSummary item) {
        // While a capture is in progress the request is dropped, and cameraItem keeps the earlier
        // item.
        if (!takingPhoto) {
            cameraItem = item;
            // Ensure permissions for Camera have been granted
            if (ContextCompat.checkSelfPermission(this.activity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG, "Ask for camera permissions");
                // cameraItem stays set, so startCamera, which is public, can open the camera for
                // the same item once permission is granted.
                askForCameraPermissions();
            } else {
                startCamera();
            }

        }
    }

    private void askForCameraPermissions(){
        // When the platform says a rationale should be shown, the request waits until the user
        // accepts the explanation dialog. Otherwise permission is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            // Explain to user why checklist photos require camera permissions.
            final Context context = activity;

            // Declining only shows a toast. cameraItem and takingPhoto stay unchanged, so a later
            // request can try again.
            new AlertDialog.Builder(this.activity)
                    .setCancelable(false)
                    .setTitle("Camera Permissions Required")
                    .setMessage("Camera permissions are required in order to take checklist photos.")
                    .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // CAMERA_PERMISSION_REQUEST_CODE is what the activity receives in its
                            // permission result for the camera.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CAMERA},
                                    MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(context, "Cannot take photos! Permission was not granted.", Toast.LENGTH_LONG).show();
                        }
                    }

                    ).show();

        } else {

            // No explanation needed, we can request the permission.
            Log.i(LOG, "Camera Background permission request.");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void startCamera(){
        if (null!=cameraItem) {
            FormItemTypeEnum itemType = cameraItem.getItemType();
            // Example: an IMAGE item always opens the camera. A non-image item needs a photo
            // requirement other than NOT_REQUIRED and must also be completed. Otherwise nothing
            // happens and takingPhoto stays false.
            if (itemType == FormItemTypeEnum.IMAGE || (cameraItem.getImageRequirement() != ImageRequirementEnum.NOT_REQUIRED)) {
                if (itemType == FormItemTypeEnum.IMAGE || cameraItem.isCompleted())
                {
                    takingPhoto = true;

                    // Any earlier helper releases its camera before a new one is created, so two
                    // helpers never hold the camera at once.
                    if (null != cameraHelper) {
                        cameraHelper.stopPreviewAndFreeCamera();
                        cameraHelper = null;
                    }

                    cameraHelper = new CameraHelper(currentFragment, cameraItem);
                    cameraHelper.openCamera();
                }
            }
        }

    }

    @Override
    public void stopImageCapture() {
        // finish() is called on the helper here, unlike the replacement step in startCamera, which
        // only stops its preview.
        if(null!=cameraHelper){
            cameraHelper.finish();
            cameraHelper = null;
        }
        cameraItem = null;
        takingPhoto = false;
    }

    @Override
    public boolean isTakingPhoto() {
        return takingPhoto;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // SERVICE_INVALID is counted as available. Any other failure returns false, and if the
        // user can recover from it, a fix-up dialog is shown as well.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        boolean isAvailable = true;
        if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_INVALID) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG, "This device is not supported.");
            }
            isAvailable=false;
        }
        return isAvailable;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getRegistrationId() {
        final Context context = activity.getApplicationContext();
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(LOG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // An id stored without a version reads back as Integer.MIN_VALUE. It is treated as stale
        // unless the current version code equals that value.
        int currentVersion = getAppVersionNumber(context);
        if (registeredVersion != currentVersion) {
            Log.i(LOG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Get the app versionCode...more so verifying if the version number has changed,
     * which could be a result of an app upgrade.
     *
     * @return versionCode from packageInfo
     */
    private int getAppVersionNumber(Context context) {
        try {
            // Reads the installed package's versionCode with no extra flags. The lookup is for
            // this app's own package name, and a failure is rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Reads a private preferences file named after MainActivity, taken from the stored
        // activity.
        return activity.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Runs registration off the main thread. On success it overwrites the shared
        // registrationId and stores it with the current version code. An IOException is thrown
        // before the assignment, so the field keeps its old value, and the returned message is
        // only the task's result.
        new AsyncTask<Void,Void,String>(){
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Creates the client here when startService has not set it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
                    }
                    registrationId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + registrationId;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(activity.getApplicationContext(), registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null,null,null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saving the version code next to the id is what lets getRegistrationId discard the id
        // after an app upgrade. commit() writes synchronously, which is acceptable because this
        // runs on the background thread.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersionNumber(context);
        Log.i(LOG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public boolean isSkippingTemperature() {
        // A plain flag that other code sets and reads through this shared instance.
        return skippingTemperature;
    }

    public void setSkippingTemperature(boolean skippingTemperature) {
        this.skippingTemperature = skippingTemperature;
    }

    @Override
    public String getDeviceId() {
       // Uses the Bluetooth adapter's address as the device id, or "NONE" when the device has no
       // Bluetooth adapter.
       return BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getAddress() : "NONE";
    }

    @Override
    public String getMacAddress() {
        // Returns the upper-cased Wi-Fi MAC. If the manager, connection info or address is null,
        // it returns a readable message instead of null, so callers always get text.
        WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String wifiMac = "";

        if (null!=wifiMgr && null!=wifiMgr.getConnectionInfo() && null!=wifiMgr.getConnectionInfo().getMacAddress()) {
            wifiMac = wifiMgr.getConnectionInfo().getMacAddress().toUpperCase();
        } else {
            wifiMac = "UNAVAILABLE - Please ensure Wi-Fi is turned on.";
        }
        return wifiMac;
    }
}
