package logging;

/**
 * The name some callers give {@link QNLogger}.
 */
public class Logger extends QNLogger {
}
