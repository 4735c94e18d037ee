/*
 * Holds one image and a cursor over it. setFirmware loads the image and rewinds, then a caller
 * loops hasNext and nextPacket, checking isLastPacket after each packet, and clear drops the
 * image. getPacketCount rounds up, so a 40-byte image gives 3 packets carrying 16, 16 and 8 data
 * bytes. calculateChecksum and writeChecksum are separate helpers for the end packet and do not
 * touch the cursor.
 */
package com.dravanex.scale.ota;

/**
 * Cuts a firmware image into OTA packets: each packet is its number (from 0, two bytes,
 * little-endian) followed by up to 16 bytes of the image.
 */
public class FirmwareSplitter {
    private static final int PACKET_DATA = 16;
    private byte[] firmware;
    private int next;

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
        // Rewinding here lets one splitter be reused for a new image.
        next = 0;
    }

    public boolean hasNext() {
        return firmware != null && next < getPacketCount();
    }

    public byte[] nextPacket() {
        // Packet 2 of a 40-byte image starts at byte 32 and takes min(16, 8) = 8 bytes, so it is
        // 10 bytes long with its number.
        int start = next * PACKET_DATA;
        int size = Math.min(PACKET_DATA, firmware.length - start);
        byte[] packet = new byte[size + 2];
        // Only the low 16 bits of the packet number are stored.
        packet[0] = (byte) next;
        packet[1] = (byte) (next >> 8);
        System.arraycopy(firmware, start, packet, 2, size);
        next++;
        return packet;
    }

    /**
     * Whether the packet last returned by {@link #nextPacket} is the last one.
     */
    public boolean isLastPacket() {
        // next has already moved past the packet just returned, so equality with the count means
        // the final packet was handed out.
        return firmware != null && next == getPacketCount();
    }

    /**
     * Length of the image in bytes.
     */
    public int getLength() {
        return firmware == null ? 0 : firmware.length;
    }

    public int getPacketCount() {
        return firmware == null ? 0 : (firmware.length + PACKET_DATA - 1) / PACKET_DATA;
    }

    /**
     * 16-bit sum of the bytes.
     */
    public int calculateChecksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            // Masking makes each byte count as 0 to 255 rather than as a negative value.
            sum += b & 0xFF;
        }
        // Bits above 16 are dropped: bytes summing to 70000 give 4464.
        return sum & 0xFFFF;
    }

    /**
     * Puts the checksum into bytes 6 (low) and 7 (high) of the end packet.
     */
    public void writeChecksum(byte[] endPacket, int checksum) {
        endPacket[6] = (byte) checksum;
        endPacket[7] = (byte) (checksum >> 8);
    }

    public void clear() {
        firmware = null;
        next = 0;
    }
}
