package com.dravanex.heightscale.abstraction.flow;

/**
 * 身高秤返回数据的回复
 */
public interface HeightMeasureControl {
    /**
     * Sends the reply acknowledging data the height scale returned.
     */
    void replyReceivedData();

    /**
     * Acknowledges the Wi-Fi pairing result the scale sent.
     */
    void replyReceivedPairNetResult();
}
