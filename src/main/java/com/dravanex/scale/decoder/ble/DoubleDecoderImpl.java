package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Decoder of the dual-mode (Bluetooth and Wi-Fi) QN scale, category 130. Over Bluetooth it
 * measures with the frames of {@link QNDecoderImpl}. While connected it is registered in
 * {@link com.dravanex.scale.config.DecoderAdapterManager}.
 */
public class DoubleDecoderImpl extends QNDecoderImpl {

    public DoubleDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
    }
}
