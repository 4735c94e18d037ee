package com.qn.device.out;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanManager;
import com.qn.device.constant.CheckStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import core.BuildInfo;
import util.FileDataParser;
import util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the QNBleApi tests: a phone with Bluetooth LE and its permissions granted, fresh
 * singletons, and helpers to collect callback results. {@link #behindGate()} starts a test behind
 * the licence check, as the SDK's own users cannot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected Application app;
    protected QNBleApi api;
    protected final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUpPhone() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.qn.device.out.QNBleApi$InstanceHolder"), "instance", null);
        QNBleApi.sdkInitialized = false;
        QNBleApi.lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        BuildInfo.saveFileData(FileDataParser.parse("{\"app_id\": \"\"}"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        api = QNBleApi.getInstance(app);
    }

    protected void behindGate() {
        QNBleApi.sdkInitialized = true;
        QNBleApi.lastStatus = CheckStatus.OK;
    }

    protected void collect(int code, String msg) {
        codes.add(code);
    }

    protected static int code(CheckStatus status) {
        return status.getCode();
    }
}
