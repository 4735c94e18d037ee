/*
 * Base of the decoders that read kitchen scales from advertisements. It narrows the callback to
 * FoodMeasureCallback so that readings can carry the food-scale flags.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Base of the kitchen-scale decoders, which read advertisements instead of a connection.
 */
public abstract class FoodDecoder extends BaseDecoder {

    public FoodDecoder(BleScale scale, BleUser user, FoodMeasureCallback callback) {
        super(scale, user, callback);
    }

    /**
     * Decodes the raw advertisement bytes of the scan result.
     */
    public abstract void decodeBroadcast(byte[] scanRecord, ScanResult result);

    /**
     * A public entry that only forwards to decodeBroadcast, leaving all parsing to the subclasses.
     */
    public void decodeBroadcastData(byte[] scanRecord, ScanResult result) {
        decodeBroadcast(scanRecord, result);
    }
}
