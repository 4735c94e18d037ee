package util;

/**
 * The name some callers give {@link ConfigHttpClient}: asks the config server for a fresh init file.
 */
public class FileDataRequest {

    public static String request(String appId) throws Exception {
        return ConfigHttpClient.fetchConfig(appId);
    }
}
