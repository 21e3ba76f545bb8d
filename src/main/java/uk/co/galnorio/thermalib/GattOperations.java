package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT writes that the protocols send through their device's command queue.
 */
interface GattOperations {

    /** Sends the characteristic's cached value to the device. */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic);

    /** Sends the descriptor's cached value to the device. */
    void writeDescriptor(BluetoothGattDescriptor descriptor);
}
