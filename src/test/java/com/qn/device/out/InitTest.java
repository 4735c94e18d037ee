/*
 * Feeds initSdk every input form it takes: a missing path, a malformed file by path and by URI, a
 * remote URI, packed content, a null app id and empty content. Each must be refused with its own
 * code, in call order. After all seven refusals the SDK must still be uninitialised, so discovery
 * is refused too.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qn.device.constant.CheckStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

public class InitTest extends SdkTest {

    @Test
    public void everyInitIsRefusedAndTheSdkStaysLocked() throws Exception {
        // Runs AsyncTask work inline, so every refusal is in codes once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File bad = new File(app.getFilesDir(), "init.qn");
        Files.write(bad.toPath(), "not a packed file\n".getBytes());

        api.initSdk("appId", new File(app.getFilesDir(), "missing.qn").getPath(), this::collect);
        api.initSdk("appId", bad.getPath(), this::collect);
        api.initSdk("appId", bad.toURI(), this::collect);
        // A non-file URI is refused as an illegal argument, not as a bad init file.
        api.initSdk("appId", new URI("http://host/init.qn"), this::collect);
        api.initSdk("appId", "packed content", false, this::collect);
        api.initSdk(null, "packed content", false, this::collect);
        api.initSdk("appId", "", false, this::collect);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(code(CheckStatus.ERROR_FIRST_DATA_FILE_URI), code(CheckStatus.ERROR_INIT_FILE),
                code(CheckStatus.ERROR_INIT_FILE), code(CheckStatus.ERROR_ILLEGAL_ARGUMENT),
                code(CheckStatus.ERROR_INIT_FILE), code(CheckStatus.ERROR_INVALIDATE_APP_ID),
                code(CheckStatus.ERROR_ILLEGAL_ARGUMENT)), codes);
        assertFalse(QNBleApi.sdkInitialized);
        // Clears the init codes so the last assertion sees discovery's code alone.
        codes.clear();
        api.startBleDeviceDiscovery(this::collect);
        assertEquals(Arrays.asList(code(CheckStatus.ERROR_NOT_INIT_SDK)), codes);
    }
}
