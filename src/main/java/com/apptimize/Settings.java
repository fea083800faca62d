package com.apptimize;

import javax.net.ssl.SSLSocketFactory;

/**
 * Process-wide settings the SDK reads at start; the server URL points the SDK at its server.
 */
public final class Settings {
    public static String serverUrl;
    static Boolean useSocketFactoryDefault = Boolean.FALSE;
    static SSLSocketFactory sslSocketFactory;
    static boolean developerModeDisabled;
    static boolean enableHooks;
    static boolean traceEnabled;
    static boolean debug;
    static boolean hookTracing;

    private Settings() {
    }

    static void initHttpClientConfig() {
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
