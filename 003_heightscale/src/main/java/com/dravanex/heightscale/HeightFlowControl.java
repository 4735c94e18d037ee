package com.dravanex.heightscale;

import android.content.Context;

import com.dravanex.blecenter.abstraction.FlowControl;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.heightscale.abstraction.flow.HeightMeasureControl;
import com.dravanex.heightscale.abstraction.flow.HeightSettingControl;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * Base flow control for height scales, covering measuring and settings.
 *
 * @see FlowControl
 * @see HeightScaleProfileExecutorImpl
 * @see HeightScaleDecoder
 */
public abstract class HeightFlowControl extends FlowControl<HeightScaleProfileExecutorImpl, HeightScaleDecoder, HeightScaleDevice>
        implements HeightMeasureControl, HeightSettingControl {

    /**
     * Set only through passOperation; the unit settings read it, so it must be set before a 0x12
     * frame arrives.
     */
    protected Operation mOperation;

    /**
     * Each controller makes its own decoder; only the context, executor and device come from the
     * caller.
     */
    protected HeightFlowControl(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        mContext = context;
        mBleProfileExecutor = bleProfileExecutor;
        mDecoder = new HeightScaleDecoder();
        mDevice = device;
    }

    /**
     * Drops the executor, decoder and device but keeps the context and the last operation; later
     * calls that use the dropped fields fail.
     */
    @Override
    public void release() {
        mBleProfileExecutor = null;
        mDecoder = null;
        mDevice = null;
    }
}
