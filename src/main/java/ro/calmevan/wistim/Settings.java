package ro.calmevan.wistim;

/**
 * App-wide build settings; not to be confused with com.calmevan.distrib.Settings.
 */
public class Settings {
    /**
     * Used when no "Environment" has been saved in WistimPreferences, so a fresh install talks to
     * the production server.
     */
    public static final Environment DEFAULT_ENVIRONMENT = Environment.Production;
}
