/*
 * Static helpers for the library: null-tolerant strings, a throw for unimplemented features, debug
 * logging under a TIMING tag, byte-range comparison, fixed-length string encoding into byte
 * buffers and back, and names for Bluetooth profile connection states. Each method stands alone
 * and none keeps state.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothProfile;
import androidx.annotation.Nullable;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;

class LibUtil
{
    public static String toStringOrNull(@Nullable Object o)
    {
        // Returns the literal "<null>" rather than null, so the result can go straight into log
        // text.
        return (o == null) ? "<null>" : o.toString();
    }

    static void failUnimplemented(String featureName)
    {
        // Always throws, so a caller never returns from it; for example "scan" gives the message
        // "scan: unimplemented".
        throw new IllegalStateException(String.format("%s: unimplemented", featureName));
    }

    static void logTiming(Device d, String msg)
    {
        logPair("TIMING", d.getDeviceName(), msg);
    }

    private static void logPair(String tag, String msg1, String msg2)
    {
        // Each entry reads "first:second", so a timing line shows the device name, a colon, then
        // the message.
        String msg = msg1 + ":" + msg2;
        Log.d(tag, msg);
    }

    static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int len)
    {
        // True only when all len bytes match; running past the end of either array stops the loop
        // early and gives false, and a len of 0 gives true. Example: a = {1,2,3} at offset 1
        // against b = {2,3} at offset 0 matches for len 2, but len 3 runs out of b with i = 2 and
        // returns false.
        boolean eq = false;
        int i = 0;

        while ((i < len) &&
               (aOffset < a.length) &&
               (bOffset < b.length) &&
                (a[aOffset] == b[bOffset])) {
            i++;
            aOffset++;
            bOffset++;
        }

        if (i == len) {
            eq = true;
        }
        
        return eq;
    }

    static byte[] writeStringBytes(String s, byte[] array, int offset, int requestedLength, Charset encoding)
    {
        byte[] strBytes = s.getBytes(encoding);

        // Trim characters until string length fits array length
        while (strBytes.length > requestedLength) {
            // Removes one character per pass, not one byte, so with a multi-byte charset the byte
            // count can fall by more than one; "Hello" with a length of 3 in ASCII ends as "Hel".
            s = s.substring(0, s.length() - 1);
            strBytes = s.getBytes(encoding);
        }

        // Pad with zeros up to the requested length
        if (strBytes.length < requestedLength) {
            // Arrays.copyOf fills the new bytes with zeros, so "Hi" with a length of 5 becomes
            // 'H', 'i', 0, 0, 0.
            strBytes = Arrays.copyOf(strBytes, requestedLength);
        }

        // Make sure buffer large enough
        if (array.length < offset + strBytes.length) {
            // Growing makes a new array, so callers must use the returned array; a 4-byte array
            // written at offset 2 with length 8 comes back 10 bytes long.
            array = Arrays.copyOf(array, offset + strBytes.length);
        }

        System.arraycopy(strBytes, 0, array, offset, strBytes.length);

        return array;
    }

    static String readStringBytes(byte[] buffer, int strStart, int strLength, Charset encoding)
    {
        String text = "";

        // A null buffer, a negative start or a length of zero or less gives ""; a range past the
        // buffer's end makes System.arraycopy throw IndexOutOfBoundsException.
        if ((buffer != null) && (strStart >= 0) && (strLength > 0)) {
            byte[] strBytes = new byte[strLength];
            System.arraycopy(buffer, strStart, strBytes, 0, strLength);
            text = new String(strBytes, encoding);
        }

        return text;
    }

    static String connectionStateName(int state)
    {
        // Any value other than the four BluetoothProfile states keeps the name "UNKNOWN".
        String name = "UNKNOWN";

        switch (state) {
        case BluetoothProfile.STATE_DISCONNECTED:
            name = "DISCONNECTED";
            break;
        case BluetoothProfile.STATE_CONNECTING:
            name = "CONNECTING";
            break;
        case BluetoothProfile.STATE_CONNECTED:
            name = "CONNECTED";
            break;
        case BluetoothProfile.STATE_DISCONNECTING:
            name = "DISCONNECTING";
            break;
        }

        return name;
    }
}
