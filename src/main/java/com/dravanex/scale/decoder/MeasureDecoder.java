/*
 * Adds nothing to BaseDecoder but the type, so subclasses get the same state tracking, handler and
 * build helpers.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * The name the height-scale and newer broadcast decoders give {@link BaseDecoder}.
 */
public abstract class MeasureDecoder extends BaseDecoder {
    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }
}
