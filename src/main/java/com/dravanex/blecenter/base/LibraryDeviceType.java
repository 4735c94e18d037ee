/*
 * Device kinds that BaseDevice records in libDeviceType.
 */
package com.dravanex.blecenter.base;

/**
 * The kinds of device the scanner tells apart. Parcels carry the ordinal, so keep the order.
 */
public enum LibraryDeviceType {
    NOT_COMPANY,
    HEIGHT_SCALE,
    HEIGHT_DOUBLE_SCALE
}
