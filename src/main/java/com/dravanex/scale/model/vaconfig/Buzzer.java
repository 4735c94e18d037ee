/*
 * Carried in VaScaleConfig, which parcels the chosen value through Java serialization of the enum.
 */
package com.dravanex.scale.model.vaconfig;

/**
 * Buzzer setting for a VA user scale: leave as is, off, or on.
 */
public enum Buzzer {
    NO_SET, DISABLE, ENABLE
}
