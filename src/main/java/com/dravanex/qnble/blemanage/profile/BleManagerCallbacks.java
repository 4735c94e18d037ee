/*
 * Declares the link events a BleManager reports to its owner; BleProfileServiceManager implements
 * them and turns each into a local broadcast.
 */
package com.dravanex.qnble.blemanage.profile;

/**
 * What a {@link BleManager} tells its owner about the link, in this order: connected, services
 * discovered (or not supported), ready once the init requests ran, disconnected.
 */
public interface BleManagerCallbacks {
    void onDeviceConnected();

    void onServicesDiscovered();

    /**
     * The device lacks a service or characteristic the manager requires; the link is being closed.
     */
    void onDeviceNotSupported();

    void onDeviceReady();

    void onDeviceDisconnected();
}
