/*
 * Adapts one Android BluetoothDevice to the library's Device abstraction over a BLE GATT link.
 * requestConnection opens the GATT with a single GattCallback and a new command queue, and the
 * callback then drives the whole setup. On connect it resets to the device-info protocol (version
 * 0) and starts service discovery. Discovery queues reads of every readable characteristic, and a
 * version code found in a read installs a settings protocol and queues that protocol's reads. A
 * final queued command then checks the required services and marks the device ready. The
 * characteristic sets filled by findCharacteristic, the two current protocols, the queue and the
 * notificationsEnabled gate are shared by all of these steps, and GattSensor passes each
 * per-sensor call to the settings protocol by index.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.galnorio.thermalib.ble.BluetoothLeUtils;
import uk.co.galnorio.thermalib.ble.ScanRecord;
import uk.co.galnorio.thermalib.util.CommandQueue;

/** This class wraps and encapsulates the Android Bluetooth LE GATT API and provides a useful
 * abstraction for clients to use with minimum fuss.
 * The most complicated method to get your head round is
 * {@link GattCallback#onServicesDiscovered(BluetoothGatt, int)}
 * which orchestrates the initialisation and startup of the BLE device.
 *
 */

@SuppressLint("DefaultLocale")
class BluetoothLeDevice extends DeviceBase {
  private static final String TAG = "BLEDevice";

  /** UUID for the client characteristic which is necessary for notifications. */
  private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
      .fromString("00002902-0000-1000-8000-00805f9b34fb");

  /** Time over which a dropped connection is re-tried (so this includes connect durations) */
  private static final long MAX_CONNECT_TIME_MS = 5000;

  /**
   * Advertisement data captured when the device was found; it is read only by description(), which
   * reports a null record as absent.
   */
  private ScanRecord scanRecord;

  /**
   * Source of the device name and the target of every connectGatt call.
   */
  private final BluetoothDevice mBluetoothDevice;
  /**
   * Created once in the constructor and reused for every reconnect, so all GATT instances report
   * to the same handler.
   */
  private final BluetoothGattCallback mGattCallback;
  /**
   * Null whenever no link is open; connect() replaces it and closeGatt() closes it and sets it
   * back to null.
   */
  private BluetoothGatt mGatt;
  /** Queue of pending Gatt commands */
  private GattCommandQueue queue;

  /** Connection status, the BluetoothProfile state of the GATT link; while a GATT exists,
   * STATE_CONNECTING or STATE_CONNECTED makes a connection request be ignored. */
  private int connectionStatus = BluetoothProfile.STATE_DISCONNECTED;

  /**
   * Stays false from each new connection until finishInitialisation. While false it suppresses
   * broadcastUpdate and the handling of setting notifications, so clients see nothing during the
   * initial reads.
   */
  private boolean notificationsEnabled = false;
  /**
   * Set to 2 by requestConnection and decremented by retryOrDisconnect, so one request allows at
   * most two automatic reconnects.
   */
  private int connectRetries = 0;
  /**
   * Wall-clock time of the last connection request; retries are allowed only within
   * MAX_CONNECT_TIME_MS of it.
   */
  private long connectStartTime = 0;

  /** A 'null implementation' of protocols. This allows processing to continue safely
   * if no protocol is bound.
   */
  private NullProtocol nullProtocol = new NullProtocol();

  /**
   * Starts as the null protocol and is replaced by a DeviceInfoProtocol whenever version 0 is set,
   * which resetProtocol does on each connect.
   */
  private GattProtocolBase.DeviceInfoApi infoProtocol = nullProtocol;

  /**
   * Starts as the null protocol and is replaced only when version 1, 2 or 3 is set. Version 0
   * leaves it unchanged, so an instance from a previous connection survives until the next
   * upgrade.
   */
  private GattProtocolBase.SensorApi settingsProtocol = nullProtocol;

  /**
   * Accumulated by addBindings and used only by findBinding to name characteristics in log text;
   * nothing in this class removes entries.
   */
  private Set<CharacteristicBinding> bindings = new HashSet<>();

  /**
   * Display names keyed by UUID, looked up by getServiceName for service and descriptor UUIDs
   * alike; names that are not found show as "unknown".
   */
  private HashMap<UUID, String> serviceNames = new HashMap<>();

  /**
   * These five sets are filled by findCharacteristic according to each binding's flags and are
   * emptied together by clearCharacteristicSets, both on a protocol reset and when the GATT is
   * closed.
   */
  private Set<BluetoothGattCharacteristic> allCharacteristics = new HashSet<>();
  private Set<BluetoothGattCharacteristic> readableCharacteristics = new HashSet<>();
  private Set<BluetoothGattCharacteristic> writableCharacteristics = new HashSet<>();
  private Set<BluetoothGattCharacteristic> notifiableCharacteristics = new HashSet<>();
  private Set<BluetoothGattCharacteristic> indicatableCharacteristics = new HashSet<>();

  /**
   * -1 until the first setProtocolVersion; each connection then resets it to 0, and a version code
   * read from the device raises it.
   */
  private int protocolVersion = -1;

  // Collecting all of the characteristic sets allows us to reset them all in one go.
  private Collection<?>[] allSets = new Collection<?>[] { allCharacteristics, readableCharacteristics,
    writableCharacteristics, notifiableCharacteristics, indicatableCharacteristics };

