package com.dravanex.heightscale;

import android.content.Context;

import com.dravanex.blecenter.abstraction.FlowControl;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.heightscale.abstraction.flow.HeightMeasureControl;
import com.dravanex.heightscale.abstraction.flow.HeightSettingControl;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * 身高秤流程控制抽象层
 */
@SuppressWarnings("unused")
public abstract class HeightFlowControl extends FlowControl<HeightScaleProfileExecutorImpl, HeightScaleDecoder, HeightScaleDevice, HeightScaleManager>
        implements HeightMeasureControl, HeightSettingControl {

    protected Operation mOperation;

    /**
     * Each flow control builds its own decoder, so the stored-record list, expected record count
     * and body-fat flag are never shared between flow controls.
     */
    protected HeightFlowControl(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        mContext = context;
        mProfileExecutor = bleProfileExecutor;
        mDecoder = new HeightScaleDecoder();
        mDevice = device;
    }
}
