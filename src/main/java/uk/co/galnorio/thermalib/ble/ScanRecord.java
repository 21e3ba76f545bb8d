/*
 * Parses raw Bluetooth LE advertisement bytes into an immutable record. parseFromBytes walks the
 * AD structures one after another. Each known type fills a local: flags, service UUID lists, local
 * name, transmit power, service data or manufacturer data. Unknown types are skipped by their
 * length. parseServiceUuids, parseUuid, littleEndian and extractBytes do the byte work. Any
 * RuntimeException during the walk gives a record with every field empty, not a partial one.
 */
package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The contents of a Bluetooth LE advertisement (with its scan response): a sequence of AD
 * structures, each a length byte, then a type byte and length - 1 bytes of data.
 */
public final class ScanRecord {

    /**
     * AD type numbers as they appear in the type byte of each structure.
     */
    private static final int DATA_TYPE_FLAGS = 0x01;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** 16- and 32-bit UUIDs are short forms of 0000xxxx-0000-1000-8000-00805F9B34FB. */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    /**
     * -1 means no flags structure was seen.
     */
    private final int advertiseFlags;
    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> serviceData;
    /**
     * Integer.MIN_VALUE means no power level was advertised, since any real value fits in a signed
     * byte.
     */
    private final int txPowerLevel;
    private final String deviceName;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData,
                       Map<ParcelUuid, byte[]> serviceData, int advertiseFlags, int txPowerLevel, String deviceName) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerData;
        this.serviceData = serviceData;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.deviceName = deviceName;
    }

    /**
     * Parses the raw advertisement. A zero length byte ends it (the rest is padding). A structure
     * that runs past the end gives an empty record. Null gives null.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        // These starting values are what the getters report for any type that never appears.
        int advertiseFlag = -1;
        int txPowerLevel = Integer.MIN_VALUE;
        String localName = null;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        // LinkedHashMap keeps service data in the order it was advertised.
        Map<ParcelUuid, byte[]> serviceData = new LinkedHashMap<>();

        int currentPos = 0;
        try {
            while (currentPos < scanRecord.length) {
                // The length counts the type byte plus the data. For example, 02 01 06 gives
                // length 2, type 0x01 and one data byte 06, so the flags are 6.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                // dataLength excludes the type byte, so currentPos already points at the data when
                // the type is switched on.
                int dataLength = length - 1;
                // A length byte that is the last byte of the array makes this read throw, and the
                // catch returns the empty record.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                // The check rejects any structure whose declared data would run past the array,
                // before any field is read.
                if (currentPos + dataLength > scanRecord.length) {
                    throw new IndexOutOfBoundsException("AD structure runs past the end");
                }

                switch (fieldType) {
                    case DATA_TYPE_FLAGS:
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength), StandardCharsets.UTF_8);
                        break;
                    case DATA_TYPE_TX_POWER_LEVEL:
                        // The byte is read signed, so 0xF4 gives -12.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case DATA_TYPE_SERVICE_DATA_16_BIT:
                    case DATA_TYPE_SERVICE_DATA_32_BIT:
                    case DATA_TYPE_SERVICE_DATA_128_BIT: {
                        // The UUID width comes from the type: 2 bytes for 0x16, 4 for 0x20 and 16
                        // for 0x21. The data after the UUID is stored under it.
                        int uuidLength = (fieldType == DATA_TYPE_SERVICE_DATA_16_BIT) ? 2
                                : (fieldType == DATA_TYPE_SERVICE_DATA_32_BIT) ? 4 : 16;
                        ParcelUuid uuid = parseUuid(extractBytes(scanRecord, currentPos, uuidLength));
                        // When dataLength is shorter than the UUID, the negative length throws.
                        // The catch then gives the empty record.
                        serviceData.put(uuid, extractBytes(scanRecord, currentPos + uuidLength, dataLength - uuidLength));
                        break;
                    }
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA: {
                        // The company identifier is the first two bytes, little endian.
                        int companyId = ((scanRecord[currentPos + 1] & 0xFF) << 8) | (scanRecord[currentPos] & 0xFF);
                        // Bytes 34 12 AA give company id 0x1234 with data [AA]. A later structure
                        // with the same company id replaces the earlier one.
                        manufacturerData.put(companyId, extractBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    }
                    default:
                        break;
                }
                // Every structure, known or not, is skipped by its data length, so the loop always
                // lands on the next length byte.
                currentPos += dataLength;
            }

            // An empty UUID list is stored as null; the maps stay empty but non-null.
            return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, serviceData,
                    advertiseFlag, txPowerLevel, localName);
        } catch (RuntimeException e) {
            Log.e("ScanRecord", "Unable to parse scan record: " + Arrays.toString(scanRecord));
            // The whole record is dropped rather than keeping what was parsed before the bad
            // structure.
            return new ScanRecord(null, new SparseArray<byte[]>(), new LinkedHashMap<ParcelUuid, byte[]>(),
                    -1, Integer.MIN_VALUE, null);
        }
    }

    /** The flags structure's value, or -1 when none was advertised. */
    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    /** The advertised service UUIDs, or null when none were advertised. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /** Manufacturer data keyed by company identifier. */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /** The data after the company identifier, or null when that company sent none. */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    /** Transmit power in dBm, or Integer.MIN_VALUE when not advertised. */
    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    /** The local name, or null when not advertised. */
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "ScanRecord [mAdvertiseFlags=" + advertiseFlags + ", mServiceUuids=" + serviceUuids
                + ", mManufacturerSpecificData=" + BluetoothLeUtils.toString(manufacturerSpecificData)
                + ", mServiceData=" + BluetoothLeUtils.toString(serviceData)
                + ", mTxPowerLevel=" + txPowerLevel + ", mDeviceName=" + deviceName + "]";
    }

    private static void parseServiceUuids(byte[] scanRecord, int pos, int dataLength, int uuidLength,
                                          List<ParcelUuid> serviceUuids) {
        // Trailing bytes too few for a whole UUID are ignored: 5 bytes of 16-bit UUIDs give two
        // UUIDs.
        while (dataLength >= uuidLength) {
            serviceUuids.add(parseUuid(extractBytes(scanRecord, pos, uuidLength)));
            dataLength -= uuidLength;
            pos += uuidLength;
        }
    }

    /**
     * A 2, 4 or 16 byte UUID in little-endian order; the short forms are placed in the base UUID.
     */
    private static ParcelUuid parseUuid(byte[] bytes) {
        long msb;
        long lsb;
        if (bytes.length == 16) {
            // In a 128-bit UUID sent little endian, the first 8 bytes are the least significant
            // half.
            lsb = littleEndian(bytes, 0, 8);
            msb = littleEndian(bytes, 8, 8);
        } else if (bytes.length == 2 || bytes.length == 4) {
            // The short value is shifted into bits 32 to 63 and added to the base. Bytes 34 12
            // give 0x1234, so the result is 00001234-0000-1000-8000-00805f9b34fb.
            msb = BASE_UUID.getMostSignificantBits() + (littleEndian(bytes, 0, bytes.length) << 32);
            lsb = BASE_UUID.getLeastSignificantBits();
        } else {
            // Any other width throws, and parseFromBytes turns that into an empty record.
            throw new IllegalArgumentException("UUID length " + bytes.length);
        }
        return new ParcelUuid(new UUID(msb, lsb));
    }

    private static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        // The loop starts at the last byte, so bytes[offset] ends up least significant: 34 12
        // gives 0x1234.
        for (int i = count - 1; i >= 0; --i) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        // The copy is the caller's own array, so later changes to scanRecord do not reach the
        // parsed data.
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }
}
