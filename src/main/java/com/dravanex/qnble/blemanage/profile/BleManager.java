/*
 * Wraps one BluetoothGatt connection and turns its callbacks into a fixed sequence: connect,
 * discover services, let the subclass check and bind them, run its init requests one at a time,
 * then report ready. All GATT callbacks arrive on binder threads and are posted to a main-looper
 * Handler. That serializes them, so fields such as mBluetoothGatt, mInitQueue and mIndicated are
 * shared without locks. The owner's callbacks must be set before connect, and the subclass
 * supplies the GATT callback that stores characteristics and receives data.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * One GATT link to a device. {@link #connect} opens it; once connected the owner is told, the
 * services are discovered and checked ({@link BleManagerGattCallback#isRequiredServiceSupported}),
 * the requests of {@link BleManagerGattCallback#initGatt} run one after the other, and the owner
 * is told the device is ready. Notifications, indications, reads and writes then reach the
 * subclass's callback hooks. Every GATT event is handled on the main thread, in arrival order.
 *
 * @param <E> the owner's callbacks
 */
@SuppressWarnings({"deprecation", "MissingPermission"})
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";
    // The standard Client Characteristic Configuration descriptor, written to switch a
    // characteristic's updates on the device.
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context mContext;
    // Every event handler uses this without a null check, so setGattCallbacks must run before
    // connect.
    protected E mCallbacks;
    // Every GATT callback is posted here, so all state changes happen on the main thread, one at a
    // time.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // The current link; connection and discovery events from any other BluetoothGatt, such as one
    // already closed, are ignored by comparing against it.
    private BluetoothGatt mBluetoothGatt;
    private BleManagerGattCallback mGattCallback;
    // Set on a successful connect; decides whether the subclass hears onDeviceDisconnected when
    // the link drops.
    private boolean mConnected;
    // UUIDs whose indications were enabled; changed values of these go to
    // onCharacteristicIndicated, and all others to onCharacteristicNotified.
    private final Set<UUID> mIndicated = new HashSet<>();

    public BleManager(Context context) {
        mContext = context;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The callback that checks the services, lists the init requests and receives the data.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * Opens the link to the device, closing any earlier one.
     */
    public void connect(BluetoothDevice device) {
        // Closing first means late events from the old link fail the gatt check and cannot reach
        // the new session.
        close();
        mGattCallback = getGattCallback();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API level M the LE transport is requested explicitly; autoConnect false makes
            // this a direct connection attempt.
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }
    }

    /**
     * Asks the device to drop the link; the owner hears {@code onDeviceDisconnected} when it is down.
     * Without an open link nothing happens.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the link at once, without waiting for the device.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            // The owner gets no callback here: once the field is null, connection events from the
            // closed link are ignored.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        // Indication routing is reset, so a new link starts with every characteristic treated as
        // notifying.
        mIndicated.clear();
    }

    /**
     * The characteristic of the service, or null when the device lacks either.
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        // A missing service gives null here, and the characteristic lookup gives null when the
        // characteristic is absent.
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Writes the value the characteristic holds.
     */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False without a link or characteristic; otherwise the platform's answer on whether the
        // write started.
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
    }

    protected boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true);
    }

    protected boolean enableIndications(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, true);
    }

    protected boolean disableIndications(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, false);
    }

    /**
     * Turns the characteristic's updates on or off here and on the device (its client
     * configuration descriptor); the descriptor write completes in {@code onDescriptorWrite}.
     */
    private boolean setNotification(BluetoothGattCharacteristic characteristic, byte[] value, boolean enable) {
        // setCharacteristicNotification only changes local delivery; the descriptor write below
        // tells the device.
        if (mBluetoothGatt == null || characteristic == null
                || !mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        // The value is compared by reference, so only the ENABLE_INDICATION_VALUE constant itself
        // marks the characteristic as indicating; notification or disable values remove it.
        if (value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
            mIndicated.add(characteristic.getUuid());
        } else {
            mIndicated.remove(characteristic.getUuid());
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Without the descriptor, the local setting and routing stay changed but false is
            // returned, so an init request moves on to the next one.
            return false;
        }
        descriptor.setValue(value);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * One step of the init queue.
     */
    protected static final class Request {
        private enum Type {ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS, READ, WRITE}

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        /**
         * Used only by WRITE requests; null for the other types.
         */
        private final byte[] value;

        private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic, null);
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }
    }

    /**
     * Drives the link and hands its data to the subclass.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {
        /**
         * Non-null only from service discovery until the device is ready or the link drops;
         * descriptor completions test it to tell init writes from later ones.
         */
        private Queue<Request> mInitQueue;

        /**
         * Finds the characteristics the manager uses.
         *
         * @return false when one the manager requires is missing; the link is then closed
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /**
         * The requests to run, in order, before the device is ready.
         */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /**
         * The link is down: forget the characteristics.
         */
        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        /**
         * A descriptor write outside the init queue completed.
         */
        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Posted off the binder thread so all handling stays on the main looper, in order.
            mHandler.post(() -> {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status=" + status + ",newState=" + newState);
                // Only a successful connect starts discovery; any DISCONNECTED state tears the
                // link down, whatever the status.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnected = true;
                    mCallbacks.onDeviceConnected();
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Captured before close clears it. The subclass cleanup runs only after a real
                    // connection, while the owner is told of the disconnect even when the attempt
                    // never connected.
                    boolean wasConnected = mConnected;
                    // Dropping the queue stops any late completion from continuing init on a dead
                    // link.
                    mInitQueue = null;
                    close();
                    if (wasConnected) {
                        onDeviceDisconnected();
                    }
                    mCallbacks.onDeviceDisconnected();
                }
            });
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(() -> {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                // On failed discovery or missing characteristics, the owner is told first and then
                // the link is asked to drop; the drop arrives later as a disconnect.
                if (status != BluetoothGatt.GATT_SUCCESS || !isRequiredServiceSupported(gatt)) {
                    QNLogUtils.logAndWrite(TAG, "required services not found, status=" + status);
                    mCallbacks.onDeviceNotSupported();
                    disconnect();
                    return;
                }
                mCallbacks.onServicesDiscovered();
                // Init starts only after the owner has heard onServicesDiscovered.
                mInitQueue = initGatt(gatt);
                nextRequest();
            });
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue();
            // Both the older read callback and the newer one that carries the value end in the
            // posted handler, so either platform path is handled in one place.
            onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                               final byte[] value, final int status) {
            mHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The delivered value is stored on the characteristic so subclasses can read
                    // it with getValue. Failed reads are not passed on, but init still advances.
                    characteristic.setValue(value);
                    onCharacteristicRead(gatt, characteristic);
                }
                // Outside init this returns at once because the queue is null.
                nextRequest();
            });
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                // The subclass hears every write completion, whatever its status.
                onCharacteristicWrite(gatt, characteristic);
                nextRequest();
            });
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                                  final byte[] value) {
            mHandler.post(() -> {
                // As with reads, the value is placed on the characteristic before the hooks run.
                characteristic.setValue(value);
                if (mIndicated.contains(characteristic.getUuid())) {
                    onCharacteristicIndicated(gatt, characteristic);
                } else {
                    onCharacteristicNotified(gatt, characteristic);
                }
            });
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> {
                // During init, the descriptor write belongs to an enable request and is consumed
                // here instead of being passed to the subclass.
                if (mInitQueue == null) {
                    onDescriptorWrite(gatt, descriptor);
                }
                nextRequest();
            });
        }

        /**
         * Runs the next init request; the ones that cannot start are skipped. An empty queue
         * makes the device ready, once.
         */
        private void nextRequest() {
            if (mInitQueue == null) {
                return;
            }
            Request request;
            // Requests that fail to start are dropped, and the loop moves on without waiting.
            while ((request = mInitQueue.poll()) != null) {
                boolean started;
                switch (request.type) {
                    case ENABLE_NOTIFICATIONS:
                        started = enableNotifications(request.characteristic);
                        break;
                    case ENABLE_INDICATIONS:
                        started = enableIndications(request.characteristic);
                        break;
                    case READ:
                        started = readCharacteristic(request.characteristic);
                        break;
                    default:
                        // For WRITE, the stored value is set on the characteristic before writing.
                        started = request.characteristic != null && request.characteristic.setValue(request.value)
                                && writeCharacteristic(request.characteristic);
                        break;
                }
                if (started) {
                    // A started request waits for its completion callback, which calls this method
                    // again.
                    return;
                }
            }
            // Nulling the queue makes later calls return early, so ready is reported only once.
            // Example: a single enable request that starts reaches this point only after its
            // onDescriptorWrite; if it cannot start, ready follows at once.
            mInitQueue = null;
            mCallbacks.onDeviceReady();
        }
    }
}
