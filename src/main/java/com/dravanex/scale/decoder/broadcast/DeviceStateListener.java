/*
 * Two callbacks without arguments; the decoder picks which one to call from the pairing it reads.
 */
package com.dravanex.scale.decoder.broadcast;

/**
 * Told by a one-to-one broadcast decoder whether the scale it reads is paired with this phone:
 * connected when the scale names this phone (or no phone), disconnected when it names another.
 */
public interface DeviceStateListener {
    void onDeviceConnected();

    void onDeviceDisconnected();
}
