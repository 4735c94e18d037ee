package connection;

/**
 * The name some callers give {@link ConnectionHelper}.
 */
public class ConnectionReceiver extends ConnectionHelper {
}
