package ca.raltenix.worksheets.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import androidx.core.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.SynchronizePortalService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;
import ca.raltenix.worksheets.service.impl.SynchronizePortalServiceImpl;
import ca.raltenix.worksheets.util.Constants;

import org.apache.commons.validator.routines.UrlValidator;

/**
 * Settings screen. It always uses the single-pane preference API because ALWAYS_SIMPLE_PREFS is
 * true.
 */
public class SettingsActivity extends PreferenceActivity {
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
    private PopupWindow pop;

    private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        createLogoOverlay(R.drawable.settings_title, "", 175, 72, false);
        // Top padding of 40 leaves room for the logo popup that overlaps the content area.
        findViewById(android.R.id.content).setPadding(0, 40, 0, 0);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.no_drawer_icon);
        getActionBar().setLogo(R.drawable.no_drawer_icon);

    }

    /**
     * Replaces any visible logo popup with a new one anchored to the home icon. If showImmediate
     * is false, or the anchor has not been laid out yet, the popup appears on the next layout
     * change of the home view.
     */
    public void createLogoOverlay(int imageResId, String description, int width, int height, boolean showImmediate) {
        if(pop != null && pop.isShowing()) {
            pop.dismiss();
        }

        View logoTitle = getLayoutInflater().inflate(R.layout.logo_title, null, false);

        ImageView logoImage = (ImageView)logoTitle.findViewById(R.id.title_image);
        logoImage.setImageResource(imageResId);
        TextView logoText = (TextView)logoTitle.findViewById(R.id.title_desc);
        logoText.setText(description);
        pop = new PopupWindow(logoTitle, width, height, false);

        final ImageView home = (ImageView)findViewById(android.R.id.home);

        if(showImmediate) {
            // The large negative x offset pushes the popup toward the left edge, and the negative
            // y offset by the icon height places it level with the icon instead of below it.
            pop.showAsDropDown(home, Constants.FORCE_POPUP_LEFT_OFFSET, -home.getHeight(), 0);
        }

        // A listener is added on every call and never removed, and each one checks whatever popup
        // is current in the field.
        home.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!pop.isShowing()) {
                    pop.showAsDropDown(v, Constants.FORCE_POPUP_LEFT_OFFSET, -v.getHeight(), 0);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    public void handleTitle(View view) {
    	onBackPressed();
    }	

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Preferences are loaded here, after onCreate, so the content view and padding are already
        // set.
        setupSimplePreferencesScreen();
        // The result is OK whether or not anything changed.
        setResult(RESULT_OK);
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_kbfsm);

        // Bind the summaries of EditText/List/Dialog/Ringtone preferences to
        // their values. When their values change, their summaries are updated
        // to reflect the new value.
        bindPreferenceSummaryToValue(findPreference("kbfsm_probe_serial"));
        bindPreferenceSummaryToValue(findPreference("kbfsm_probe_mode"));
        bindPreferenceSummaryToValue(findPreference("kbfsm_probe_type"));
        bindPortalPreferenceSummaryToValue(findPreference("kbfsm_portal_url"));
        bindPreferenceSummaryToValue(findPreference("kbfsm_upload_time"));
        bindPreferenceSummaryToValue(findPreference("kbfsm_drawer_display_mode"));

        //Change the name of the device id
        EditTextPreference deviceId = (EditTextPreference)findPreference("device_id");
        // Device id, MAC address and version are shown in preference titles, not in preference
        // values.
        deviceId.setTitle(getString(R.string.pref_title_kbfsm_device_id) + ": " + applicationService.getDeviceId());

        EditTextPreference macAddress = (EditTextPreference)findPreference("mac_address");
        macAddress.setTitle(getString(R.string.pref_title_kbfsm_mac_address) + ": " + applicationService.getMacAddress());

        EditTextPreference versionNumber = (EditTextPreference)findPreference("version_number");
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (Build: " + getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "Unknown" if the package info lookup fails.
            version = "Unknown";
        }
        versionNumber.setTitle(getString(R.string.pref_title_kbfsm_version_number) + ": " + version);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Always false while simple preferences are forced.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * always the case.
     */
    private boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // If the value is not among the entries, findIndexOfValue returns -1 and this
                // indexing throws. This includes the empty default passed at bind time.
                preference.setSummary(listPreference.getEntries()[index]);

                if(listPreference.getKey().equals("kbfsm_probe_type")) {
                    Preference serialNumberPref = findPreference("kbfsm_probe_serial");
                    // Only the first probe type entry enables the serial number field; every other
                    // type disables it.
                    if(index == 0) {
                        serialNumberPref.setEnabled(true);
                    } else {
                        serialNumberPref.setEnabled(false);
                    }
                }
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }

    };

    /**
     * A preference value change listener that validates the portal URL and
     * updates the preference's summary to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPortalPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            String currentValue;

            // The summary holds the last accepted URL. It is null before the first bind, so the
            // first value never counts as a change of portal.
            if(preference.getSummary() != null) {
                currentValue = preference.getSummary().toString();
            } else {
                currentValue = null;
            }

            // Only https URLs pass validation. Returning false rejects the change, so the stored
            // value stays as it was.
            String[] schemes = {"https"};

            UrlValidator urlValidator = new UrlValidator(schemes);
            if(!urlValidator.isValid(stringValue)) {
                Log.e("SETTINGS", "Url is invalid: " + stringValue);
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("Invalid Portal URL");
                String message = "Invalid Portal URL: " + stringValue;
                if(!stringValue.startsWith("https://")) {
                    message += "\n\nPlease ensure that URL begins with \"https://\"";
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return false;
            } else {

                //We only want to delete everything if a previous portal already exists. Otherwise, we would
                //delete things every time a new user enters their KBFSM Portal URL.
                if(currentValue != null && !stringValue.equals(currentValue)) {
                    SynchronizePortalService synchronizePortalService = SynchronizePortalServiceImpl.INSTANCE;
                    ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;
                    procedureLogService.deleteAll();
                    synchronizePortalService.deleteEverything();

                }

                preference.setSummary(stringValue);
                return true;
            }
        }

    };

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Two-pane variant. It is not used while simple preferences are forced, and it binds the
         * same keys.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_kbfsm);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference("kbfsm_probe_serial"));
            bindPreferenceSummaryToValue(findPreference("kbfsm_probe_mode"));
            bindPreferenceSummaryToValue(findPreference("kbfsm_probe_type"));
            bindPreferenceSummaryToValue(findPreference("kbfsm_upload_time"));
            bindPortalPreferenceSummaryToValue(findPreference("kbfsm_portal_url"));
            bindPreferenceSummaryToValue(findPreference("kbfsm_drawer_display_mode"));
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method.
     *
     * @see #sBindPortalPreferenceSummaryToValueListener
     */
    private void bindPortalPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPortalPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPortalPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected void onDestroy() {
        // Dismisses the popup before the window goes away so it is not left attached to a
        // destroyed window.
        if(pop != null) {
            pop.dismiss();
        }

        super.onDestroy();
    }
}
