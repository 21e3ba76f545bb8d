/*
 * Serializes GATT reads and writes for one BLE device by wrapping each request in a command and
 * submitting it to the inherited CommandQueue. Each command makes exactly one BluetoothGatt call
 * in execute and logs its outcome in onStatus. The device object supplies the readable names of
 * characteristics and descriptors used in those log lines. The public methods only create and
 * submit commands, and the inherited queue decides when execute runs and which status is reported.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import uk.co.galnorio.thermalib.util.CommandQueue;

@SuppressLint("NewApi")
class GattCommandQueue extends CommandQueue implements GattOperations {

    /**
     * Both references are final and are shared by every command created later through the inner
     * classes.
     */
    GattCommandQueue(BluetoothGatt gatt, BluetoothLeDevice device) {
        this.gatt = gatt;
        this.device = device;
    }

    private void logCharacteristic(String command, BluetoothGattCharacteristic characteristic, Status status) {
        logResult(String.format("characteristic %s", command), describeCharacteristic(characteristic), status);
    }

    private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device.describeCharacteristic(characteristic);
    }

    private void logDescriptor(String command, BluetoothGattDescriptor descriptor, CommandQueue.Status status) {
        logResult(String.format("descriptor %s", command), describeDescriptor(descriptor), status);
    }

    private String describeDescriptor(BluetoothGattDescriptor descriptor) {
        return device.describeDescriptor(descriptor);
    }

    /**
     * SUCCEEDED and QUEUE_ACCEPTED are logged at debug level. FAILED and QUEUE_REJECTED go to the
     * error log. Any other status keeps "NONE STATUS" at debug level.
     */
    private void logResult(String command, String which, CommandQueue.Status status) {
        String statusString = "NONE STATUS";
        boolean isError = false;
        switch (status) {
            case SUCCEEDED:
                statusString = "ACCEPTED";
                break;
            case QUEUE_ACCEPTED:
                statusString = "QUEUED";
                break;
            case FAILED:
                statusString = "REJECTED";
                isError = true;
                break;
            case QUEUE_REJECTED:
                statusString = "Q REJECTED";
                isError = true;
                break;
        }
        // For example, a queued write logs "characteristic write:QUEUED:" followed by the device's
        // description.
        String msg = String.format("%s:%s:%s", command, statusString, which);
        if (isError) Log.e("BLECommandQueue", msg);
        else Log.d("BLECommandQueue", msg);
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        submit(new WriteCharacteristicCommand(characteristic));
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        submit(new WriteDescriptorCommand(descriptor));
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        submit(new ReadCharacteristicCommand(characteristic));
    }

    /**
     * Inner classes are non-static so that execute can reach the outer gatt field and onStatus can
     * reach the logging helpers.
     */
    private class WriteDescriptorCommand extends AsyncCommand {
        private final BluetoothGattDescriptor descriptor;

        WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public boolean execute() {
            // BluetoothGatt returns whether the operation was started, not whether it finished;
            // completion arrives later through the GATT callback.
            return gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onStatus(CommandQueue.Status status) {
            logDescriptor("write", descriptor, status);
        }
    }

    private class WriteCharacteristicCommand extends AsyncCommand {
        private final BluetoothGattCharacteristic characteristic;

        WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public boolean execute() {
            return gatt.writeCharacteristic(characteristic);
        }

        @Override
        public void onStatus(CommandQueue.Status status) {
            logCharacteristic("write", characteristic, status);
        }
    }

    private class ReadCharacteristicCommand extends AsyncCommand {
        private final BluetoothGattCharacteristic characteristic;

        ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public boolean execute() {
            return gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onStatus(CommandQueue.Status status) {
            logCharacteristic("read", characteristic, status);
        }
    }

    /**
     * Declared last but assigned once in the constructor, before any command can be submitted.
     */
    private final BluetoothGatt gatt;
    private final BluetoothLeDevice device;
}
