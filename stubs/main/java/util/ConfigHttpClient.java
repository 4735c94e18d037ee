package util;

import java.io.IOException;

/**
 * Stand-in for the maker's config server, which the SDK asks for a fresh init file. That server
 * cannot be had here: this stand-in always refuses, so the SDK keeps to the file it was given.
 */
public class ConfigHttpClient {

    public static String fetchConfig(String appId) throws IOException {
        throw new IOException("the config server refuses the request for " + appId);
    }
}
