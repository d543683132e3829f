package ro.calmevan.wistim.utils;

import android.app.Activity;

public class UMisc {

    /**
     * True when the activity is null, finishing or destroyed, i.e. when its window must no longer
     * be touched.
     */
    public static boolean isContextInvalid(Activity activity) {
        // A finishing activity counts as invalid too: it is still alive but going away.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