  /** This class simply implements the callbacks. */
  private class GattCallback extends BluetoothGattCallback {

    /**
     * Resets the queue and records the raw profile state before mapping it to a library state. A
     * failed status is only logged, and the new state is still processed.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      DeviceBase device = BluetoothLeDevice.this;
      Log.i(TAG, String.format("Device connection state %s => %s", device.getDeviceName(),
          LibUtil.connectionStateName(newState)));
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(TAG,
            String.format("Connection to device '%s' (Address: %s) failed",
                device.getDeviceName(), device.getDeviceAddress()));
      }
      Device.ConnectionState state;
      // Commands still pending belong to the previous link state, so they are dropped before the
      // state changes.
      resetQueue();
      connectionStatus = newState;
      switch (newState) {
        case BluetoothProfile.STATE_CONNECTED:
          LibUtil.logTiming(BluetoothLeDevice.this, "BLE State -> connected - reset and start service discovery");
          // Clears the characteristic sets and installs a fresh info protocol at version 0. Any
          // version code read afterwards therefore differs from the current one and triggers
          // upgradeProtocol.
          resetProtocol();
          state = Device.ConnectionState.CONNECTED;
          // Client broadcasts stay off until finishInitialisation, so the reads made during setup
          // are not reported.
          setNotificationsEnabled(false);
          gatt.discoverServices();
          break;

        case BluetoothProfile.STATE_DISCONNECTING:
          LibUtil.logTiming(BluetoothLeDevice.this, "BLE State -> disconnecting");
          state = Device.ConnectionState.DISCONNECTING;
          break;

        case BluetoothProfile.STATE_CONNECTING:
          LibUtil.logTiming(BluetoothLeDevice.this, "BLE State -> connecting");
          state = Device.ConnectionState.CONNECTING;
          break;

        case BluetoothProfile.STATE_DISCONNECTED:
          LibUtil.logTiming(BluetoothLeDevice.this, "BLE State -> disconnected");
          // This may start a reconnect and report CONNECTING instead of DISCONNECTED.
          state = retryOrDisconnect();
          break;

        default:
          LibUtil.logTiming(BluetoothLeDevice.this, "BLE State -> unknown");
          state = Device.ConnectionState.UNKNOWN;
          break;
      }
      // Readiness is only ever set true in finishInitialisation, so every other state clears it.
      if (state != Device.ConnectionState.CONNECTED) {
        setReadyState(false);
      }
      setConnectionState(state);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        // A failed RSSI read is reported as RSSI_UNAVAIL instead of a reading.
        rssi = RSSI_UNAVAIL;
      }
      // The cached value is stored before listeners are told, so a listener that reads it back
      // sees the new reading.
      setRssi(rssi);
      broadcastRssi(rssi);
    }

    /**
     * Proceeds with whatever services the GATT now lists, whatever the discovery status.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      LibUtil.logTiming(BluetoothLeDevice.this, "Service discovery complete");
      List<BluetoothGattService> servicesList = gatt.getServices();
      Log.d(TAG, String.format("onServicesDiscovered: %d services", servicesList.size()));
      logServices(servicesList);

      // The info protocol sees the GATT before any read is queued, because startInitialRead reads
      // only characteristics that are already in readableCharacteristics.
      bindInfoProtocol(gatt);
      setConnectionState(Device.ConnectionState.CONNECTED);

      // The callbacks for these reads carry the version code that selects the settings protocol.
      startInitialRead();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

      // The queue advances first, whether or not the read succeeded, so a failed read does not
      // stall the commands behind it.
      queue.submitNext();

      Log.d(TAG, String.format("Characteristic read %s for %s",
          ((status == BluetoothGatt.GATT_SUCCESS) ? "succeeded" : "failed"),
          describeCharacteristic(characteristic)));

      // The info protocol maps the characteristic to a code: -1 means this read carried no
      // version, -2 means the device is unsupported, and any other value is a version number. For
      // example, reading 2 while the current version is 0 installs a SensorProtocol.
      int protocolVersion = readProtocolVersion(characteristic);
      switch (protocolVersion) {
        case -1 : // no code was provided
          break;
        case -2 :
          // Closes the GATT and reports UNSUPPORTED. The queued reads have no link after this.
          markUnsupported();
          break;
        default:
          upgradeProtocol(gatt, protocolVersion);
          broadcastUpdate();
      }
    }

    /** Try to upgrade the protocol - if the given protocol is different from the current
     * one. We stay with the current protocol if the given one is not supported. We initialise
     * all of the bindings for the protocol, read all meta-data for the new protocol, and do any
     * (new) protocol-specific initialisation.
     * @param gatt the GATT for the device
     * @param protocolVersion the protocol version that we should be using
     */
    private void upgradeProtocol(BluetoothGatt gatt, int protocolVersion) {
      // A code equal to the current version does nothing, so re-reading the version characteristic
      // is harmless. An unrecognised code leaves the version unchanged, and the steps below then
      // run with the existing settings protocol.
      if (protocolVersion != getCurrentProtocolVersion()) {
        Log.i(TAG, String.format("ATTEMPT UPGRADING PROTOCOL FROM %d to %d",
            getCurrentProtocolVersion(),
            protocolVersion));

        setProtocolVersion(protocolVersion);

        // Initialise the protocol
        bindSettingsGatt(gatt);

        // queueReads keeps only those of these characteristics that are also in
        // readableCharacteristics.
        Collection<BluetoothGattCharacteristic> characteristics =
            ((GattProtocolBase) settingsProtocol).getCharacteristics();
        LibUtil.logTiming(BluetoothLeDevice.this, "Read protocol characteristics");
        queueReads(characteristics);

        // protocol-specific init (always required at the end of a protocol read)
        queue.submit(new CommandQueue.SyncCommand() {
          @Override
          public boolean execute() {
            finishInitialisation();
            return true;
          }
          @Override
          public void onComplete(CommandQueue.Status status) {
            Log.d(TAG, String.format("READY Notification: Status : %s", status.toString()));
          }
        });
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // The queue advances before the write result is examined; only a successful write triggers
      // the gated update broadcast.
      queue.submitNext();
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(TAG, String.format("Characteristic write failed for %s",
            describeCharacteristic(characteristic)));
      } else {
        Log.d(TAG, String.format("Characteristic write succeeded for %s",
            describeCharacteristic(characteristic)));
        broadcastUpdate();
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

      // The settings protocol decides which characteristics carry setting notifications. Other
      // changes are treated as plain value updates.
      if (isSettingCharacteristic(characteristic)) {

        // Setting notifications that arrive before initialisation finishes are dropped without
        // being decoded.
        if (notificationsEnabled) {

          // Handle notification for a setting
          int notificationType = getNotificationType(characteristic);
          byte[] value = readSettingValue(characteristic);
          broadcastNotification(notificationType, value);

          // When the device reports an invalid setting, every readable characteristic is re-read.
          if (notificationType == Device.NotificationType.INVALID_SETTING) {
            Log.e(TAG, "DEVICE DETECTED INVALID SETTING. Re-syncing all values...");
            refresh();
          }

        }

      } else {

        // A battery change also sends a battery broadcast with the freshly parsed level, ahead of
        // the general update.
        if (infoProtocol.isBatteryCharacteristic(characteristic)) {
          broadcastBattery(getBatteryLevel());
        }

        broadcastUpdate();

      }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      // The queue advances for both success and failure; a descriptor read only produces a log
      // entry.
      queue.submitNext();
      Log.d(TAG, String.format("Descriptor read %s for %s. Status=%d",
          (status == BluetoothGatt.GATT_SUCCESS) ? "succeeded" : "failed",
              describeDescriptor(descriptor),
              status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      // The queue advances before the result is checked so that later commands proceed even after
      // a failed write.
      queue.submitNext();
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(TAG, String.format("Write of descriptor %s failed",
            describeDescriptor(descriptor)));
      } else {
        Log.d(TAG, String.format("Write of descriptor %s succeeded",
            describeDescriptor(descriptor)));

        // Local notification delivery is switched on only for a client-configuration descriptor
        // whose written value agrees with the notify and indicate sets. For example, a value of
        // 0x01 on a characteristic that is in the notifiable set but not the indicatable set
        // passes.
        if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG) && isDescriptorConsistent(descriptor)) {
          enableNotifications(descriptor.getCharacteristic());
        }
      }
    }

  }  // private class GattCallback extends BluetoothGattCallback

