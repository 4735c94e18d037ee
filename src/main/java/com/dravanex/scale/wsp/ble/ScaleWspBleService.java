/*
 * Gives the app static entry points for a WSP scale's Bluetooth connection. start and stop only
 * enqueue intents; onHandleWork later turns them into connect or close calls on the
 * ScaleWspBleServiceManager instance. The other static calls act at once through the manager that
 * getConnected() returns, and they give false when it is null. deleteUser sends a local broadcast
 * and identifyWeight goes through QNWSPSendManager, but both still need a connected manager. The
 * scale's answers arrive later as broadcasts, not as return values.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.QNWSPSendManager;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.List;

public class ScaleWspBleService extends BleProfileService {
    private static final String logTag = ScaleWspBleService.class.getSimpleName();

    /**
     * Only packs the scale and user into the intent and enqueues it, so the connection starts
     * later, when onHandleWork handles the action. It uses job id 10003, the same id as stop.
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        final Intent intent = new Intent("ACTION_WSP_SCALE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        BleProfileService.enqueueWork(context, ScaleWspBleService.class, 10003, intent);
    }

    public static void stop(Context context) {
        final Intent intent = new Intent("ACTION_WSP_SCALE_BLE_DISCONNECT");
        BleProfileService.enqueueWork(context, ScaleWspBleService.class, 10003, intent);
    }

    /**
     * 恢复出厂设置; the scale's answer comes as BROADCAST_GET_WSP_RESET_RESULT.
     *
     * @return false while no WSP scale is connected
     */
    public static boolean reset(Context context) {
        ScaleWspBleServiceManager manager = ScaleWspBleServiceManager.getConnected();
        if (manager != null) {
            manager.restoreFactorySettings();
        }
        // True means only that the command was handed to the manager, not that the scale accepted
        // it. The same holds for the other manager-based calls below.
        return manager != null;
    }

    /**
     * Deletes the users in these slots (1 to 8) as the app command 816 does; the answer comes as
     * BROADCAST_GET_USER_DEFINED_DELETE_DATA.
     */
    public static boolean deleteUser(Context context, List<Integer> userIndexList) {
        // A null list gives false. An empty list still sends a broadcast that carries no users and
        // returns true.
        if (ScaleWspBleServiceManager.getConnected() == null || userIndexList == null) {
            return false;
        }
        // Each VisitUser gets only its slot index set.
        ArrayList<VisitUser> users = new ArrayList<>();
        for (Integer index : userIndexList) {
            VisitUser user = new VisitUser();
            user.setUserIndex(index);
            users.add(user);
        }
        // The command goes out as a local broadcast, so the true below means only that it was
        // broadcast. The receiver that handles action_send_wsp_cmd does the actual sending.
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", 816);
        intent.putParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE", users);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return true;
    }

    /**
     * Gives the scale the weight it knows the current user by, as the latest measurement record
     * (app command 818); the answer comes as BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT.
     */
    public static boolean identifyWeight(Context context, double weight) {
        if (ScaleWspBleServiceManager.getConnected() == null) {
            return false;
        }
        // The connected manager is only checked for presence here; the weight itself goes through
        // QNWSPSendManager.
        QNWSPSendManager.getInstance(context).updateScaleMeasureRecord(weight);
        return true;
    }

    /**
     * @param isCloseFat the scale measures weight only
     * @param isSaveData the setting stays after this connection
     */
    public static boolean setFatMeasurementSwitch(Context context, boolean isCloseFat, boolean isSaveData) {
        ScaleWspBleServiceManager manager = ScaleWspBleServiceManager.getConnected();
        if (manager != null) {
            manager.setFatMeasurementSwitch(isCloseFat, isSaveData);
        }
        return manager != null;
    }

    public static boolean setBabyCarryingModelSwitch(Context context, boolean on) {
        ScaleWspBleServiceManager manager = ScaleWspBleServiceManager.getConnected();
        if (manager != null) {
            manager.setBabyCarryingModelSwitch(on);
        }
        return manager != null;
    }

    public static boolean switchUser(Context context, BleUser bleUser) {
        ScaleWspBleServiceManager manager = ScaleWspBleServiceManager.getConnected();
        if (manager != null) {
            manager.switchUser(bleUser);
        }
        return manager != null;
    }

    /**
     * Sends this firmware to the connected scale; the listener hears how it goes.
     */
    public static boolean applyOta(Context context, byte[] data, OtaListener listener) {
        ScaleWspBleServiceManager manager = ScaleWspBleServiceManager.getConnected();
        // Short-circuits to false when there is no manager, and otherwise returns the manager's
        // own result.
        return manager != null && manager.applyOta(data, listener);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(logTag, "onHandleWork:" + intent.getAction());
        // Intents without an action are dropped here, because a switch on a null string would
        // throw.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "ACTION_WSP_SCALE_BLE_START_CONNECT": {
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                // The extras are read back under the same keys that start() wrote. Each is passed
                // to connect() as is, even if it is missing.
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                ScaleWspBleServiceManager.getInstance(getApplicationContext()).connect(getApplicationContext(), bleScale, bleUser);
                break;
            }
            case "ACTION_WSP_SCALE_BLE_DISCONNECT":
                // Closes through getInstance rather than getConnected, so it runs whether or not a
                // scale is currently connected.
                ScaleWspBleServiceManager.getInstance(getApplicationContext()).close();
                break;
            default:
                break;
        }
    }
}
