package com.dravanex.scale.wsp.ble;

/**
 * The newer WSP scales (decoder type 132). They speak the WSP protocol of ScaleWspBleService, so
 * this is that service under the name QNBleApi starts them by: start, stop, deleteUser and
 * identifyWeight are its own.
 */
public class ScaleNewWspService extends ScaleWspBleService {
}
