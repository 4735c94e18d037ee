/*
 * Task that writes one frame through a WriteFn and, when it has a RespFn, waits for a matching
 * notification. start resets sentCount and calls send, which writes the frame. For a repeat
 * request, send also posts itself on the main looper after repeatInterval, writing again until
 * repeatCount writes are made. onResponse filters replies by notify key and matchList, cancels any
 * pending repeat, and hands the bytes to RespFn, which decides the outcome.
 */
package com.dravanex.blecenter.feature.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.feature.SingleTask;
import com.dravanex.blecenter.feature.TaskType;

import java.util.List;

/**
 * Writes bytes to the characteristic bound to a key. A plain request ends when the write is
 * done; a response request waits for a notification on its notify key whose bytes match, and
 * hands it to its {@link RespFn}, which ends the task. A repeat request writes again after each
 * interval without a reply, up to its count.
 */
public class WriteRequest extends SingleTask {

    /**
     * Starts writing data to the characteristic of the key; false when that cannot start.
     */
    public interface WriteFn {
        boolean write(String key, byte[] data);
    }

    /**
     * Reads the reply and ends the task through {@link SingleTask#acceptResponse}.
     */
    public interface RespFn {
        void onResponse(byte[] receiveData, SingleTask task);
    }

    private final byte[] sendData;
    private final String writeKey;
    private final String notifyKey;
    /**
     * Pairs of byte index and expected byte value; every pair must hold for a reply to be
     * accepted, and a null list accepts any reply on the notify key.
     */
    private final List<Pair<Integer, Byte>> matchList;
    private final WriteFn writeFn;
    private final RespFn respFn;
    private long repeatInterval;
    /**
     * Defaults to one write with a zero interval, so a request not built as a repeat writes once
     * and then waits with no timeout.
     */
    private int repeatCount = 1;
    private int sentCount;
    private Handler handler;

    private WriteRequest(byte[] sendData, String writeKey, String notifyKey, List<Pair<Integer, Byte>> matchList,
                         WriteFn writeFn, RespFn respFn) {
        this.sendData = sendData;
        this.writeKey = writeKey;
        this.notifyKey = notifyKey;
        this.matchList = matchList;
        this.writeFn = writeFn;
        this.respFn = respFn;
    }

    public static WriteRequest buildWriteRequest(byte[] sendData, String writeKey, WriteFn writeFn) {
        return new WriteRequest(sendData, writeKey, null, null, writeFn, null);
    }

    public static WriteRequest buildResponseWriteRequest(byte[] sendData, String writeKey, String notifyKey,
                                                         List<Pair<Integer, Byte>> matchList,
                                                         WriteFn writeFn, RespFn respFn) {
        return new WriteRequest(sendData, writeKey, notifyKey, matchList, writeFn, respFn);
    }

    public static WriteRequest buildResponseWriteRequest(byte[] sendData, TaskType taskType, String writeKey,
                                                         String notifyKey, List<Pair<Integer, Byte>> matchList,
                                                         WriteFn writeFn, RespFn respFn) {
        WriteRequest writeRequest = new WriteRequest(sendData, writeKey, notifyKey, matchList, writeFn, respFn);
        writeRequest.setTaskType(taskType);
        return writeRequest;
    }

    public static WriteRequest buildRepeatResponseWriteRequest(byte[] sendData, String writeKey, String notifyKey,
                                                               List<Pair<Integer, Byte>> matchList,
                                                               long repeatInterval, int repeatCount,
                                                               WriteFn writeFn, RespFn respFn) {
        WriteRequest writeRequest = new WriteRequest(sendData, writeKey, notifyKey, matchList, writeFn, respFn);
        writeRequest.repeatInterval = repeatInterval;
        writeRequest.repeatCount = repeatCount;
        return writeRequest;
    }

    @Override
    public void start() {
        sentCount = 0;
        send();
    }

    private void send() {
        if (isEnded()) {
            return;
        }
        // With repeatCount 3 and an interval of 500 ms, writes go out at 0, 500 and 1000 ms; the
        // post at 1500 ms finds sentCount 3 and ends with NO_RESPONSE. A repeatCount of 0 or less
        // ends at start without writing.
        if (sentCount >= repeatCount) {
            acceptResponse(LibBleResponse.NO_RESPONSE);
            return;
        }
        sentCount++;
        if (!writeFn.write(writeKey, sendData)) {
            acceptResponse(LibBleResponse.NO_RESPONSE);
            return;
        }
        // The next send is posted right after the write starts, so the interval counts from the
        // write and not from its completion. A request without a RespFn is never reposted.
        if (null != respFn && repeatInterval > 0) {
            if (null == handler) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(this::send, repeatInterval);
        }
    }

    @Override
    public void onWritten() {
        // A response request ignores the write completion and keeps waiting for the reply.
        if (null == respFn) {
            acceptResponse(LibCommonResponse.SUCCESS);
        }
    }

    @Override
    public void onResponse(String key, byte[] data) {
        if (null == respFn || isEnded() || null == data || null == key || !key.equals(notifyKey)) {
            return;
        }
        if (null != matchList) {
            for (Pair<Integer, Byte> match : matchList) {
                // An index out of range counts as a mismatch, so a short frame is dropped instead
                // of throwing.
                if (match.first >= data.length || data[match.first] != match.second) {
                    return;
                }
            }
        }
        if (null != handler) {
            // Cancels the pending resend; the null token removes every callback on this handler,
            // which only this request uses.
            handler.removeCallbacksAndMessages(null);
        }
        // RespFn must call acceptResponse on the task. If it returns without doing so, the task
        // stays running and later matching replies are offered again.
        respFn.onResponse(data, this);
    }
}
