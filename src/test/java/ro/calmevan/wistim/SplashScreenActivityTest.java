package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.utils.Security;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * A kept login at the start: offline the app opens on its local data; a failed required sync step
 * keeps it on the splash screen with synchronization_failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    private static void keepLogin(String email, String token) {
        // The secret is stored as the MD5 of the password, as LoginActivity stores it.
        Connection connection = Connection.newConnection(email, Security.getMD5("secret123"), token);
        connection.setKeepLogin(true);
        ConnectionDS.getInstance().connect(connection);
    }

    @Test
    public void offlineAKeptLoginOpensTheMainScreenWithoutSyncing() {
        keepLogin("anne@example.org", "token-of-a-past-session");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash timer is run out; offline, no sync takes place before the main screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.SPLASH_TIME));

        StandIns.startedActivity(WistimActivity.class);
        // The stored token is used as is, without being renewed.
        assertEquals("token-of-a-past-session", WistimApp.connection.getToken());
    }

    @Test
    public void leavingBeforeTheTimerEndsOpensNoOtherScreen() {
        // Destroyed before the timer ends; the timer's end must then start nothing.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.SPLASH_TIME));

        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aFailedRequiredSyncStepShowsSynchronizationFailed() {
        keepLogin("marc@example.org", "a-session-the-server-does-not-know");

        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.synchronization_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
