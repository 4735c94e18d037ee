/*
 * Turns scale-related broadcasts sent through LocalBroadcastManager into calls on a
 * QNScaleDataListener. Devices are kept in a map keyed by MAC address. Each handled intent is
 * matched to its device through the address extra, so most results for a scale not in the map are
 * dropped; the barcode actions pass the raw address instead. onReceive only sees intents after
 * register or registerReceiver2 has subscribed the receiver, and it ignores every intent while the
 * map is empty or no user is set. Many results become numeric event codes on onScaleEventChange,
 * some reach only a QNWspScaleDataListener, and a successful user registration also writes the
 * assigned index into the shared QNUser.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.ota.jieli.OutSideOtaLogger;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state that onReceive reads on every delivery, so changes made through addDevice,
 * setDevice or setUser apply from the next broadcast on.
 */
public class ScaleEventReceiver extends BroadcastReceiver {
    /**
     * Keyed by the value of getMac(); adding a second device with the same MAC replaces the first.
     * Every lookup in onReceive uses the EXTRA_DEVICE_ADDRESS string, so that string must equal
     * getMac() exactly, letter case included.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();
    /**
     * May be null; each branch checks it before calling back, though several still write their log
     * line first.
     */
    private QNScaleDataListener dataListener;
    /**
     * Shared with the caller rather than copied here: a successful user registration writes the
     * scale-assigned index into this object before handing it to the listener. While it is null,
     * onReceive drops all intents.
     */
    private QNUser user;

    /**
     * Model ids for which the OTA-start and BLE-version events are forwarded. The check uses
     * String.equals, so a device reporting "099a" in lowercase would not match "099A".
     */
    ArrayList<String> innerModelIds = new ArrayList<>(Arrays.asList(
            "0981", "0996", "0997", "0998", "099A", "099B", "09F3", "0A3D",
            "0A40", "0A41", "0A44"));


    /**
     * Seeds the map with one device and stores the user and listener as given. A null device is
     * skipped, which leaves the map empty, so onReceive does nothing until addDevice or setDevice
     * supplies one.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        // A null user is stored as is; onReceive then rejects every intent until setUser provides
        // one.
        this.user = user;
        this.dataListener = listener;
    }

    /**
     * Adds a device, or replaces the one with the same MAC; null is ignored. HashMap accepts a
     * null key, so a device whose getMac() is null would be found by any intent whose address
     * extra is missing.
     */
    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    /**
     * The receiver serves this device from now on, and no other.
     */
    public void setDevice(QNBleDevice device) {
        // Clearing before adding is what drops the earlier devices. Passing null leaves the map
        // empty, after which onReceive rejects every intent.
        devices.clear();
        addDevice(device);
    }

    public void setUser(QNUser user) {
        // Later registrations update this new object, not the one it replaces.
        this.user = user;
    }

