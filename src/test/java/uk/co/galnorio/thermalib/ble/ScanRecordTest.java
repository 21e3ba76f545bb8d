package uk.co.galnorio.thermalib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    @Test
    public void advertisementStructuresAreParsed() {
        byte[] ad = {
            2, 0x01, 0x06,                                   // flags
            5, 0x03, 0x0f, 0x18, 0x0a, 0x18,                 // 16-bit UUIDs 180f, 180a
            17, 0x07, 0x00, (byte) 0xd7, 0x7a, (byte) 0xb8, 0x4d, 0x52, 0x45, 0x48,
                0x54, 0x45, 0x55, 0x4c, 0x42, 0x49, 0x54, 0x45, // 128-bit UUID
            5, 0x16, 0x0f, 0x18, 0x55, 0x56,                 // service data of 180f
            6, (byte) 0xff, 0x76, 0x03, 1, 2, 3,             // manufacturer 0x0376
            2, 0x0a, (byte) 0xf4,                            // tx power -12
            4, 0x09, 'P', 'r', 'b',                          // complete local name
            0, 0, 0                                          // padding
        };
        ScanRecord r = ScanRecord.parseFromBytes(ad);

        assertEquals(6, r.getAdvertiseFlags());
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("45544942-4c55-4554-4845-524db87ad700")), r.getServiceUuids());
        assertArrayEquals(new byte[] { 0x55, 0x56 },
                r.getServiceData().get(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
        assertArrayEquals(new byte[] { 1, 2, 3 }, r.getManufacturerSpecificData(0x0376));
        assertNull(r.getManufacturerSpecificData(0x004c));
        assertEquals(-12, r.getTxPowerLevel());
        assertEquals("Prb", r.getDeviceName());
        assertEquals("{886=[1, 2, 3]}", BluetoothLeUtils.toString(r.getManufacturerSpecificData()));

        // A structure running past the end gives an empty record; nothing advertised gives the
        // "absent" values.
        ScanRecord cut = ScanRecord.parseFromBytes(new byte[] { 6, (byte) 0xff, 0x76, 0x03 });
        assertNull(cut.getManufacturerSpecificData(0x0376));
        ScanRecord empty = ScanRecord.parseFromBytes(new byte[0]);
        assertNull(empty.getServiceUuids());
        assertNull(empty.getDeviceName());
        assertEquals(-1, empty.getAdvertiseFlags());
        assertEquals(Integer.MIN_VALUE, empty.getTxPowerLevel());
    }
}
