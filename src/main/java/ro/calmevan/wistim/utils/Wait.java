package ro.calmevan.wistim.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay; creating the object schedules it.
 */
public class Wait {

    /**
     * The task is posted to the main looper whatever thread this is called from, so it may touch
     * views.
     */
    public Wait(long delayMillis, Runnable runnable) {
        // No handle is kept, so the task cannot be cancelled; it runs even if the screen that
        // scheduled it is gone.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
