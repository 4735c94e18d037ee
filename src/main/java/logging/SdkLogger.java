package logging;

/**
 * The name some callers give {@link QNLogger}.
 */
public class SdkLogger extends QNLogger {
}
