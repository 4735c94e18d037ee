/*
 * Answers Bluetooth and location questions for the scanner: whether the device supports BLE and
 * advertising, whether the adapter is on, whether location is switched on, and which runtime
 * permissions are granted. The permission set it checks depends on the platform and the target
 * level. checkScaleType decides whether a device is a supported scale from a ScanResult's local
 * name, manufacturer data, raw advertisement bytes and service UUIDs, using decodeCompanyID for
 * the manufacturer id. All methods are static, and the only state is the ignoreAdvertise flag set
 * from outside.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

import java.util.List;
import java.util.UUID;

public final class BleUtils {

    /**
     * Result codes of getBleStatus, checked in this order: not supported, no adapter, disabled,
     * then enabled.
     */
    public final static int STATUS_BLE_ENABLED = 0;
    public final static int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public final static int STATUS_BLE_NOT_AVAILABLE = 2;
    public final static int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * Set through QNBleApi.setIgnoreAdvertise: whether the data in advertisements is ignored.
     */
    private static boolean ignoreAdvertise;

    private BleUtils() {
    }

    public static void setIgnoreAdvertise(boolean ignore) {
        ignoreAdvertise = ignore;
    }

    /**
     * Android 12 mode: the system is Android 12 or later and the app targets it, so scanning needs
     * the Bluetooth scan and connect permissions instead of location.
     */
    public static boolean isRunOnAndroid12Mode(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
    }

    public static boolean hasBlePermission(Context context) {
        // In Android 12 mode both the scan and connect permissions are required; otherwise the
        // older BLUETOOTH and BLUETOOTH_ADMIN pair must both be granted.
        if (isRunOnAndroid12Mode(context)) {
            return hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    && hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return hasPermission(context, Manifest.permission.BLUETOOTH)
                && hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // From API 18 the adapter comes from the BluetoothManager system service, and the result
        // is null if that service is missing. Older releases use the static default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService
                    (Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return null;
            }
            return bluetoothManager.getAdapter();
        } else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    public static int getBleStatus(Context context) {
        // isSupportBLE already requires a non-null adapter, so the null check below returns
        // STATUS_BLUETOOTH_NOT_AVAILABLE only if the second lookup gives null.
        if (!isSupportBLE(context)) {
            return BleUtils.STATUS_BLE_NOT_AVAILABLE;
        }
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return BleUtils.STATUS_BLUETOOTH_DISABLED;
        }
        return BleUtils.STATUS_BLE_ENABLED;
    }

    public static boolean isSupportBLE(Context context) {
        // True only when the BLE feature is declared, an adapter exists and the release is API 18
        // or later.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isSupportAdvertiser(Context context) {
        if (!isSupportBLE(context)) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return false;
        }

        // LE advertising needs API 21, so on earlier releases this returns false even when BLE is
        // supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getBluetoothAdapter(context).getBluetoothLeAdvertiser() != null;
        }

        return false;
    }

    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // An adapter that is still turning on also counts as enabled, so this returns true before
        // the state reaches STATE_ON.
        boolean isEnable = (adapter != null) && (adapter.isEnabled() || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
        if (!isEnable) {
            return false;
        }
        return true;
    }

    /**
     * 判断定位开关是否开启
     *
     * @param context
     * @return true 表示开启
     *         android 6.0以下系统不需要判断开关
     */
    public static boolean isLocationOpen(Context context) {
        // Either the GPS provider or the network provider being on is enough; a missing
        // LocationManager counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                return gps || network;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 判断定位权限是否存在
     *
     * @param context
     * @return true 表示有权限
     *         android 6.0 以下系统直接返回true
     */
    public static boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both coarse and fine location must be granted; either one alone returns false.
            return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            return true;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 功能描述：判断设备是否是支持的秤
     *
     * @param scanResult
     */
    public static boolean isQNScale(ScanResult scanResult) {
        return checkScaleType(scanResult);
    }

    /**
     * Returns the key at index 0 of the manufacturer data. SparseArray keeps keys in ascending
     * order, so with several entries this is the smallest company id, and with no manufacturer
     * data the result is 0.
     */
    private static int decodeCompanyID(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();

        int companyID = 0;

        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {

            companyID = manufacturerSpecificData.keyAt(0);


        }

        return companyID;
    }

    /**
     * 功能描述：根据广播名、厂商ID和广播数据判断设备是否是支持的秤
     *
     * @param scanResult
     */
    private static boolean checkScaleType(ScanResult scanResult) {

        // Each known local name has its own byte test; any other name, including an empty one,
        // falls to the service UUID check at the end.
        String localName = scanResult.getLocalName();

        if (!TextUtils.isEmpty(localName) && (localName.equals("QN-S3"))) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                int companyID = decodeCompanyID(scanResult.getScanRecord());

                // The accepted company ids are 0xFFFF (65535) and 0x01A8 (424), and every branch
                // that checks the manufacturer id uses the same pair.
                boolean isQeight = (companyID == Integer.parseInt("ffff", 16)) || (companyID == Integer.parseInt("01a8", 16));

                if (isQeight) {
                    byte[] buf = scanResult.getScanRecord().getBytes();
                    if (buf != null) {
                        // A record needs at least 31 bytes to pass; a null record falls through to
                        // the final return false.
                        if (buf.length <= 30) {
                            return false;
                        }
                        // %02X prints a Java byte as two unsigned uppercase digits, so byte -1
                        // becomes FF. The first five bytes are joined this way and compared to a
                        // fixed pattern.
                        String advDataStr = String.format("%02X%02X%02X%02X%02X", buf[0], buf[1], buf[2], buf[3], buf[4]);
                        if ("0201060609".equals(advDataStr)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } else if (!TextUtils.isEmpty(localName) && ("QS1".equals(localName))) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                int companyID = decodeCompanyID(scanResult.getScanRecord());

                boolean isQeight = (companyID == Integer.parseInt("ffff", 16)) || (companyID == Integer.parseInt("01a8", 16));


                if (isQeight) {
                    byte[] buf = scanResult.getScanRecord().getBytes();
                    String advDataStr = String.format("%02X%02X%02X%02X%02X", buf[0], buf[1], buf[2], buf[3], buf[4]);
                    // When the first five bytes match, bytes 7 and 8 must also match a second
                    // fixed pattern.
                    if ("0201061BFF".equals(advDataStr)) {
                        advDataStr = String.format("%02X%02X", buf[7], buf[8]);
                        if ("AABB".equals(advDataStr)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } else if (!TextUtils.isEmpty(localName) && ("OKOK".equals(localName))) {
            byte[] buf = scanResult.getScanRecord().getBytes();
            if (buf != null) {
                // More than 16 bytes are required, and bytes 2 and 3 are then compared ignoring
                // case. A null record ends at the final return false.
                if (buf.length <= 16) {
                    return false;
                }
                String advDataStr = String.format("%02X%02X", buf[2], buf[3]);
                if ("AA75".equalsIgnoreCase(advDataStr)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (!TextUtils.isEmpty(localName) && ("KitchenScale".equals(localName))) {
            byte[] buf = scanResult.getScanRecord().getBytes();
            if (buf != null) {
                // Same test as the OKOK branch, with a different pattern for bytes 2 and 3.
                if (buf.length <= 16) {
                    return false;
                }
                String advDataStr = String.format("%02X%02X", buf[2], buf[3]);
                if ("7A5F".equalsIgnoreCase(advDataStr)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            // Any of these four service UUIDs plus an accepted company id marks a scale. No raw
            // advertisement bytes are checked here, and a null UUID list fails.
            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
            if (serviceUuids != null && (
                    serviceUuids.contains(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")))
                            || serviceUuids.contains(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")))
                            || serviceUuids.contains(new ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb")))
                            || serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))
            )) {
                SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                    int companyID = decodeCompanyID(scanResult.getScanRecord());
                    boolean isQeight = (companyID == Integer.parseInt("ffff", 16)) || (companyID == Integer.parseInt("01a8", 16));
                    if (isQeight) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String bytesToHexStr(byte[] bytes) {
        // Null or empty input gives an empty string. Otherwise each byte becomes two uppercase hex
        // digits plus a space, so {0x01, 0xAB} gives "01 AB " with a trailing space.
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder dataStr = new StringBuilder();
        for (byte b : bytes) {
            dataStr.append(String.format("%02X ", b));
        }
        return dataStr.toString();
    }
}
