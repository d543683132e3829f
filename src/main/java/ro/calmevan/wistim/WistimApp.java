/*
 * Sets up process-wide state when the app starts: the UI language, the notification channel, the
 * database, whether an installer package is recorded, the server environment and theme, and the
 * remote configuration. It also holds static state that activities read, such as the current
 * connection, profile, bitmap cache and locale. Registered as the lifecycle callback for its
 * activities, it tints the status bar when each is created, tints the toolbar and counts resumed
 * activities on resume. Themes and colours come from a two-by-two choice: Production or another
 * environment, and store install or not.
 */
package ro.calmevan.wistim;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.calmevan.distrib.Config;
import com.calmevan.distrib.Platform;

import java.util.Locale;
import java.util.Map;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.RemoteConfigDS;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.locale.Language;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.utils.Version;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

public class WistimApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public static Connection connection;
    public static ConnectionActivity connectionActivity;
    public static Profile profile;
    /**
     * 1024*1024*8 = 8,388,608, so the cache below holds up to 16,777,216 bytes, each entry sized
     * by its bitmap's byte count.
     */
    private static final int mb = 1024*1024*8;
    /**
     * Entries are measured in bytes, so a 1000x1000 ARGB_8888 bitmap of 4,000,000 bytes takes
     * about a quarter of the limit, and once the total passes the limit the least recently used
     * bitmaps are evicted first.
     */
    public static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(2 * mb) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static final String TAG = "WistimApp";

    public static final String ACTION_SYNC_COMPLETE = "ro.calmevan.wistim.ACTION_SYNC_COMPLETE";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex is installed here, before onCreate, so classes from secondary dex files can be
        // loaded on older platforms.
        MultiDex.install(this);
    }

    public static String lastPushMessage = "";

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = this.getSharedPreferences("com.wistim.App.Language.Preferences", Context.MODE_PRIVATE);
        // The saved language code wins; otherwise the device language is tried, and a code that
        // Language does not know falls back to English.
        String languageCode = prefs.getString("com.wistim.Selected.Language", Locale.getDefault().getLanguage());
        Language language = Language.fromCode(languageCode);
        if (language == null) {
            language = Language.ENGLISH;
        }
        WistimApp.locale = new Locale(language.getCode());

        createNotificationChannelIfNeeded();

        // From here on every activity gets the callbacks below, which tint the status bar and
        // toolbar and track which activities are resumed.
        registerActivityLifecycleCallbacks(this);

        DatabaseOpenHelper.initialize(this);

        // Must run before initEnvironment, because the theme choice there depends on
        // isStoreVersion().
        detectAppSource();

        initEnvironment(getApplicationContext());

        initDistribApi();
    }

    private void detectAppSource() {
        PackageManager packageManager = getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(getPackageName());
        // A null or empty installer name, as with a sideloaded APK, leaves storeVersion false.
        storeVersion = !TextUtils.isEmpty(installerPackageName);
        Log.d("WISTIM", "Installer: " + (installerPackageName == null ? "<n/a>" : installerPackageName));
    }

    public static void initEnvironment(Context applicationContext)
    {
        SharedPreferences prefs = applicationContext.getSharedPreferences("WistimPreferences",
                Context.MODE_PRIVATE);
        // The stored name must match an Environment constant exactly, or valueOf throws
        // IllegalArgumentException; with nothing stored the Settings default is used.
        Environment environment = Environment.valueOf(prefs.getString("Environment",
                Settings.DEFAULT_ENVIRONMENT.name()));
        WSUtils.setEnvironment(environment);

        // The Retrofit client is rebuilt after the environment is set, and this static method can
        // be called again later to switch environments.
        RetrofitClient.reinitializeRetrofit();

        int theme;
        // Example: Production plus a store install gives AppTheme_Prod, while a non-Production
        // environment plus a sideload gives AppTheme_Test_Staging.
        if (environment == Environment.Production) {
            if (isStoreVersion()) {
                theme = R.style.AppTheme_Prod;
            }
            else {
                theme = R.style.AppTheme_Test;
            }
        }
        else {
            if (isStoreVersion()) {
                theme = R.style.AppTheme_Prod_Staging;
            }
            else {
                theme = R.style.AppTheme_Test_Staging;
            }
        }
        applicationContext.setTheme(theme);
    }

    public static void initStatusBar(Activity activity) {
        Window window = activity.getWindow();

        // clear 67108864 flag of translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add flag for drawing system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Set system bar color
        Environment environment = WSUtils.getEnvironment();
        int color;
        if (environment == Environment.Production) {
            if (isStoreVersion()) {
                color = R.color.color_primary_dark_prod;
            }
            else {
                color = R.color.color_primary_dark_test;
            }
        }
        else {
            if (isStoreVersion()) {
                color = R.color.color_primary_dark_prod_staging;
            }
            else {
                color = R.color.color_primary_dark_test_staging;
            }
        }
        // From API 23 getColor takes the activity's theme; earlier versions use the older
        // single-argument call.
        if (Build.VERSION.SDK_INT >= 23) {
            window.setStatusBarColor(activity.getResources().getColor(color, activity.getTheme()));
        }
        else {
            window.setStatusBarColor(activity.getResources().getColor(color));
        }
    }

    public static void initToolbar(Activity activity) {
        int color;
        Environment environment = WSUtils.getEnvironment();
        if (environment == Environment.Production) {
            if (isStoreVersion()) {
                color = R.color.color_accent_prod;
            }
            else {
                color = R.color.color_accent_test;
            }
        }
        else {
            if (isStoreVersion()) {
                color = R.color.color_accent_prod_staging;
            }
            else {
                color = R.color.color_accent_test_staging;
            }
        }
        // The same variable holds a resource id before this step and the resolved ARGB value after
        // it.
        if (Build.VERSION.SDK_INT >= 23) {
            color = activity.getResources().getColor(color, activity.getTheme());
        }
        else {
            color = activity.getResources().getColor(color);
        }
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        // Activities without a view with id toolbar are skipped.
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    /**
     * Counts resumed activities: it goes up in onActivityResumed and down in onActivityPaused, so
     * switching from A to B goes 1, then 0 when A pauses, then 1 when B resumes.
     */
    private static int activeActivities = 0;
    private static boolean mainActive = false;

    public static boolean isActive() {
        return activeActivities > 0;
    }

    public static boolean isMainActive() {
        return mainActive;
    }

    private static boolean storeVersion = false;

    public static boolean isStoreVersion() {
        return storeVersion;
    }

    private void initDistribApi() {
        // The system property distrib.server.url points the app at another server (a stand-in).
        Config.server = System.getProperty("distrib.server.url", getString(R.string.distrib_server_url));
        Config.apiKey = getString(R.string.api_key_distrib);
        Config.platform = Platform.Android;
        Config.version = getStringVersion();

        // The locally saved config is applied at once to both the app's RemoteConfig and the
        // library's, so values are available before the network update finishes.
        Map<String, String> config = RemoteConfigDS.getInstance().load();
        RemoteConfig.set(config);
        com.calmevan.distrib.remoteConfig.RemoteConfig.set(config);
        // The listener is added before update() so the result of that first fetch is caught.
        com.calmevan.distrib.remoteConfig.RemoteConfig.addListener(new com.calmevan.distrib.remoteConfig.RemoteConfig.Listener() {
            @Override
            public void onConfigUpdated(final Map<String, String> config) {
                // Applying and saving new values runs off the main thread in an AsyncTask, because
                // saving goes through RemoteConfigDS.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        RemoteConfig.set(config);
                        RemoteConfigDS.getInstance().save(config);
                        return null;
                    }
                }.execute();
            }

            @Override
            public void onConfigUpdateFailed(final Exception e) {
                Log.e(TAG, "RemoteConfig update failed", e);
            }
        });
        com.calmevan.distrib.remoteConfig.RemoteConfig.update();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        initStatusBar(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume is matched by a later pause, which keeps activeActivities in step;
        // mainActive follows only WistimActivity.
        ++activeActivities;
        if (activity instanceof WistimActivity) {
            mainActive = true;
        }

        initToolbar(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        --activeActivities;
        if (activity instanceof WistimActivity) {
            mainActive = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    private void createNotificationChannelIfNeeded() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same id does not create a second one, so
        // this can run on every start.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static Version getVersion() {
        return new Version(getStringVersion());
    }

    public static String getStringVersion()
    {
        // This string feeds Config.version and getVersion(); the splash screen shows the package's
        // versionName, which comes from a separate source.
        return "3.6.1";
    }

    /**
     * Set when the class loads and replaced in onCreate by the chosen language's locale.
     */
    public static Locale locale = Locale.getDefault();
}
