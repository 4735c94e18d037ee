/*
 * A lifecycle contract for decoders. BaseDecoder meets it by clearing its handler's pending tasks.
 */
package com.dravanex.scale.decoder;

/**
 * A decoder that holds resources (timers, pending records) to release when its link ends.
 */
public interface Decoder {
    void doOnDestroy();
}
