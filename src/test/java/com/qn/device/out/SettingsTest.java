package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qn.device.constant.CheckStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends SdkTest {

    @Test
    public void settingsNeedTheInitAndLogsReachTheListener() {
        List<String> logs = new ArrayList<>();
        api.setLogListener(logs::add);
        assertNull(api.readAuthDeviceInfoList(this::collect));
        api.setNotificationInfo("title", "content", this::collect);
        behindGate();
        api.setNotificationInfo("title", "content", this::collect);
        api.setIgnoreAdvertise(true);

        assertEquals("0", api.readAuthDeviceInfoList(this::collect).get("update_time_stamp"));
        assertEquals(Arrays.asList(code(CheckStatus.ERROR_NOT_INIT_SDK), code(CheckStatus.ERROR_NOT_INIT_SDK),
                code(CheckStatus.OK), code(CheckStatus.OK)), codes);
        assertTrue(logs.get(0).contains("readAuthDeviceInfoList"));
    }
}
