/*
 * Formats the manufacturer data and service data maps of a scan record for logs and
 * ScanRecord.toString. Each byte array is printed with Arrays.toString, and a null map prints as
 * "null".
 */
package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Readable forms of the data maps of a scan record.
 */
public class BluetoothLeUtils {

    /**
     * Manufacturer data as {companyId=[bytes], ...}; "null" for no map.
     */
    public static String toString(SparseArray<byte[]> array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        // SparseArray keeps its keys in ascending order, so entries print by company id.
        for (int i = 0; i < array.size(); ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            // The key prints in decimal: company id 0x1234 with bytes 1 and 2 gives 4660=[1, 2].
            sb.append(array.keyAt(i)).append('=').append(Arrays.toString(array.valueAt(i)));
        }
        return sb.append('}').toString();
    }

    /**
     * Service data as {uuid=[bytes], ...}; "null" for no map.
     */
    public static String toString(Map<ParcelUuid, byte[]> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        // The iterator is used so a separator goes only between entries; order follows the map's
        // own iteration order.
        Iterator<Map.Entry<ParcelUuid, byte[]>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ParcelUuid, byte[]> entry = it.next();
            // The key prints as the full UUID string.
            sb.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
