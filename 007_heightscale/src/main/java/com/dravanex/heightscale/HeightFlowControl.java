package com.dravanex.heightscale;

import android.content.Context;

import com.dravanex.blecenter.abstraction.FlowControl;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.heightscale.abstraction.flow.HeightMeasureControl;
import com.dravanex.heightscale.abstraction.flow.HeightSettingControl;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * 身高秤数据交互流程类，包含基础流程和拓展功能流程
 *
 */
public abstract class HeightFlowControl extends FlowControl<HeightScaleProfileExecutorImpl, HeightScaleDecoder, HeightScaleDevice> implements HeightMeasureControl, HeightSettingControl {
    /**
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
}
