package ro.calmevan.wistim;

import java.util.Map;

/**
 * The app's typed view of the name/value map that the distrib library fetches and RemoteConfigDS
 * keeps; not to be confused with com.calmevan.distrib.remoteConfig.RemoteConfig, which holds the
 * raw map.
 */
public class RemoteConfig {
    /**
     * Read before every RemoteLog.write. Volatile because set also runs on an AsyncTask thread
     * when an update arrives. Off until the configuration says "true".
     */
    public static volatile boolean remoteLoggingEnabled = false;

    /**
     * A null map counts as empty, and a missing or unreadable value turns the flag off, so only
     * "RemoteLoggingEnabled" = "true" (any case) enables remote logging.
     */
    public static void set(Map<String, String> config) {
        // The key is case-sensitive; only the value ignores case.
        String value = config != null ? config.get("RemoteLoggingEnabled") : null;
        // The literal comes first because equalsIgnoreCase(null) returns false, so no null check
        // is needed.
        remoteLoggingEnabled = "true".equalsIgnoreCase(value);
    }
}
