/*
 * Enum constants wrapping fixed Bluetooth UUIDs, each a short identifier expanded with the
 * standard Bluetooth base UUID and parsed once when the enum loads.
 */
package com.dravanex.heightscale.constant;

import java.util.UUID;

/**
 * 用来获取身高秤的UUID对象
 */
public enum HeightScaleUUID {

    /*
     * service
     */
    HEIGHT_SCALE_SERVICE_78B2(UUID.fromString("000078b2-0000-1000-8000-00805f9b34fb")),

    HEIGHT_SCALE_CHARACTERISTIC_8A82(UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb")),

    HEIGHT_SCALE_CHARACTERISTIC_8A83(UUID.fromString("00008a83-0000-1000-8000-00805f9b34fb")),

    HEIGHT_SCALE_SERVICE_ABF0(UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb")),

    HEIGHT_SCALE_CHARACTERISTIC_ABF1(UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb")),

    HEIGHT_SCALE_CHARACTERISTIC_ABF2(UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb")),
    /**
     * This semicolon ends the constant list so the field and constructor can follow.
     */
    ;

    /**
     * Final and set only by the constructor, so getUUID always returns the same object.
     */
    private final UUID uuid;

    HeightScaleUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
