/*
 * Thin pass-throughs to CommandPacketBuilder under other names. They add nothing, so changes to a
 * frame's layout belong in CommandPacketBuilder.
 */
package com.dravanex.scale.decoder;

/**
 * The names the height-scale decoder gives the {@link CommandPacketBuilder} frames.
 */
public class CmdBuilder {

    public static byte[] buildCmd(int opcode, int typeOrIndex, int... params) {
        return CommandPacketBuilder.buildCommand(opcode, typeOrIndex, params);
    }

    public static byte[] buildCmdOther(int opcode, int flag, int[] data) {
        return CommandPacketBuilder.buildKeyCommand(opcode, flag, data);
    }

    /**
     * The code goes out as the only parameter of opcode 0x1F.
     */
    public static byte[] buildOverCmd(int scaleType, int code) {
        return CommandPacketBuilder.buildHeartRateCommand(scaleType, code);
    }
}
