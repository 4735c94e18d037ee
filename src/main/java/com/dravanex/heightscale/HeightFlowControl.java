package com.dravanex.heightscale;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravanex.blecenter.abstraction.FlowControl;
import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.abstraction.flow.HeightMeasureControl;
import com.dravanex.heightscale.abstraction.flow.HeightOutsideControl;
import com.dravanex.heightscale.abstraction.flow.HeightSettingControl;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * 身高秤流程控制抽象层
 * 身高秤数据交互流程类，包含基础流程和拓展功能流程
 * Base flow control for height scales, covering measuring and settings.
 *
 * @see FlowControl
 * @see HeightScaleProfileExecutorImpl
 * @see HeightScaleDecoder
 */
public abstract class HeightFlowControl extends FlowControl<HeightScaleProfileExecutorImpl,
        HeightScaleDecoder, HeightScaleDevice, HeightScaleManager> implements HeightOutsideControl,
        HeightMeasureControl, HeightSettingControl {

    /**
     * Set by initOperation or passOperation.
     * Not assigned by this constructor, so it stays null until set elsewhere.
     */
    protected Operation mOperation;

    /**
     * Each flow control gets its own new decoder, so decoding state is never shared between
     * devices.
     */
    protected HeightFlowControl(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        mContext = context;
        mProfileExecutor = bleProfileExecutor;
        mDecoder = new HeightScaleDecoder();
        mDevice = device;
    }

    /**
     * Passes the operation through unchanged; any unit defaults are applied in initOperation.
     */
    protected HeightFlowControl(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDecoder decoder,
                                HeightScaleDevice heightScaleDevice, Operation operation) {
        super(context, bleProfileExecutor, decoder, heightScaleDevice, operation);
    }

    /**
     * A null operation becomes a fresh Operation. A non-null one is changed in place, so the
     * caller's object also gets the kg and cm defaults.
     */
    protected void initOperation(@Nullable Operation operation) {
        // 如果传入的操作符为null，则直接给予默认值
        Operation tempOperation = null != operation
                ? operation
                : new Operation();
        // 如果Operation对象没有给单位，则直接给kg
        if (null == tempOperation.getWeightUnit()) {
            tempOperation.setWeightUnit(WeightUnitEnum.UNIT_KG);
        }
        // 如果没有单位则给cm
        if (null == tempOperation.getLengthUnit()) {
            tempOperation.setLengthUnit(LengthEnum.UNIT_CM);
        }
        QNLogger.logD(new String[]{"HeightScale", "传入的操作符: " + tempOperation});
        this.mOperation = tempOperation;
    }

    /**
     * May return null, because HeightScaleManager.getInstance returns null when no application
     * context can be obtained.
     */
    @Override
    public HeightScaleManager getDeviceManager() {
        return HeightScaleManager.getInstance(mContext);
    }

    /**
     * Drops the executor, decoder and device but keeps the context and the last operation; later
     * calls that use the dropped fields fail.
     */
    @Override
    public void release() {
        mProfileExecutor = null;
        mDecoder = null;
        mDevice = null;
    }

}
