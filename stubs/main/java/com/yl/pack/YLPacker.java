package com.yl.pack;

/**
 * Stand-in for the maker's packer of the SDK's licence config file and hmac data.
 * The maker's packing cannot be had here: this stand-in unpacks nothing and answers {@code null},
 * so every packed file or hmac string is refused by the SDK's checks.
 */
public class YLPacker {

    public static String unpack(String packed) {
        return null;
    }
}
