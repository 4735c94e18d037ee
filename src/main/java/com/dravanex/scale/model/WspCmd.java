/*
 * Plain holder for one outgoing command: a target UUID string, the raw bytes and a user slot,
 * filled by setters.
 */
package com.dravanex.scale.model;

/**
 * One command for a WSP scale: the characteristic UUID it goes to, its bytes and the user
 * slot it is about (-1 none).
 */
public class WspCmd {
    private String uuid;
    private byte[] data;
    private int userIndex;

    public WspCmd() {
        // Starts as -1, the same no-slot value that BleUser's constructor uses.
        userIndex = -1;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // Keeps the caller's array itself, not a copy, so later changes to that array change the
        // command.
        this.data = data;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