  /**
   * The device address becomes the base identity, and no GATT is opened until requestConnection.
   */
  BluetoothLeDevice(Context context, BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {
    super(context, bluetoothDevice.getAddress(), ThermaLib.Transport.BLUETOOTH_LE);
    mBluetoothDevice = bluetoothDevice;
    this.scanRecord = scanRecord;
    mGattCallback = new GattCallback();
  }

  /**
   * Clears the contents of the shared sets rather than replacing them, so references already
   * handed out by the getters stay valid and become empty.
   */
  private void clearCharacteristicSets() {
    for(Collection<?> set : allSets) {
      set.clear();
    }
  }

  /**
   * Retries only a link that never got past CONNECTING, with retries left and within the time
   * window. For example, with a request at t=0, a drop at 1200 ms uses one retry (2 → 1), while a
   * drop at 5300 ms gives DISCONNECTED. A drop after CONNECTED always disconnects.
   */
  private Device.ConnectionState retryOrDisconnect() {
    Device.ConnectionState state;
    if ((getConnectionState() == Device.ConnectionState.CONNECTING)
        && (connectRetries > 0) && ((System.currentTimeMillis() - connectStartTime) < MAX_CONNECT_TIME_MS)) {
      connectRetries--;
      connect();
      state = Device.ConnectionState.CONNECTING;
      Log.i(TAG, String.format("Retrying connection to device: %s", getDeviceName()));
    } else {
      state = Device.ConnectionState.DISCONNECTED;
      // The final disconnect is announced as unexpected and the GATT is closed, which also empties
      // the characteristic sets.
      broadcastUnexpectedDisconnect();
      closeGatt();
    }
    return state;
  }

  /**
   * Closing first means no further callbacks for this link are processed before the state is
   * reported.
   */
  private void markUnsupported() {
    closeGatt();
    setConnectionState(Device.ConnectionState.UNSUPPORTED);
  }

  /**
   * Turns on local delivery of onCharacteristicChanged for the characteristic; failure is only
   * logged. It is called only after the matching client-configuration descriptor write has
   * succeeded.
   */
  private void enableNotifications(BluetoothGattCharacteristic characteristic) {
    if (! mGatt.setCharacteristicNotification(characteristic, true)) {
      Log.e(TAG, String.format("set Notifications for characteristic failed! : %s",
          describeCharacteristic(characteristic)));
    } else {
      Log.d(TAG, String.format("set Notifications for characteristic succeeded : %s",
          describeCharacteristic(characteristic)));
    }
  }

  /**
   * Leaves the settings protocol in place; only the sets, the info protocol and the version number
   * are reset.
   */
  private void resetProtocol() {
    clearCharacteristicSets();
    setProtocolVersion(0);
  }

  /**
   * The queue is null until the first connect() creates it.
   */
  private void resetQueue() {
    if (queue != null) {
      queue.reset();
    }
  }

  @Override
  public void requestConnection() throws IllegalStateException, ThermaLibException {

    boolean proceed;

    if (mBluetoothDevice == null) {
      throw new IllegalStateException("BLEDevice: bad call to requestConnection");
    }
    LibUtil.logTiming(this, "Connection requested");
    // connectionStatus is the raw profile state updated by the callback, not the library
    // ConnectionState.
    if (mGatt != null) {

      // While a GATT exists, connecting or connected ignores the request, and every other value
      // reconnects from scratch.
      switch (connectionStatus) {

        // If we are connected, we don't need to connect again
        case BluetoothProfile.STATE_CONNECTING:
          Log.d(TAG, "Connection request received when already connected: ignoring request");
          proceed = false;
          break;
        case BluetoothProfile.STATE_CONNECTED:
          Log.d(TAG, "Connection request received when already connected: ignoring request");
          proceed = false;
          break;

        // Otherwise reconnect
        default :
          proceed = true;
          break;
      }

    } else {
      // there is no gatt
      proceed = true;
    }

    if (proceed) {
      // Each accepted request restarts the retry budget and the 5000 ms window used by
      // retryOrDisconnect.
      connectRetries = 2;
      connectStartTime = System.currentTimeMillis();
      connect();
    }
  }

  /**
   * Any existing GATT is closed first, so there is never more than one link. autoConnect is false,
   * so Android attempts a direct connection. The queue is rebuilt around the new GATT, and
   * connectionStatus is set at once so that repeated requests are ignored before the first
   * callback arrives.
   */
  private void connect() {
    closeGatt();
    LibUtil.logTiming(this, "New Gatt");
    mGatt = mBluetoothDevice.connectGatt(getContext(), false, mGattCallback);
    connectionStatus = BluetoothProfile.STATE_CONNECTING;
    queue = new GattCommandQueue(mGatt, this);
    setConnectionState(Device.ConnectionState.CONNECTING);
  }

  /**
   * The sets are cleared even when there is no GATT, and the queue is left alone; the next state
   * change or connect() deals with it.
   */
  private void closeGatt() {
    clearCharacteristicSets();
    if (mGatt != null) {
      mGatt.close();
    }
    mGatt = null;
  }

  /**
   * Closes the GATT instead of calling disconnect, so this method reports DISCONNECTED itself. It
   * does so even on the not-connected path.
   */
  @Override
  public void requestDisconnection() throws IllegalStateException {

    if (mGatt != null && isConnected()) {
      if (mGatt != null) {
        LibUtil.logTiming(this, "Disconnection requested");
        closeGatt();
      }
    } else {
      Log.e(TAG, "Disconnect requested when not connected");
    }
    setConnectionState(Device.ConnectionState.DISCONNECTED);
  }

  /** Set the current protocol version. Unknown protocol versions will not be set -
   * existing protocol will be maintained.
   *
   * @param newProtocolVersion protocol version to set
   */
  void setProtocolVersion(int newProtocolVersion) {

    // Version 0 installs only the info protocol, 1 installs BleDev9Protocol, and 2 and 3 share
    // SensorProtocol. Any other value restores the stored version, so for example
    // setProtocolVersion(7) with the current version 2 leaves it at 2.
    switch (newProtocolVersion) {
      case 0:
        infoProtocol = new DeviceInfoProtocol(this);
        break;
      case 1:
        settingsProtocol = new BleDev9Protocol(this);
        break;
      case 3:
      case 2:
        settingsProtocol = new SensorProtocol(this);
        break;
      default:
        newProtocolVersion = protocolVersion;
        break;
    }
    protocolVersion = newProtocolVersion;
  }


  /**
   * Returns the live set that findCharacteristic fills, not a copy.
   */
  Set<BluetoothGattCharacteristic> getNotifiableCharacteristics() {
    return notifiableCharacteristics;
  }

  Set<BluetoothGattCharacteristic> getIndicatableCharacteristics() {
    return indicatableCharacteristics;
  }

  /**
   * Merges rather than replaces: duplicate bindings collapse as the HashSet's equality decides,
   * and a later name for the same UUID overwrites the earlier one.
   */
  void addBindings(List<CharacteristicBinding> bindingList, Map<UUID, String> serviceNameMap) {

    for (CharacteristicBinding bind : bindingList) {
      bindings.add(bind);
    }

    for(Map.Entry<UUID, String> entry : serviceNameMap.entrySet()) {
      serviceNames.put(entry.getKey(), entry.getValue());
    }
  }

  private String getServiceName(UUID serviceUuid) {
    String result = serviceNames.get(serviceUuid);
    return (result == null) ? "unknown" : result;
  }

  /** Find the characteristic for the given binding and record it in the characteristic
   * sets that match the binding's flags.
   */
  protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, CharacteristicBinding binding) {
    BluetoothGattCharacteristic result = null;
    if (gatt != null) {
      // Searches only the binding's own service; the first characteristic whose UUID matches wins,
      // so when a UUID repeats in a service the first instance is used.
      BluetoothGattService service = gatt.getService(binding.getServiceUuid());
      if (service != null) {
        List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristicList) {
          UUID bindingUUID = binding.getCharacteristicUuid();
          UUID characteristicUUID = characteristic.getUuid();

          Log.d(TAG,
              String.format("COMPARING: binding UUID = \"%s\", service characteristic UUID = \"%s\"(instance %d)",
                  bindingUUID.toString(), characteristicUUID.toString(), characteristic.getInstanceId()));

          if (binding.getCharacteristicUuid().equals(characteristic.getUuid())) {
            Log.d(TAG, String.format("Found characteristic for %s", binding.getName()));
            result = characteristic;
            break;
          }
        }
      }
    }
    // A missing characteristic returns null and leaves every set unchanged.
    if (result == null) {
      Log.e(TAG, String.format("Could not find BLE characteristic for binding: %s", binding.toString()));
    } else {
      allCharacteristics.add(result);
      // Each flag bit adds the characteristic to one more set; a binding with FLAG_READ and
      // FLAG_NOTIFY, for instance, puts it in the all, readable and notifiable sets.
      int flags = binding.getFlags();
      if ((CharacteristicBinding.FLAG_READ & flags) != 0) {
        readableCharacteristics.add(result);
      }
      if ((CharacteristicBinding.FLAG_WRITE & flags) != 0) {
        writableCharacteristics.add(result);
      }
      if ((CharacteristicBinding.FLAG_NOTIFY & flags) != 0) {
        notifiableCharacteristics.add(result);
      }
      if ((flags & CharacteristicBinding.FLAG_INDICATE) != 0) {
        indicatableCharacteristics.add(result);
      }
    }
    return result;
  }

  /** Check whether the descriptor's value is consistent with whether or not
   * the related characteristic supports notifications or indications. Essentially
   * the notification and indication flags must be set if the other device supports
   * the related characteristic.
   *
   * @param descriptor a descriptor to check
   * @return true if it's consistent
   */
  boolean isDescriptorConsistent(BluetoothGattDescriptor descriptor) {
    // Bit 1 of the first value byte is the notify flag and bit 2 the indicate flag; each must
    // agree with membership of the matching set.
    return matchesFlag(descriptor, 1, notifiableCharacteristics) &&
           matchesFlag(descriptor, 2, indicatableCharacteristics);
  }

  /** Check whether the flag value is set in the descriptor. This should be in-line with
   * the given characteristic set. i.e. either both contain the characteristic or they
   * both don't.
   *
   * @param descriptor descriptor containing the value
   * @param flagValue value to check
   * @param set the characteristic set to check in combination with the flag value
   *
   * @return true if the flag's value is consistent
   */
  private boolean matchesFlag(BluetoothGattDescriptor descriptor, int flagValue,
      Set<BluetoothGattCharacteristic> set) {
    // A null descriptor or a null value counts as a zero byte, which reads as neither flag set.
    byte[] values = (descriptor == null) ? null : descriptor.getValue();
    byte b = (values == null) ? 0 : values[0];
    // The check passes only when the flag bit is present and the characteristic is in the set, or
    // when both are absent.
    boolean descriptorHasFlag = (b & flagValue) == flagValue;
    boolean inSet = set.contains(descriptor.getCharacteristic());
    return (descriptorHasFlag == inSet);
  }

  /**
   * Builds a log description with service and characteristic UUIDs, their known names, the
   * instance id, and the value both as a byte list and as text decoded with the platform charset.
   * For example, bytes [50, 51] show as "[50, 51]/23"; a null value shows "-".
   */
  String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
    UUID characteristicUUID = characteristic.getUuid();
    UUID serviceUUID = characteristic.getService().getUuid();

    String serviceUUIDName = getServiceName(serviceUUID);

    String characteristicValue = "-";
    String characteristicTextValue = "-";
    byte[] values = characteristic.getValue();
    if (values != null) {
      characteristicValue = Arrays.toString(values);
      characteristicTextValue = new String(values);
    }
    int instanceId = characteristic.getInstanceId();
    CharacteristicBinding binding = findBinding(characteristic);
    String characteristicName = (binding != null) ? binding.getName() : "unknown";
    return String.format("%s:%s (%s:%s)[%d] value %s/%s",
        serviceUUID.toString(), characteristicUUID.toString(), serviceUUIDName, characteristicName,
        instanceId, characteristicValue, characteristicTextValue
        );
  }

  /**
   * The descriptor UUID is named through the same service-name table, so it shows "unknown" unless
   * a binding registered it there.
   */
  String describeDescriptor(BluetoothGattDescriptor descriptor) {
    UUID descriptorUUID = descriptor.getUuid();

    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
    UUID characteristicUUID = characteristic.getUuid();

    UUID serviceUUID = characteristic.getService().getUuid();

    String descriptorUUIDName = getServiceName(descriptorUUID);
    String serviceUUIDName = getServiceName(serviceUUID);
    CharacteristicBinding binding = findBinding(characteristic);
    String characteristicName = (binding != null) ? binding.getName() : "unknown";
    int instanceId = characteristic.getInstanceId();
    return String.format("%s:%s:%s (%s:%s[%d]:%s)",
        serviceUUID.toString(), characteristicUUID.toString(), descriptorUUID.toString(),
        serviceUUIDName, characteristicName, instanceId, descriptorUUIDName
        );
  }

  /**
   * Linear scan that requires both the service UUID and the characteristic UUID to match and
   * returns the first hit, or null.
   */
  private CharacteristicBinding findBinding(BluetoothGattCharacteristic characteristic) {

    CharacteristicBinding result = null;
    for (CharacteristicBinding binding : bindings) {
      if (binding.getServiceUuid().equals(characteristic.getService().getUuid()) &&
          binding.getCharacteristicUuid().equals(characteristic.getUuid())) {
        result = binding;
        break;
      }
    }
    return result;
  }

  /** See if all of the UUIDs have a matching service in the given list.
   *
   * @param foundList the list of services to check
   * @param uuidList the list of UUIDs to check for. These should match the target services
   * @return true if all services are available from the list
   */
  boolean hasServices(List<BluetoothGattService> foundList, UUID[] uuidList) {
    // UUIDs are compared by their string form. An empty uuidList returns true, and the first
    // missing UUID is logged by name before returning false.
    for(UUID uuid : uuidList) {
      boolean uuidMatch = false;
      for (BluetoothGattService service : foundList) {
        if (service.getUuid().toString().equals(uuid.toString())) {
          uuidMatch = true;
          break;
        }
      }
      if (! uuidMatch) {
        Log.e(TAG, String.format("Missing Service: %s", getServiceName(uuid)));
        return false;
      }
    }
    return true;
  }

  /** Get a set of all of the readable characteristics. These are the characteristics that
   * are read on connecting.
   *
   * @return the readable characteristics
   */
  Set<BluetoothGattCharacteristic> getReadableCharacteristics() {
    return readableCharacteristics;
  }

  /** Check whether a value of expected minimum length was read for the given characteristic.
   * @param characteristic source characteristic
   * @param expectedMinimumLength expected length
   * @return true if the value is ok
   */
  protected boolean checkMinLength(BluetoothGattCharacteristic characteristic, int expectedMinimumLength) {
    // A null characteristic is logged with a stack trace but is not thrown; every failure path
    // returns false.
    boolean isOk = false;
    if (characteristic != null) {
      byte[] values = characteristic.getValue();
      if (values == null) {
        Log.e(TAG, String.format("%s: null value", describeCharacteristic(characteristic)));
      } else if (values.length < expectedMinimumLength) {
        Log.e(TAG,
            String.format("Device %s: Data length error: %d[%d] bytes for %s", getSerialNumber(),
              values.length,
              expectedMinimumLength,
              describeCharacteristic(characteristic)));
      } else {
        isOk = true;
      }
    } else {
      Throwable throwable = new IllegalArgumentException("checkMinLength called for null characteristic");
      throwable.printStackTrace();
      Log.d(TAG, throwable.getMessage());
    }
    return isOk;
  }

  int getCurrentProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Until a settings protocol is installed, the null protocol answers this, and notifications are
   * routed accordingly.
   */
  boolean isSettingCharacteristic(BluetoothGattCharacteristic characteristic) {
    return settingsProtocol.isCommandCharacteristic(characteristic);
  }

  int getNotificationType(BluetoothGattCharacteristic characteristic) {
    return settingsProtocol.parseNotification(characteristic);
  }

  byte[] readSettingValue(BluetoothGattCharacteristic characteristic) {
    return settingsProtocol.getCommandBytes(characteristic);
  }

  /**
   * Lets the info protocol inspect the discovered services; it runs before startInitialRead in
   * onServicesDiscovered.
   */
  void bindInfoProtocol(BluetoothGatt gatt) {
    infoProtocol.onServicesDiscovered(gatt);
  }


  /** Queue read of all readable characteristics
   */
  void queueAllReads() {
    // Iterates the live readable set, so it reads whatever the bindings have registered so far.
    for (BluetoothGattCharacteristic characteristic : getReadableCharacteristics()) {
      queueRead(characteristic);
    }
  }

  /** Queue read for the given set of characteristics. Only readable characteristics will be read.
   */
  void queueReads(Collection<BluetoothGattCharacteristic> characteristics) {
    // Takes the intersection: characteristics not in the readable set are skipped without a log
    // entry.
    Set<BluetoothGattCharacteristic> readableCharacteristicSet = getReadableCharacteristics();
    for (BluetoothGattCharacteristic characteristic : characteristics) {
      if (readableCharacteristicSet.contains(characteristic)) {
        queueRead(characteristic);
      }
    }
  }

  @Override
  public final String getDeviceName() {
    return mBluetoothDevice.getName();
  }

  @Override
  public int getBatteryLevel() {
    return infoProtocol.getBatteryLevel();
  }

  @Override
  public String getManufacturerName() {
    return infoProtocol.getManufacturer();
  }

  @Override
  public String getSerialNumber() {
    return infoProtocol.getSerialNumber();
  }

  @Override
  public String getModelNumber() {
    return infoProtocol.getModelNumber();
  }

  /**
   * Reports the info protocol's hardware revision string; the integer version chosen during
   * connection is available from getCurrentProtocolVersion.
   */
  @Override
  public String getProtocolVersion() {
    return infoProtocol.getHardwareRevision();
  }

  @Override
  public String getHardwareRevision() {
    return infoProtocol.getHardwareRevision();
  }

  @Override
  public String getFirmwareRevision() {
    return infoProtocol.getFirmwareRevision();
  }

  @Override
  public String getSoftwareRevision() { return infoProtocol.getSoftwareRevision(); }

  /**
   * These accessors pass through to whichever settings protocol is current, which is the null
   * protocol before the first upgrade.
   */
  @Override
  public Device.Unit getUnit() {
    return settingsProtocol.getUnit();
  }

  @Override
  public void setUnit(Device.Unit unit) {
    settingsProtocol.setUnit(unit);
  }

  @Override
  public int getMeasurementInterval() {
    return settingsProtocol.getMeasurementInterval();
  }

  @Override
  public void setMeasurementInterval(final int intervalSeconds) {
    settingsProtocol.setMeasurementInterval(intervalSeconds);
  }

  @Override
  public int getAutoOffInterval() {
    return settingsProtocol.getAutoOffInterval();
  }

  @Override
  public void setAutoOffInterval(final int autoOffSeconds) {
    settingsProtocol.setAutoOffInterval(autoOffSeconds);
  }

  @Override
  public boolean isSensorEnabled(int sensorIndex) {
    return settingsProtocol.isSensorPresent(sensorIndex);
  }

  @Override
  public int getMaxSensorCount() {
    return settingsProtocol.getSensorCount();
  }

  /**
   * Queues a read of every readable characteristic, then a command that broadcasts refresh
   * completion once the queue reaches it, after those reads.
   */
  @Override
  public void refresh() {

    queueAllReads();
    queue.submit(new CommandQueue.SyncCommand() {

      @Override
      public void onComplete(CommandQueue.Status status) {
        Log.d(TAG, String.format("%s: refresh complete", getDeviceName()));
      }

      @Override
      public boolean execute() {
        broadcastRefreshComplete();
        return true;
      }
    });
  }

  /**
   * The result arrives asynchronously in onReadRemoteRssi; the call does nothing without a GATT.
   */
  @Override
  public void updateRssi() {
    if (mGatt != null) {
      mGatt.readRemoteRssi();
    }
  }

  @Override
  public void sendCommand(int command, byte[] commandBytes) {
    settingsProtocol.sendCommand(command, commandBytes);
  }

  /**
   * Sensors hold only their index and read everything through the settings protocol on demand.
   */
  @Override
  protected Sensor createSensor(final int sensorIndex) {
    Log.d(TAG, String.format("createSensor(%d)", sensorIndex));
    return new GattSensor(sensorIndex);
  }

  /**
   * Runs from onServicesDiscovered; it reads only what the info protocol has bound by then.
   */
  void startInitialRead() {
    LibUtil.logTiming(this, "Start initial characteristic read");
    queueAllReads();
  }

  /** Notification to do final initialisation after read of all characteristics and the protocol. */
  private void finishInitialisation() {
    LibUtil.logTiming(this, "Start final initialisation");
    if (hasRequiredServices()) {
      setNotificationsEnabled(true);
      syncSensors();
      setReadyState(true);
      LibUtil.logTiming(this, "Ready");
      broadcastUpdate();
    } else {
      notifyUnsupported(getContext().getString(R.string.device_not_compatible));
    }
  }

  /**
   * Every service UUID named by both current protocols must appear on the GATT; without a GATT the
   * result is false.
   */
  private boolean hasRequiredServices() {

    boolean result = false;

    if (mGatt != null) {
      List<BluetoothGattService> foundList = mGatt.getServices();

      if (hasServices(foundList, infoProtocol.getServiceUuids())
          && hasServices(foundList, settingsProtocol.getServiceUuids())) {
        result = true;
      }
    }
    return result;
  }

  /**
   * All reads go through the command queue, whose callbacks advance it in the GattCallback
   * methods.
   */
  private void queueRead(BluetoothGattCharacteristic characteristic) {
    queue.readCharacteristic(characteristic);
  }

  /**
   * Logs each service with its characteristics and descriptors, indented by level, for diagnostics
   * only.
   */
  private void logServices(List<BluetoothGattService> servicesList) {

    Log.d(TAG, "SERVICES:");
    for (BluetoothGattService service : servicesList) {
      Log.d(TAG, "\t" + getServiceName(service.getUuid()));
      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        Log.d(TAG, String.format("\t\tCharacteristic: %s", describeCharacteristic(characteristic)));
        for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
          Log.d(TAG, String.format("\t\t\tDescriptor: %s", describeDescriptor(desc)));
        }
      }
    }
  }

  /**
   * Includes the live battery level and sensor list, so the text reflects the protocols' current
   * values.
   */
  @Override
  public String toString() {
    return
        "BLEDevice{" + "mName='" + getDeviceName() + '\'' + ", mAddress='" + getDeviceAddress() + '\''
        + ", mConnectionState=" + LibUtil.toStringOrNull(getConnectionState()) + ", mBatteryLevel="
        + getBatteryLevel() + ", mRSSI=" + getRssi() + ", mSensorList=" + getSensors().toString()
        + ", mBluetoothDevice=" + LibUtil.toStringOrNull(mBluetoothDevice) + ", mGattCallback="
        + LibUtil.toStringOrNull(mGattCallback) + ", mGatt=" + LibUtil.toStringOrNull(mGatt) + '}';
  }

  /**
   * Adds the advertisement details after the base description when a scan record was kept.
   */
  @Override
  public String description() {
    StringBuilder sb = new StringBuilder();
    sb.append("Bluetooth LE Device{");
    appendDescription(sb);
    if (scanRecord != null) {
      appendScanRecord(scanRecord, sb);
    } else {
      sb.append("\nSCAN RECORD IS ABSENT");
    }
    sb.append("\n}");
    return sb.toString();
  }

  /** Append details of a scanRecord to the given string builder.
   */
  private void appendScanRecord(ScanRecord scanRecord, StringBuilder sb) {
    sb.append("\nSCAN RECORD:");
    sb.append("\n\tNAME:               ").append(scanRecord.getDeviceName());
    sb.append("\n\tADVERTISE FLAGS:    ").append(scanRecord.getAdvertiseFlags());
    sb.append("\n\tSERVICE UIDS:");
    if (scanRecord.getServiceUuids() == null) {
      sb.append("\n\t\t(No service UUIDs advertised)");
    } else {
      for (ParcelUuid serviceUid : scanRecord.getServiceUuids()) {
        sb.append("\n\t\t").append(getServiceName(serviceUid.getUuid()));
      }
    }
    sb.append("\n\tMANUFACTURER DATA:  ").append(BluetoothLeUtils.toString(scanRecord.getManufacturerSpecificData()));
    sb.append("\n\tSERVICE DATA:       ").append(BluetoothLeUtils.toString(scanRecord.getServiceData()));
    sb.append("\n\tTX POWER LEVEL:     ").append(scanRecord.getTxPowerLevel());
  }


  /**
   * Called from upgradeProtocol after setProtocolVersion, so the settings protocol that has just
   * been installed sees the GATT.
   */
  void bindSettingsGatt(BluetoothGatt gatt) {
    settingsProtocol.onServicesDiscovered(gatt);
  }

  GattOperations getQueue() {
    return queue;
  }

  /**
   * Returns -1, -2 or a version number, as interpreted in onCharacteristicRead.
   */
  int readProtocolVersion(BluetoothGattCharacteristic characteristic) {
    return infoProtocol.getVersionCode(characteristic);
  }

  /**
   * Every update broadcast from this class passes through this gate, so nothing reaches clients
   * between a new connection and finishInitialisation.
   */
  @Override
  protected void broadcastUpdate() {
    if (notificationsEnabled) {
      super.broadcastUpdate();
    }
  }

  private void setNotificationsEnabled(boolean shouldNotify) {
    notificationsEnabled = shouldNotify;
    LibUtil.logTiming(this, (notificationsEnabled) ? "Client Notifications ON" : "Client Notifications OFF");
  }

  /** BLE sensor implementation. Everything is delegated to the settings protocol.
   */
  private class GattSensor extends SensorBase {

    private final int sensorIndex;

    /** Create a GattSensor for the given index (0-based) */
    private GattSensor(final int sensorIndex) {
      this.sensorIndex = sensorIndex;
    }

    @Override
    public void setTrimSetDate(Device.DateStamp trimSetDate) {
      settingsProtocol.setTrimDate(sensorIndex, trimSetDate);
    }

    @Override
    public float getReading() {
      // Disabled sensors report NO_VALUE instead of a reading.
      return isEnabled() ? settingsProtocol.getSensorReading(sensorIndex) : NO_VALUE;
    }

    @Override
    public float getHighAlarm() {
      return settingsProtocol.getHighAlarm(sensorIndex);
    }

    @Override
    public void setHighAlarm(float value) {
      settingsProtocol.setHighAlarm(sensorIndex, value);
    }

    @Override
    public float getLowAlarm() {
      return settingsProtocol.getLowAlarm(sensorIndex);
    }

    @Override
    public void setLowAlarm(float value) {
      settingsProtocol.setLowAlarm(sensorIndex, value);
    }

    @Override
    public float getTrimValue() {
      return settingsProtocol.getTrim(sensorIndex);
    }

    @Override
    public void getTrimSetDate(Device.DateStamp trimSetDate) {
      settingsProtocol.getTrimDate(sensorIndex, trimSetDate);
    }

    @Override
    public void setTrimValue(float value) {
      settingsProtocol.setTrim(sensorIndex, value);
    }

    @Override
    public boolean isEnabled() {
      return settingsProtocol.isSensorPresent(sensorIndex);
    }

    @Override
    public void setEnabled(boolean on) {
      settingsProtocol.setSensorEnabled(sensorIndex, on);
    }
    @Override
    public String getName() {
      return settingsProtocol.getSensorLabel(sensorIndex);
    }

    /**
     * Always reports success; any failure inside the settings protocol is not reflected in the
     * result.
     */
    @Override
    public boolean setName(String name) {
      settingsProtocol.setLabel(sensorIndex, name);
      return true;
    }

    @Override
    public Sensor.LimitTrimUnit getLimitTrimUnit() {
      // For BLEDevice, assume deg C.
      return Sensor.LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
    }

    @Override
    public Device getDevice() {
      return BluetoothLeDevice.this;
    }

    @Override
    public Sensor.Type getType() {
      return settingsProtocol.getSensorType(sensorIndex);
    }

    @Override
    public int getIndex() {
      return sensorIndex;
    }
  }

} // class BluetoothLeDevice
