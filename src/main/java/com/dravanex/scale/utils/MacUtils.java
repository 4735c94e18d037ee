/*
 * Walks the network interfaces for the one named wlan0 that has a six-byte hardware address, and
 * formats that address. Any exception while listing the interfaces ends the search with the
 * fallback address.
 */
package com.dravanex.scale.utils;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's own MAC address.
 */
public class MacUtils {

    /**
     * The Wi-Fi interface's hardware address in upper case ("AA:BB:CC:DD:EE:FF"), or
     * "02:00:00:00:00:00" when the system does not give it out.
     */
    public static String getMacFromHardware() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Interfaces other than wlan0, or ones without a usable address, are skipped, and
                // the search goes on.
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName()) || address == null || address.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    // %02X prints each signed byte as two unsigned hex digits.
                    sb.append(String.format("%02X:", b));
                }
                // Drops the colon after the last octet.
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }
}
