/*
 * Extends the QN Bluetooth decoder with Wi-Fi setup. sendWiFi reports state 20 and writes the
 * SSID, password and server URL groups one after another through the same write callback used for
 * measuring. The scale's verdict arrives later as a 0x74 frame. decodeData catches that frame and
 * turns it into state 22 or 21, and passes every other frame to the inherited QN decoding.
 */
package com.dravanex.scale.decoder.ble;

import android.util.Base64;

import com.dravanex.scale.decoder.CommandPacketBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Decoder of the dual-mode (Bluetooth and Wi-Fi) QN scale, category 130. Over Bluetooth it
 * measures with the frames of {@link QNDecoderImpl}. While connected it is registered in
 * {@link com.dravanex.scale.config.DecoderAdapterManager}, through which the Wi-Fi settings of
 * connectDeviceSetWiFi reach it once the scale is ready.
 * <p>
 * Wi-Fi frames, in the frame shape of the QN scales and with the opcodes of the WSP scale's
 * Wi-Fi setup: the SSID (as the ASCII of its Base64 form), the password and the server URL (both
 * ASCII) are each cut into 16-byte chunks and sent as a count frame, then one frame per chunk:
 * <ul>
 * <li>0x60 [2] number of SSID chunks, then 0x62 [2] chunk number from 1, [3..] the chunk;</li>
 * <li>0x64 [2] number of password chunks (0 without a password), then 0x66 chunks;</li>
 * <li>0x68 [2] number of server URL chunks, then 0x6A chunks.</li>
 * </ul>
 * Unlike the WSP scale, the scale takes them in a row without acknowledging each one; once it has
 * tried the network it answers 0x74 [2] 1 joined, else refused. States to the app, as the WSP
 * scale's: 20 Wi-Fi being set, 22 set, 21 refused.
 */
public class DoubleDecoderImpl extends QNDecoderImpl {

    public DoubleDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
    }

    /**
     * All three groups go out in one call with no pause. The outcome is only known once decodeData
     * sees 0x74.
     */
    public void sendWiFi(String ssid, String password, String serverUrl) {
        // The Wi-Fi states leave the measure state alone.
        callback.onMeasureStateChange(20);
        // Only the SSID is Base64-encoded, with NO_WRAP so no line breaks enter the bytes.
        // ssid.getBytes uses the platform's default charset.
        sendChunks(0x60, ConvertUtils.strToAscii(Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP)));
        sendChunks(0x64, ConvertUtils.strToAscii(password));
        sendChunks(0x68, ConvertUtils.strToAscii(serverUrl));
    }

    private void sendChunks(int countOpcode, byte[] value) {
        // The count frame carries chunks.size() in the type slot. Each chunk frame uses opcode
        // countOpcode + 2 (0x60 gives 0x62) and carries its 1-based index there.
        ArrayList<byte[]> chunks = ConvertUtils.splitArray(value, 16, 16);
        callback.onWriteScaleData(null, CommandPacketBuilder.buildCommand(countOpcode, chunks.size()));
        for (int i = 0; i < chunks.size(); i++) {
            callback.onWriteScaleData(null, CommandPacketBuilder.buildCommand(countOpcode + 2, i + 1,
                    ConvertUtils.bytes2Ints(chunks.get(i))));
        }
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        // Only the 0x74 result is handled here. Every other frame goes to the QN decoding, so
        // measuring still works while Wi-Fi is being set.
        if (data[0] == 0x74 && data.length >= 4) {
            // Byte 2 equal to 1 maps to 22. Any other value maps to 21.
            callback.onMeasureStateChange(data[2] == 1 ? 22 : 21);
        } else {
            super.decodeData(uuid, data);
        }
    }
}
