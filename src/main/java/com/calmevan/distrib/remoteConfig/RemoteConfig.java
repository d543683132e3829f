/*
 * Keeps the latest fetched remote configuration in a static map and tells registered listeners
 * about each fetch. update checks Config, then runs a GetAsyncTask on the thread-pool executor;
 * its onPostExecute stores the map and calls onConfigUpdated, or passes the task's exception to
 * onConfigUpdateFailed. Listeners should not be added or removed inside a callback, because the
 * notify loops iterate the same list.
 */
package com.calmevan.distrib.remoteConfig;

import android.os.AsyncTask;
import android.util.Log;

import com.calmevan.distrib.Config;
import com.calmevan.distrib.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteConfig {
    private static String TAG = RemoteConfig.class.getSimpleName();
    private static List<Listener> listeners = new ArrayList<>();
    /**
     * Null until a fetch succeeds or set is called; set replaces it without notifying listeners.
     */
    private static Map<String, String> config;

    public static Map<String, String> get() {
        return config;
    }

    public static void set(Map<String, String> config) {
        RemoteConfig.config = config;
    }

    public static boolean addListener(Listener listener) {
        // Returns false for a listener already registered, so each listener is held once.
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public static boolean removeListener(Listener listener) {
        return listeners.contains(listener) && listeners.remove(listener);
    }

    public static void removeAllListeners() {
        listeners.clear();
    }

    private static void notifyConfigUpdated(Map<String, String> config) {
        if (listeners.size() > 0) {
            for (Listener listener : listeners) {
                listener.onConfigUpdated(config);
            }
        }
    }

    private static void notifyConfigUpdateFailed(Exception e) {
        if (listeners.size() > 0) {
            for (Listener listener : listeners) {
                listener.onConfigUpdateFailed(e);
            }
        }
    }

    /**
     * Configuration errors reach listeners immediately on the calling thread, while fetch results
     * arrive later on the main thread through onPostExecute.
     */
    public static void update() {
        try {
            if (!Config.isValid()) { throw new Exception("Distrib Mobi API is not configured correctly."); }

            new GetAsyncTask() {
                @Override
                protected void onPostExecute(Result result) {
                    // Null data means the request failed, and the previously stored config is
                    // kept.
                    if (result.data != null) {
                        RemoteConfig.config = result.data;
                        RemoteConfig.notifyConfigUpdated(result.data);
                    } else {
                        RemoteConfig.notifyConfigUpdateFailed(result.exception);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            RemoteConfig.notifyConfigUpdateFailed(ex);
            if (Settings.debug) Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public interface Listener {
        void onConfigUpdated(Map<String, String> config);
        void onConfigUpdateFailed(Exception exception);
    }
}
