package com.dravanex.blecenter.abstraction;

/**
 * Marker for the protocol decoders that a {@link FlowControl} uses to turn notified frames into
 * models.
 */
public interface Decoder {
}
