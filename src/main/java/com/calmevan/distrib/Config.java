/*
 * Holds process-wide connection settings in static fields; isValid is true only when server,
 * apiKey and version are all non-empty.
 */
package com.calmevan.distrib;

import android.text.TextUtils;

public class Config {
    public static Platform platform = Platform.Android;
    public static String server;
    public static String apiKey;
    public static String version;

    public static boolean isValid() {
        return !TextUtils.isEmpty(server)
                && !TextUtils.isEmpty(apiKey)
                && !TextUtils.isEmpty(version);
    }
}
