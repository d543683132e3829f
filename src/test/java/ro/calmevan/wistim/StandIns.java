package ro.calmevan.wistim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;
import stubs.BackendServer;
import stubs.DistribServer;

/**
 * Starts the stand-ins of the backend and of the distrib server on loopback ports for a test class
 * and points the app at them through the system properties it reads (wistim.server.url,
 * distrib.server.url); the app reads them when its Application starts, before each test.
 */
public class StandIns extends ExternalResource {

    /** The distrib stand-in answers only for an app it knows: the app's key, platform and version. */
    public static final String API_KEY = "wistim-android";
    public static final int PLATFORM_ANDROID = 200;
    public static final String VERSION = "3.6.1";

    public final BackendServer backend = new BackendServer();
    public final DistribServer distrib = new DistribServer();

    @Override
    protected void before() throws Throwable {
        backend.start();
        distrib.start();
        // An empty configuration by default, so a start that no test has configured still gets an
        // answer.
        distrib.setConfig(API_KEY, PLATFORM_ANDROID, VERSION, Collections.emptyMap());
        // Set after start so the properties carry the running servers' urls.
        System.setProperty("wistim.server.url", backend.url());
        System.setProperty("distrib.server.url", distrib.url());
    }

    @Override
    protected void after() {
        backend.stop();
        distrib.stop();
        // Cleared so a later test class does not point the app at stopped servers.
        System.clearProperty("wistim.server.url");
        System.clearProperty("distrib.server.url");
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds: the app's server
     * calls complete on OkHttp's and AsyncTask's threads, then post back to the main looper.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 10 s; the background threads run in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s" + latestDialogText());
            }
            // Each round runs whatever is posted to the main looper, and the sleep gives the
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before failing.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** What the latest dialog says, to tell why an awaited screen did not come. */
    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : "; the latest dialog says: " + message.getText();
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStartedActivity() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] next = new Intent[1];
        // A one-element array holds the intent, since the lambda cannot assign a local variable.
        waitFor(() -> (next[0] = application.getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The next start of the given activity, waiting for it and passing over the others started
     * before it (such as the system's permission request).
     */
    public static Intent startedActivity(Class<?> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] next = new Intent[1];
        // Intents that do not match are consumed and dropped, including implicit ones with no
        // component.
        waitFor(() -> (next[0] = application.getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    /**
     * ButterKnife takes one click, then posts the next one's enabling to the main looper; Robolectric
     * drops what is still queued when a test ends, which would leave the next tests' clicks ignored.
     * A test starts with clicks enabled, as a new process does.
     */
    private static void enableButterKnifeClicks() {
        try {
            // A static field, hence the null target below; if the field is renamed, this fails
            // loudly instead of silently ignoring clicks.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in through the app's own LoginActivity, as a patient would, and returns the main screen it
     * opens.
     */
    public static WistimActivity logIn(String email, String password, boolean keepLogin) {
        // Done before the login screen is built, so its first click is taken.
        enableButterKnifeClicks();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_keep_login)).setChecked(keepLogin);
        ((Button) login.findViewById(R.id.btn_login)).performClick();
        // Robolectric does not launch started activities, so the main screen is built by hand from
        // the intent the app started, "connexion" extra included.
        return Robolectric.buildActivity(WistimActivity.class, startedActivity(WistimActivity.class)).setup().get();
    }
}
