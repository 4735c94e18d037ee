/*
 * Static, stateless wrappers: each of the seven methods forwards its varargs unchanged to
 * QNLogUtils.logAndWrite. Callers may pass a tag followed by any number of values, as
 * WiFiRegisterTask does.
 */
package logging;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * The SDK's log: every message goes to QNLogUtils.logAndWrite, so it reaches the external log
 * listener and, when enabled, the console and the log file. The level names are kept for the
 * callers; the output does not depend on them.
 */
public class QNLogger {

    public static void e(Object... log) {
        QNLogUtils.logAndWrite(log);
    }

    public static void d(Object... log) {
        QNLogUtils.logAndWrite(log);
    }

    public static void i(Object... log) {
        QNLogUtils.logAndWrite(log);
    }

    public static void error(Object... log) {
        // Same call as e; the pairs e and error, d and debug, and i and info differ only in name.
        QNLogUtils.logAndWrite(log);
    }

    public static void info(Object... log) {
        QNLogUtils.logAndWrite(log);
    }

    public static void debug(Object... log) {
        QNLogUtils.logAndWrite(log);
    }

    public static void warn(Object... log) {
        QNLogUtils.logAndWrite(log);
    }
}
