package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE scale or ruler (the device cannot be had here), played over
 * Robolectric's Bluetooth shadows. It speaks no protocol of its own: it reports the connection,
 * offers the services and characteristics it is given, records what the code writes, and
 * delivers the notification or advertisement bytes that the test or the example hands it. It also
 * hears what the phone advertises.
 */
public class ScaleDeviceStandIn {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private final List<AdvertiseData> heard = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public ScaleDeviceStandIn(Context context, String mac) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        listenToAdvertising();
    }

    /** Each advertisement the phone started, oldest first. */
    public List<AdvertiseData> getHeard() {
        return heard;
    }

    private void listenToAdvertising() {
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        IBluetoothGatt realGatt = ReflectionHelpers.callInstanceMethod(shadow, "getBluetoothGatt");
        ReflectionHelpers.setField(shadow, "ibluetoothGatt", Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
                new Class<?>[]{IBluetoothGatt.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startAdvertisingSet")) {
                        heard.add((AdvertiseData) args[1]);
                    }
                    return method.invoke(realGatt, args);
                }));
    }

    /** Offers a service with the given characteristics; each one can be read, written and notified. */
    public ScaleDeviceStandIn offer(UUID service, UUID... characteristics) {
        // Unlike a real scale, which declares only the properties each characteristic supports,
        // every characteristic here claims read, write, notify and indicate, each with a client
        // configuration descriptor.
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
        }
        services.add(s);
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder());
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        new Handler(Looper.getMainLooper()).post(newGatt::connect);
    }

    /** Sends a notification (or indication) of the given characteristic to the connected code. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        c.setValue(value);
        // A real peripheral sends notifications only after the code has enabled them through the
        // client configuration descriptor; here the code's callback is called at once, on the
        // calling thread, whether or not it subscribed.
        appCallback.onCharacteristicChanged(gatt, c, value);
    }

    /** Sets the value that a read of the characteristic returns. */
    public void setValue(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value);
    }

    /** The device drops the link. */
    public void dropConnection() {
        // On Android, a link dropped by the device usually arrives with a non-zero status; here it
        // arrives as GATT_SUCCESS, and only the code's callback hears of it, so the shadow's
        // connection state is left unchanged.
        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Every value the code wrote to a characteristic, oldest first. */
    public List<byte[]> getWritten() {
        return written;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Advertises the raw advertisement bytes to the scans that are running and to those started later. */
    public void advertise(byte[] advertisement, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        // Android applies a scan's filters before calling back; here every running scan callback
        // gets the result, whatever filters it was started with.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /** Passes every callback on to the code's own, recording the bytes it wrote. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.add(c.getValue().clone());
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }
    }
}
