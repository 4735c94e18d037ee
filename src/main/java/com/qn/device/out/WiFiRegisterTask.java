/*
 * Runs one registration per execute call in the AsyncTask manner. doInBackground does the blocking
 * HTTP exchange on a worker thread, and onPostExecute reports on the main thread. The MAC is kept
 * in a field between the two steps because only the background step sees the params. The task
 * writes to the shared MAC list and to QNBleApi.lastStatus. If the QNBleApi host has been
 * collected before the result arrives, neither write happens and the callback is not called.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import core.BaseAsyncTask;
import logging.QNLogger;

/**
 * Registers a dual-mode (Bluetooth and Wi-Fi) scale with the registration server, which then takes
 * the measurements the scale sends over Wi-Fi. Params: app id, MAC, model id. The request is a JSON
 * POST of app_id, mac and model_id to the address in the system property {@link #REGISTER_URL};
 * the server answers {"code":200} or a refusal with its "msg". A registered MAC joins the list
 * that QNBleApi checks before asking again. The callback gets OK or ERROR_REGISTER_DEVICE.
 */
class WiFiRegisterTask extends BaseAsyncTask<QNBleApi, String, CheckStatus> {
    static final String REGISTER_URL = "qnsdk.register.url";

    private final QNResultCallback callback;
    private final List<String> registeredMacs;
    private String mac;

    WiFiRegisterTask(QNBleApi api, QNResultCallback callback, List<String> registeredMacs) {
        super(api);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected void onPreExecute(QNBleApi api) {
    }

    @Override
    protected CheckStatus doInBackground(QNBleApi api, String... params) {
        // params must hold app id, MAC and model id in that order. The MAC is read here, before
        // the try, so it is set for onPostExecute even when the request fails.
        mac = params[1];
        String url = System.getProperty(REGISTER_URL);
        // With no server address set, the task fails at once without touching the network.
        if (TextUtils.isEmpty(url)) {
            QNLogger.error("WiFiRegisterTask", "registerWiFiBleDevice--no registration server set");
            return CheckStatus.ERROR_REGISTER_DEVICE;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("app_id", params[0]).put("mac", params[1]).put("model_id", params[2]);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most 10 s, so a silent server ends as a caught
            // timeout and ERROR_REGISTER_DEVICE.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status. For any status but 200
            // the body is read from the error stream instead, so the server's refusal text can
            // still be logged.
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            StringBuilder answer = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    ok ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    answer.append(line);
                }
            }
            // The body must be JSON even on success: an empty or non-JSON answer throws, is caught
            // below, and ends as ERROR_REGISTER_DEVICE.
            JSONObject json = new JSONObject(answer.toString());
            // Both the HTTP status and the body's code must be 200. For example, an HTTP 200 whose
            // body carries code 403 is logged as a refusal with its msg.
            if (ok && json.optInt("code") == 200) {
                return CheckStatus.OK;
            }
            QNLogger.error("WiFiRegisterTask", "registerWiFiBleDevice--refused: " + json.optString("msg"));
        } catch (Exception e) {
            QNLogger.error("WiFiRegisterTask", "registerWiFiBleDevice--request failed: " + e);
        }
        return CheckStatus.ERROR_REGISTER_DEVICE;
    }

    @Override
    protected void onPostExecute(QNBleApi api, CheckStatus status) {
        // The contains check keeps the list free of duplicates when the same MAC registers twice.
        if (status == CheckStatus.OK && !registeredMacs.contains(mac)) {
            registeredMacs.add(mac);
        }
        // Stored for every outcome, so it holds the result of the latest attempt that was
        // delivered.
        QNBleApi.lastStatus = status;
        callback.onResult(status.getCode(), status.getMsg());
    }
}
