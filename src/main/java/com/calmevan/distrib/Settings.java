/*
 * Static tuning read by every remote-config request: debug enables error logging, dateTimeFormat
 * feeds Gson, and the timeouts configure OkHttp, where 0 means no timeout.
 */
package com.calmevan.distrib;

import java.util.concurrent.TimeUnit;

public class Settings {
    public static boolean debug;

    /** Default is "yyyy-MM-dd HH:mm:ss" */
    public static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    public static long connectTimeout = 20;
    public static TimeUnit connectTimeoutUnit = TimeUnit.SECONDS;

    public static long readTimeout = 0;
    public static TimeUnit readTimeoutUnit = TimeUnit.SECONDS;
}
