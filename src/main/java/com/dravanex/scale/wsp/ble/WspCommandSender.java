/*
 * Single-method interface: whoever implements it takes each WspCmd in turn for the scale.
 */
package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * Hands one WSP command to the scale. {@link WspBleManager} writes it at once or queues it behind
 * the command in flight.
 */
public interface WspCommandSender {
    void sendCommand(WspCmd wspCmd);
}
