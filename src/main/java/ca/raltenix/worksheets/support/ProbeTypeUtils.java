package ca.raltenix.worksheets.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ca.raltenix.worksheets.enums.ProbeTypeEnum;
import ca.raltenix.worksheets.service.impl.BluethermBLEServiceImpl;
import ca.raltenix.worksheets.service.impl.BluethermServiceImpl;
import ca.raltenix.worksheets.service.impl.IRSensorBLEServiceImpl;

/**
 * Maps the stored probe preference onto one of the singleton probe services.
 */
public class ProbeTypeUtils {

    /**
     * Returns the user selected probe type from the app preferences.
     * @param context The current context, usually the activity
     * @return The user selected probe type
     */
    public static ProbeTypeEnum getProbeType(Context context) {
        final Context app = context.getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The preference is stored as a string and defaults to id "1". A value that is not numeric
        // makes parseInt throw NumberFormatException.
        final String probeTypeString = prefs.getString("kbfsm_probe_type", "1");

        final Integer probeTypeId = Integer.parseInt(probeTypeString);

        return ProbeTypeEnum.getById(probeTypeId);
    }

    /**
     * Returns the user selected probe interface of the proper type.
     * @param context The current context, usually the activity
     * @return The user selected probe interface
     */
    public static ProbeInterface getProbeInterface(Context context) {
        final ProbeTypeEnum probeType = getProbeType(context);
        ProbeInterface probeInterface = null;

        // A null probe type from getById would throw here. A type with no case leaves the result
        // null.
        switch (probeType) {
            case BLUETHERM_BT:
                probeInterface = BluethermServiceImpl.INSTANCE;
                break;
            case BLUETHERM_BLE:
                probeInterface = BluethermBLEServiceImpl.INSTANCE;
                break;
            case IR_SENSOR:
                probeInterface = IRSensorBLEServiceImpl.INSTANCE;
                break;
        }

        return probeInterface;
    }
}
