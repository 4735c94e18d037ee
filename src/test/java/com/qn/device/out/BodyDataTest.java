package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import core.BuildInfo;
import util.FileDataParser;

public class BodyDataTest extends SdkTest {
    private final Date birthday = new Date(System.currentTimeMillis() - (30L * 365 + 30) * 24 * 3600 * 1000);

    private void accept(String options) {
        BuildInfo.saveFileData(FileDataParser.parse("{\"app_id\": \"app\", " + options + "}"));
    }

    @Test
    public void physiqueCalculationEstimatesFromWeightAlone() {
        behindGate();
        accept("\"support_physique\": true");
        QNUser user = api.buildUser("u1", 175, "male", birthday, this::collect);

        QNScaleData data = api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 70, new Date());

        // BMI 70 / 1.75^2; body fat 1.2 BMI + 0.23 age - 10.8 - 5.4 for a man of 30
        assertEquals(22.9, data.getBmi(), 0.001);
        assertEquals(18.2, data.getBodyfat(), 0.001);
        assertEquals(70, data.getWeight(), 0.001);
        QNUser noGender = new QNUser().createUser("u2", 175, "x", birthday, 0, null, null, 0, 0, 0, null);
        assertNull(api.physiqueCalculation(noGender, QNAreaType.AreaTypeAsia.getCode(), 70, new Date()));
    }

    @Test
    public void bodyDataCallsAnswerTheirOptionsAndTheRefusedHmac() {
        behindGate();
        List<String> logs = new ArrayList<>();
        api.setLogListener(logs::add);
        QNUser user = api.buildUser("u1", 175, "male", birthday, this::collect);
        Date now = new Date();

        assertNull(api.physiqueCalculation(user, 0, 70, now));
        assertNull(api.generateScaleData(user, "0001", 70, 500, 450, 0, "packed", now));
        assertNull(api.recalculateScaleData(user, 500, 450, "packed", this::collect));
        assertNull(api.calculateScaleDataByHmac(user, "packed", null));
        accept("\"resistance_encrypt\": true");
        assertNull(api.generateScaleData(user, "0001", 70, 500, 450, 0, "packed", now));
        assertNull(api.recalculateScaleData(user, 500, 450, "packed", this::collect));

        assertEquals(Arrays.asList(code(CheckStatus.OK), code(CheckStatus.SHOULD_ENABLE_RES_ENCRYPT),
                code(CheckStatus.INVALIDATE_HMAC)), codes);
        String log = String.join("\n", logs);
        assertTrue(log.contains("当前配置不支持体质推算"));
        assertTrue(log.contains("hmac 不合法"));
        assertTrue(log.contains("culateScaleDataByHmac出错"));
        assertTrue(log.contains("启用阻抗加密时不能使用此方法"));
    }
}
