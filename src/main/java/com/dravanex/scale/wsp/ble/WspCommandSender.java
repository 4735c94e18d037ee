package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * Hands one WSP command to the scale. {@link WspBleManager} writes it at once or queues it behind
 * the command in flight.
 */
public interface WspCommandSender {
    void send(WspCmd wspCmd);

    /**
     * The same as {@link #send}, under the name WspSendManager calls.
     */
    default void sendCommand(WspCmd wspCmd) {
        send(wspCmd);
    }
}
