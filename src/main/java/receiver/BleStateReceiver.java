package receiver;

/**
 * The name some callers give {@link StateReceiver}.
 */
public class BleStateReceiver extends StateReceiver {
}