    /**
     * Subscribes on the app-local LocalBroadcastManager, so only broadcasts sent through that
     * manager in this process arrive; system-wide broadcasts with the same action strings are not
     * received.
     */
    public void registerReceiver2(Context context) {
        // Each action added below has a matching case in onReceive, and a case whose action is not
        // added here is never reached, so the two lists must be edited together.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");

        // The OTA event is forwarded only for models in innerModelIds; the battery event is
        // forwarded for any device in the map.
        filter.addAction("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        filter.addAction("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");

        //body fat ble height scale
        filter.addAction("com.dravanex.heightscale.ACTION_GET_BARCODE");
        // Of these height-scale actions, the three barcode ones are reported by MAC string alone
        // and do not need the address to be in the device map.
        filter.addAction("com.dravanex.heightscale.ACTION_BARCODE_FAIL");
        filter.addAction("com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE");
        filter.addAction("com.dravanex.heightscale.ACTION_COMPAT_CONFIG_RESULT");
        filter.addAction("com.dravanex.heightscale.ACTION_GET_HEIGHT_DEVICE_INFO");
        filter.addAction("com.dravanex.heightscale.ACTION_RESET_FACTORY");
        filter.addAction("com.dravanex.heightscale.ACTION_CLEAR_WIFI_CONFIG");
        filter.addAction("com.dravanex.heightscale.ACTION_GET_WIFI_SSID");
        filter.addAction("com.dravanex.heightscale.ACTION_FETCH_WIFI_INFO");
        filter.addAction("com.dravanex.heightscale.ACTION_SCAN_WIFI_FINISH");

        // The context is used only to obtain the manager instance, and the same receiver object
        // then gets every matching action.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }


    /**
     * Registers for every action that onReceive handles.
     */
    public void register(Context context) {
        registerReceiver2(context);
    }

    /**
     * Single-bit unit flags become indexes: 1→0, 2→1, 4→2, 8→3, 16→4. Any other value, including 0 or
     * combined bits such as 3, gives -1.
     */
    private int mapWeightUnit(int weightUnit) {
        // The result becomes the weight unit of the QNHeightDeviceFunction built for
        // ACTION_GET_HEIGHT_DEVICE_INFO, and -1 reaches the listener unchanged.
        return weightUnit == 1 ? 0 :
                weightUnit == 2 ? 1 :
                        weightUnit == 4 ? 2 :
                                weightUnit == 8 ? 3 :
                                        weightUnit == 16 ? 4 :
                                        -1;
    }

    /**
     * Maps the height-unit flag to an index: 1→0, 2→1, 8→2. Flag 4 has no index here, so 4, 0 and
     * combined bits such as 3 all give -1, which is passed to the listener as is.
     */
    private int mapHeightUnit(int heightUnit) {
        return heightUnit == 1 ? 0 :
                heightUnit == 2 ? 1 :
                        heightUnit == 8 ? 2 : -1;

    }

    /**
     * Dispatches on the intent action. The guards run before the switch, so even the barcode
     * events, which never look up a device, are dropped while the map is empty or the user is
     * null. A return inside a case ends onReceive just as break would, because nothing follows the
     * switch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (devices.isEmpty()) {
            logging.QNLogger.error("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            logging.QNLogger.error("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();

        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra reads as 0, which matches no case and is ignored. Only
                // states 20, 21 and 22 are forwarded, as event codes 1, 3 and 2 in that order, so
                // 21 maps to 3 and 22 maps to 2.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (connectionState) {
                    case 20:
                        if (dataListener != null && devices.get(address) != null) {
                            dataListener.onScaleEventChange(devices.get(address), 1);
                        }
                        // Logged even when no listener is set or the address is not in the map.
                        logging.QNLogger.info("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 21:
                        if (dataListener != null && devices.get(address) != null) {
                            dataListener.onScaleEventChange(devices.get(address), 3);
                        }
                        logging.QNLogger.info("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22:
                        if (dataListener != null && devices.get(address) != null) {
                            dataListener.onScaleEventChange(devices.get(address), 2);
                        }
                        logging.QNLogger.info("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_SN":
                // The SN string is passed through unchanged and is null when the extra is absent.
                // It is logged whether or not a listener or a matching device exists.
                String getSnResult = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_SN");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null && devices.get(macAddress) != null) {
                    dataListener.readSnComplete(devices.get(macAddress), getSnResult);
                }
                logging.QNLogger.info("ScaleEventReceiver", "公版蓝牙秤获取SN结果: " + getSnResult);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
            // The standard and VA variants read the same result extra and share one code path.
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // With no result object nothing is reported to the listener, not even a failure
                // code, and return leaves onReceive at once.
                if (userRegisterResult == null) {
                    logging.QNLogger.info("ScaleEventReceiver", "用户管理秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                if (dataListener != null && devices.get(mac) != null) {
                    // Code 4 or 5 goes to every listener type before any subtype-specific
                    // callback.
                    if (userRegisterResult.isSuccess()) {
                        dataListener.onScaleEventChange(devices.get(mac), 4);
                    } else {
                        dataListener.onScaleEventChange(devices.get(mac), 5);
                    }
                    // A listener that implements both subinterfaces gets only the WSP callback,
                    // because the WSP test comes first. Failed registrations produce code 5 but no
                    // registration callback.
                    if (dataListener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            // The index is written before the callback so that the listener
                            // receives a user that already carries it.
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) dataListener).wspRegisterUserComplete(devices.get(mac), user);
                        }
                    } else if (dataListener instanceof QNUserScaleDataListener) {
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNUserScaleDataListener) dataListener).registerUserComplete(devices.get(mac), user);
                        }
                    }
                }
                logging.QNLogger.info("ScaleEventReceiver", "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String deleteMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    logging.QNLogger.error("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null" );
                    return;
                }
                if (dataListener != null && devices.get(deleteMac) != null) {
                    // Success is an int result equal to 1, which gives code 8; any other value,
                    // such as 0 or 2, gives 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        dataListener.onScaleEventChange(devices.get(deleteMac), 8);
                    } else {
                        dataListener.onScaleEventChange(devices.get(deleteMac), 9);
                    }
                }
                logging.QNLogger.info("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult() );
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
                // The VA delete action also reads the user-defined result extra, so both actions
                // share one result type and report codes 8 and 9 like the plain delete branch.
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                String deleteUserdefinedMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDefinedDeleteResult == null) {
                    logging.QNLogger.error("ScaleEventReceiver", "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (dataListener != null && devices.get(deleteUserdefinedMac) != null) {
                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        dataListener.onScaleEventChange(devices.get(deleteUserdefinedMac), 8);
                    } else {
                        dataListener.onScaleEventChange(devices.get(deleteUserdefinedMac), 9);
                    }
                }
                logging.QNLogger.info("ScaleEventReceiver", "用户管理秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String visitMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    logging.QNLogger.error("ScaleEventReceiver", "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (dataListener != null && devices.get(visitMac) != null) {
                    // A visit result of 1 gives code 6; any other value gives 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        dataListener.onScaleEventChange(devices.get(visitMac), 6);
                    } else {
                        dataListener.onScaleEventChange(devices.get(visitMac), 7);
                    }
                }
                logging.QNLogger.info("ScaleEventReceiver", "用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                String synUserMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // This branch returns before reading the result extra when there is no listener or
                // no matching device, and it logs nothing.
                if (dataListener == null || devices.get(synUserMac) == null) {
                    return;
                }
                // A missing extra defaults to false, so an intent without it reports code 11.
                boolean userResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                if (userResult) {
                    dataListener.onScaleEventChange(devices.get(synUserMac), 10);
                } else {
                    dataListener.onScaleEventChange(devices.get(synUserMac), 11);
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                boolean isLocationSynced = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String wspLocationMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                // Only a QNWspScaleDataListener receives this result; other listener types get
                // nothing, but the log line below still runs.
                if (dataListener != null && devices.get(wspLocationMac) != null) {
                    if (dataListener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) dataListener).wspLocationSyncStatus(devices.get(wspLocationMac), isLocationSynced);
                    }
                }
                logging.QNLogger.info("ScaleEventReceiver", "WSP秤同步地理位置结果: " + isLocationSynced);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                // Forwarded only to WSP listeners; a missing extra arrives there as null.
                String wspGetSnResult = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String wspGetSnMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null && devices.get(wspGetSnMac) != null) {
                    if (dataListener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) dataListener).wspReadSnComplete(devices.get(wspGetSnMac), wspGetSnResult);
                    }
                }
                logging.QNLogger.info("ScaleEventReceiver", "WSP秤获取SN结果: " + wspGetSnResult);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT":
                // A missing result extra reads as false, so the WSP listener is told the reset
                // failed.
                boolean resetResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                String resetMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null && devices.get(resetMac) != null) {
                    if (dataListener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) dataListener).wspRestoreFactorySettings(devices.get(resetMac), resetResult);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT":
                // Codes 12 and 13 carry the identify-weight update result, with a missing extra
                // counting as failure.
                boolean identifyWeightResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                String identifyWeightMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null && devices.get(identifyWeightMac) != null) {
                    if (identifyWeightResult) {
                        dataListener.onScaleEventChange(devices.get(identifyWeightMac), 12);
                    } else {
                        dataListener.onScaleEventChange(devices.get(identifyWeightMac), 13);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT":
                boolean setScaleConfigResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", false);
                String setScaleConfigMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null && devices.get(setScaleConfigMac) != null) {
                    // Codes 14 and 15 are also what the measure-fat branch sends, so a listener
                    // cannot tell these two results apart by code alone.
                    if (setScaleConfigResult) {
                        dataListener.onScaleEventChange(devices.get(setScaleConfigMac), 14);
                    } else {
                        dataListener.onScaleEventChange(devices.get(setScaleConfigMac), 15);
                    }
                }
                break;
            case "com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA":
                String otaMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Unlike most branches, this one logs through OutSideOtaLogger and gates the
                // callback on the device's model id.
                OutSideOtaLogger.log("SDK 收到 EVENT_SCALE_NOW_IN_OTA");
                // The listener and the device lookup are logged separately, so the log shows which
                // of them blocked the event.
                if (dataListener == null || devices.get(otaMac) == null) {
                    OutSideOtaLogger.log("EVENT_SCALE_NOW_IN_OTA mDataListener是否为空 " + (dataListener == null));
                    OutSideOtaLogger.log("EVENT_SCALE_NOW_IN_OTA mCurDevice是否为空 " + otaMac + " " + (devices.get(otaMac) == null));
                    return;
                }
                // Only models listed in innerModelIds get state 15 through onScaleStateChange;
                // others are logged and dropped. A null mode id never matches, since the list
                // holds no null.
                if (innerModelIds.contains(devices.get(otaMac).getModeId())) {
                    dataListener.onScaleStateChange(devices.get(otaMac), 15);
                } else {
                    OutSideOtaLogger.log("EVENT_SCALE_NOW_IN_OTA 不符合内部型号 此设备内部型号" + devices.get(otaMac).getModeId());
                }
                break;
            case "com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW":
                String batteryMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Missing extras give level 0 and not-low, and these defaults are forwarded as if
                // the scale had sent them.
                int level = intent.getIntExtra("extra_battery_level_new", 0);
                boolean isLowElectric = intent.getBooleanExtra("extra_battery_is_low_level_new", false);

                if (dataListener != null && devices.get(batteryMac) != null) {
                    dataListener.onGetBatteryLevel(devices.get(batteryMac), level, isLowElectric);
                }
                break;
            // Updates capability flags on the stored device in place and calls no listener, so it
            // works even when dataListener is null. Missing extras set both flags to false.
            case "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION":
                String supportFunctionMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                boolean isSupportControlFatMeasurement = intent.getBooleanExtra("extra_is_support_control_fat_measurement", false);
                boolean isSupportIdentifyWeight = intent.getBooleanExtra("extra_is_support_identify_weight", false);

                QNBleDevice supportFunctionDevice = devices.get(supportFunctionMac);

                if (supportFunctionDevice != null) {
                    supportFunctionDevice.setSupportControlFatMeasurement(isSupportControlFatMeasurement);
                    supportFunctionDevice.setSupportUpdateIdentifyWeight(isSupportIdentifyWeight);
                    logging.QNLogger.info("设置 isSupportControlFatMeasurement " + isSupportControlFatMeasurement);
                    logging.QNLogger.info("设置 isSupportIdentifyWeight " + isSupportIdentifyWeight);
                }

                break;
            case "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT":
                // A missing extra counts as failure and sends code 15.
                boolean measureFatResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", false);
                String normalScaleMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null && devices.get(normalScaleMac) != null) {
                    if (measureFatResult) {
                        dataListener.onScaleEventChange(devices.get(normalScaleMac), 14);
                    } else {
                        dataListener.onScaleEventChange(devices.get(normalScaleMac), 15);
                    }
                }
                break;


            case "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION":
                // The version defaults to 0 when absent and is forwarded as 0; the model check and
                // the logging follow the OTA branch.
                int bleVersion = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", 0);
                String macAddr = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                OutSideOtaLogger.log("SDK 收到 bleVersion " + bleVersion);
                if (dataListener == null || devices.get(macAddr) == null) {
                    OutSideOtaLogger.log("BROADCAST_GET_VA_SCALE_INFO mDataListener是否为空 " + (dataListener == null));
                    OutSideOtaLogger.log("BROADCAST_GET_VA_SCALE_INFO mCurDevice是否为空 " + macAddr + " " + (devices.get(macAddr) == null));
                    return;
                }
                if (innerModelIds.contains(devices.get(macAddr).getModeId())) {
                    dataListener.onGetBleVer(devices.get(macAddr), bleVersion);
                } else {
                    OutSideOtaLogger.log("BROADCAST_GET_VA_SCALE_INFO 不符合内部型号 此设备内部型号" + devices.get(macAddr).getModeId());
                }
                break;
            case "com.dravanex.heightscale.ACTION_GET_BARCODE":
                String barCode = intent.getStringExtra("com.dravanex.heightscale.EXTRA_GET_BARCODE");
                String barcodeMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Barcode callbacks take the raw MAC string, not a QNBleDevice, and skip the map
                // lookup, so any address is reported once the guards at the top of onReceive pass.
                if (dataListener != null) {
                    dataListener.onGetBarCode(barcodeMac, barCode);
                }

                break;
            case "com.dravanex.heightscale.ACTION_BARCODE_FAIL":
                String barcodeMacAddr = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Follows the same no-lookup rule as the barcode result.
                if (dataListener != null) {
                    dataListener.onGetBarCodeFail(barcodeMacAddr);
                }

                break;
            case "com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE":
                // A missing state extra reads as false.
                boolean state = intent.getBooleanExtra("com.dravanex.heightscale.EXTRA_BARCODE_GUN_STATE", false);
                String gunStateMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (dataListener != null) {
                    dataListener.onGetBarCodeGunState(gunStateMac, state);
                }
                break;
            case "com.dravanex.heightscale.ACTION_COMPAT_CONFIG_RESULT":
                CompatHeightScaleConfigResult compatHeightScaleConfigResult = intent.getParcelableExtra
                        ("com.dravanex.heightscale.EXTRA_COMPAT_CONFIG_RESULT");
                String compatConfigMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // Nothing is reported when the result extra or the device is missing; the callback
                // receives the four change results in the order voice, weight unit, height unit,
                // volume.
                QNBleDevice device = devices.get(compatConfigMac);
                if (dataListener != null) {
                    if (compatHeightScaleConfigResult != null && device != null) {
                        dataListener.onSetHeightScaleConfigState(device, compatHeightScaleConfigResult
                                .isChangeVoiceSetResult(), compatHeightScaleConfigResult.isChangeWeightUnitResult
                                (), compatHeightScaleConfigResult.isChangeHeightUnitResult(),
                                compatHeightScaleConfigResult.isChangeVolumeSetResult());
                    }
                }

                break;
            case "com.dravanex.heightscale.ACTION_GET_HEIGHT_DEVICE_INFO":
                String infoMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                HeightDeviceInfo deviceInfo = intent.getParcelableExtra(
                        "com.dravanex.heightscale.EXTRA_HEIGHT_DEVICE_INFO");
                QNBleDevice infoDevice = devices.get(infoMac);
                if (dataListener != null) {
                    if (deviceInfo != null && infoDevice != null) {
                        // Builds the function object from the device info and converts the unit
                        // flags to indexes. For example, weight flag 4 becomes 2 and height flag 8
                        // becomes 2, while an unknown flag becomes -1; language and volume are
                        // copied unchanged.
                        QNHeightDeviceFunction function = new QNHeightDeviceFunction();
                        function.setLanguage(deviceInfo.getLanguage());
                        function.setWeightUnit(mapWeightUnit(deviceInfo.getWeightUnit()));
                        function.setHeightUnit(mapHeightUnit(deviceInfo.getHeightUnit()));
                        function.setVolume(deviceInfo.getVolumeSet());
                        dataListener.onGetHeightScaleConfig(infoDevice, function);
                    }

                }
                break;
            case "com.dravanex.heightscale.ACTION_RESET_FACTORY":
                String factoryResetMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing result extra counts as a failed reset.
                boolean factoryResetSuccess = intent.getBooleanExtra("com.dravanex.heightscale.EXTRA_RESET_FACTORY", false);
                QNBleDevice factoryResetDevice = devices.get(factoryResetMac);
                if (dataListener != null && factoryResetDevice != null) {
                    dataListener.onResetHeightScaleState(factoryResetDevice, factoryResetSuccess);
                }
                break;
            case "com.dravanex.heightscale.ACTION_CLEAR_WIFI_CONFIG":
                String clearWifiMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing result extra reports the clear as failed.
                boolean clearWifiSuccess = intent.getBooleanExtra("com.dravanex.heightscale.EXTRA_CLEAR_WIFI_CONFIG", false);
                QNBleDevice clearWifiDevice = devices.get(clearWifiMac);
                if (dataListener != null && clearWifiDevice != null) {
                    dataListener.onClearHeightScaleWifiConfigState(clearWifiDevice, clearWifiSuccess);
                }
                break;
            case "com.dravanex.heightscale.ACTION_GET_WIFI_SSID":
                String ssidMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                String wifiSsid = intent.getStringExtra("com.dravanex.heightscale.EXTRA_WIFI_SSID");
                // The success flag and the SSID come from separate extras, so the SSID can be null
                // even when the flag is true.
                boolean ssidSuccess = intent.getBooleanExtra("com.dravanex.heightscale.EXTRA_GET_WIFI_SSID", false);
                QNBleDevice ssidDevice = devices.get(ssidMac);
                if (dataListener != null && ssidDevice != null) {
                    dataListener.onGetHeightScaleWifiConfig(ssidDevice, ssidSuccess, wifiSsid);
                }
                break;
            case "com.dravanex.heightscale.ACTION_SCAN_WIFI_FINISH":
                String scanFinishMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The total defaults to 0 when absent. This callback needs the device but no Wi-Fi
                // entry; the next branch reports an entry only if this same intent also carries
                // the fetch extra.
                int total = intent.getIntExtra("com.dravanex.heightscale.EXTRA_SCAN_WIFI_FINISH", 0);
                QNBleDevice scanFinishDevice = devices.get(scanFinishMac);
                if (dataListener != null && scanFinishDevice != null) {
                    dataListener.onScanHeightScaleWifiSsidFinish(scanFinishDevice, total);
                }
                // falls through: a fetched Wi-Fi entry carried by the same intent is reported as well
            case "com.dravanex.heightscale.ACTION_FETCH_WIFI_INFO":
                // Reports one scanned network's name and signal strength. An intent without this
                // parcelable extra, including a plain scan-finish intent, reports nothing here.
                HeightScaleWiFIInfo wiFIInfo = intent.getParcelableExtra("com.dravanex.heightscale.EXTRA_FETCH_WIFI_INFO");
                String wifiInfoMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNBleDevice wifiInfoDevice = devices.get(wifiInfoMac);
                if (dataListener != null && wiFIInfo != null && wifiInfoDevice != null) {
                    dataListener.onScanHeightScaleWifiSsidResult(wifiInfoDevice, wiFIInfo.getWifiName(), wiFIInfo.getRssi());
                }
                break;
            default:
                break;
        }


    }
}
