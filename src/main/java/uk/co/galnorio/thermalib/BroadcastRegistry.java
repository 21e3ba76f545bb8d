/*
 * Holds one shared IntentFilter listing the library's broadcast actions and registers device
 * receivers for them with LocalBroadcastManager, so they get only broadcasts sent inside this
 * process.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers device receivers for the library's local broadcasts.
 */
class BroadcastRegistry {
    /**
     * Built once by the static block and shared by every registration; it includes every action
     * DeviceBase sends, plus others.
     */
    private static IntentFilter actionFilter = new IntentFilter();

    static {
        actionFilter.addAction("uk.co.galnorio.thermalib.dnew");
        actionFilter.addAction("uk.co.galnorio.thermalib.ddel");
        actionFilter.addAction("uk.co.galnorio.thermalib.dscncmplt");
        actionFilter.addAction("uk.co.galnorio.thermalib.dcnxchng");
        actionFilter.addAction("uk.co.galnorio.thermalib.dmsg");
        actionFilter.addAction("uk.co.galnorio.thermalib.dupd");
        actionFilter.addAction("uk.co.galnorio.thermalib.drfrcmplt");
        actionFilter.addAction("uk.co.galnorio.thermalib.dnot");
        actionFilter.addAction("uk.co.galnorio.thermalib.dscnerr");
        actionFilter.addAction("uk.co.galnorio.thermalib.drssi");
        actionFilter.addAction("uk.co.galnorio.thermalib.dbat");
        actionFilter.addAction("uk.co.galnorio.thermalib.unxdscn");
        actionFilter.addAction("uk.co.galnorio.thermalib.drdy");
    }

    static void registerReceiver(Context context, DeviceReceiver br) {
        LocalBroadcastManager
            .getInstance(context)
            .registerReceiver(br, actionFilter);
    }

    static void unregisterReceiver(Context context, Object br) {
        // Takes any Object; anything that is not a BroadcastReceiver is ignored without error.
        if (br instanceof BroadcastReceiver) {
            LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver((BroadcastReceiver) br);
        }
    }
}
