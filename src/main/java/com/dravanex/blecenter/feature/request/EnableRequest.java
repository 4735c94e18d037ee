/*
 * Task that starts enabling notifications for one key and ends when the next completion arrives.
 * When enableFn calls the executor's enableCharacteristic, that completion is the descriptor
 * write, which reaches the task through onDescriptorWrite as onWritten.
 */
package com.dravanex.blecenter.feature.request;

import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.feature.SingleTask;

/**
 * Turns on the notifications of the characteristic bound to a key.
 */
public class EnableRequest extends SingleTask {

    /**
     * Starts enabling the characteristic of the key; false when that cannot start.
     */
    public interface EnableFn {
        boolean enable(String key);
    }

    private final String enableKey;
    private final EnableFn enableFn;

    private EnableRequest(String enableKey, EnableFn enableFn) {
        this.enableKey = enableKey;
        this.enableFn = enableFn;
    }

    public static EnableRequest buildEnableRequest(String enableKey, EnableFn enableFn) {
        return new EnableRequest(enableKey, enableFn);
    }

    @Override
    public void start() {
        if (!enableFn.enable(enableKey)) {
            // A false return means nothing was started and no completion will arrive, so the task
            // ends now rather than holding the queue.
            acceptResponse(LibBleResponse.NO_RESPONSE);
        }
    }

    @Override
    public void onWritten() {
        // Any completion ends the task with SUCCESS; the executor does not pass the write status
        // to tasks.
        acceptResponse(LibCommonResponse.SUCCESS);
    }
}
