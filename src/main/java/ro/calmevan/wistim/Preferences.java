package ro.calmevan.wistim;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the "WistimPreferences" file, the one the environment choice also lives in.
 */
public class Preferences {
    /**
     * This file is shared with the environment choice, so renaming it loses both the saved flag
     * and the chosen environment.
     */
    private static final String PREFERENCES_NAME = "WistimPreferences";
    private static final String RATE_APP_NOTIFICATION_DISPLAYED = "RateAppNotificationDisplayed";

    /**
     * False until setRateAppNotificationDisplayed is called, so the rate-the-app invitation is
     * shown once per install.
     */
    public static boolean wasRateAppNotificationDisplayed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(RATE_APP_NOTIFICATION_DISPLAYED, false);
    }

    public static void setRateAppNotificationDisplayed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the next read already sees true.
        preferences.edit().putBoolean(RATE_APP_NOTIFICATION_DISPLAYED, true).apply();
    }
}
