/*
 * Ordinals run from Unknown at 0 to PoweredOn at 4; new states belong only at the end.
 */
package com.qn.device.constant;

/**
 * The phone's Bluetooth state. QNBleApi.getCurSystemBleState returns the ordinal, so the order
 * is part of the API.
 */
public enum QNBLEState {
    Unknown, Unsupported, Unauthiorized, PoweredOff, PoweredOn
}
