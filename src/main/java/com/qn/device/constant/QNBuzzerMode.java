/*
 * Field-less enum with no numeric code; values compare by identity.
 */
package com.qn.device.constant;

/**
 * The user scale's buzzer: left as the scale has it, switched off or switched on.
 */
public enum QNBuzzerMode {
    DEFAULT, CLOSE, OPEN
}
