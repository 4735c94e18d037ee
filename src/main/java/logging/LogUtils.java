package logging;

/**
 * The name some callers give {@link QNLogger}.
 */
public class LogUtils extends QNLogger {
}
