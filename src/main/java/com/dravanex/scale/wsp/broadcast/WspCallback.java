/*
 * Receives the scale events as callbacks, adding to MeasureCallback the user register, visit and
 * delete results, Wi-Fi status, real-time and stable weights, sync start, OTA progress, raw bytes
 * and delayed-disconnect notices. Most boolean parameters report whether the scale carried out the
 * related operation.
 */
package com.dravanex.scale.wsp.broadcast;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

public interface WspCallback extends MeasureCallback {

    void onUserRegister(UserRegisterResult userRegisterResult);

    void onUserVisit(UserVisitResult userVisitResult);

    void onWifiConnectStatus(boolean status);

    void onReadyReadWeight();

    /**
     * Along with the real-time weight, this passes a pregnancy flag and a second weight value,
     * weightLeft.
     */
    void onRealTimeWeight(double weight, boolean isPregnantWoman, double weightLeft);

    void onUserDefinedDelete(UserDefinedDeleteResult userDefinedDeleteResult);

    void onSyncStart();

    /**
     * Despite the getter-style name, this is a callback that receives the stable weight and
     * returns nothing.
     */
    void getStableWeightData(double weight);

    void onWspBowLocation(boolean isLocationSynced);

    void onWspBowSn(String wspBowSn);

    void onOtaComplete();

    /**
     * 原始数据
     */
    void onRawData(byte[] rawData);

    /**
     * 延时断开连接
     */
    void onDelayDisconnect();

    /**
     * 发送了一个wspcmd
     *
     * @param errorCode 指令类型
     */
    void onWspCommand(int errorCode);

    /**
     * The scale's answer to the OTA command: true when it takes the firmware.
     */
    void onOtaStartResult(boolean executed);

    /**
     * Reports success or failure as a flag only, with no error detail.
     */
    void onUpdateIdentifyWeight(boolean success);

    void onSetUserScaleConfig(boolean success);

    /**
     * As with the two methods above, the only result is a success flag.
     */
    void onWspReset(boolean success);
}
