/*
 * Writes SDK log messages to logcat when DEBUG is on and passes them to an external listener. When
 * WRITE_ENABLE is on, they are also appended with a timestamp to a text file whose path defaults
 * to the external storage root. Both flags start off and are switched by static setters, and each
 * message is built by joining every argument followed by a space.
 */
package com.dravanex.qnble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QNLogUtils {
    // 是否输出日志
    private static boolean DEBUG = false;
    private static boolean WRITE_ENABLE = false;
    private final static String TAG = "qn-ble-log";
    private static int MAX_FILE_SAVE = 7;
    /**
     * Computed when the class loads; setFilePath or initFilePath replace it, and every write opens
     * whatever path is current.
     */
    static String filePath = getBleFilePath();
    public final static String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";



    public static void setLogEnable(boolean debug) {
        DEBUG = debug;
    }

    public static void setWriteEnable(boolean writeEnable) {
        WRITE_ENABLE = writeEnable;
    }

    public static void companyLog(Object... log) {
    }

    /**
     * 功能描述：普通debug级别日志
     *
     */
    public static void log(Object... log) {
        if (!DEBUG) {
            return;
        }
        Log.d(TAG, getString(log));
    }

    /**
     * 功能描述：输出日志，通知外部日志监听并写入文件
     *
     */
    public static void logAndWrite(Object... log) {

        // Unlike log, this notifies the listener and attempts the file write even when DEBUG is
        // false.
        String content = getString(log);

        if (DEBUG){
            Log.e(TAG, content);
        }

        QNExternalLogListener qnExternalLogListener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (qnExternalLogListener != null) {
            qnExternalLogListener.onExternalLog(content);
        }

        onlyWrite(content);
    }

    public static void onlyWrite(String content) {
        if (!WRITE_ENABLE){
            return;
        }

        FileWriter write;
        try {
            // Opens the file in append mode and closes it after each line, so every call opens the
            // file again. An IOException is printed and the message is dropped.
            write = new FileWriter(filePath, true);
            SimpleDateFormat sDateFormat = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
            String logTime = sDateFormat.format(new Date());
            write.write(logTime + ":" + content + "\n");
            write.flush();
            write.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能描述：打印错误日志，最后一个参数为异常时一并输出
     *
     */
    public static void error(Object... log) {
        if (!DEBUG) {
            return;
        }
        // A trailing Throwable is split off only when there is at least one other argument. For
        // example, error("read", e) logs "read " with e's stack trace, while error(e) alone logs e
        // as text.
        if (log.length >= 2 && log[log.length - 1] instanceof Throwable) {
            Throwable tr = (Throwable) log[log.length - 1];
            Object[] newLog = new Object[log.length - 1];
            System.arraycopy(log, 0, newLog, 0, newLog.length);
            Log.e(TAG, getString(newLog), tr);
        } else {
            Log.e(TAG, getString(log));
        }
    }

    private static String getString(Object[] obj) {
        StringBuilder sb = new StringBuilder();
        for (Object s : obj) {
            // StringBuilder.append turns null into "null", so null arguments never throw here.
            sb.append(s).append(' ');
        }
        return sb.toString();
    }

    /**
     * 功能描述：byte字节转hex
     *
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String filePath) {
        QNLogUtils.filePath = filePath;
    }


    /**
     * 功能描述：初始化日志文件路径
     */
    public static void initFilePath(){
        // Resets the path to the same default the field gets when the class loads.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/qn_ble_sdk.log";

    }

    /**
     * 功能描述：获取日志文件路径
     *
     */
    public static String getBleFilePath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/qn_ble_sdk.log";

    }


}
