package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Message;
import ro.calmevan.wistim.data_sets.MessageDS;

/**
 * The connection screen's other paths: the version check of a store install, and the hidden
 * environment switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void aStoreInstallOffersTheUpdateWhenTheServersVersionIsNewerStaysWithoutOneAndLogsInOtherwise() {
        WistimApp app = (WistimApp) RuntimeEnvironment.getApplication();
        // The Play Store's installer package marks this as a store install, the case in which the
        // version check runs.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // Run again so the app reads the installer name set just above.
        app.onCreate();
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();

        // 3.7.0 is newer than StandIns.VERSION, 3.6.1, so the update is offered.
        standIns.backend.setLatestVersion("3.7.0");
        connection.findViewById(R.id.btn_login).performClick();
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_new_version_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // No version from the server closes the wait dialog and stays here.
        standIns.backend.setLatestVersion("");
        connection.findViewById(R.id.btn_login).performClick();
        // Right after the click, the latest dialog is the wait dialog.
        Dialog wait = ShadowDialog.getLatestDialog();
        StandIns.waitFor(() -> !wait.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A server version equal to the app's lets the login screen open.
        standIns.backend.setLatestVersion("3.6.1");
        connection.findViewById(R.id.btn_login).performClick();
        StandIns.startedActivity(LoginActivity.class);
    }

    @Test
    public void holdingTheLogoFiveSecondsSwitchesTheEnvironmentAndClearsTheLocalDataOnce() {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // Stored so the test can see whether an environment switch clears local data.
        storeOneMessage(1);

        holdLogo(connection);
        assertEquals(Environment.Staging, WSUtils.getEnvironment());
        assertEquals(0, MessageDS.getInstance().findAll(true).size());

        // The switch back to Production keeps data: message 2 is still there afterwards.
        storeOneMessage(2);
        holdLogo(connection);
        assertEquals(Environment.Production, WSUtils.getEnvironment());
        assertEquals(1, MessageDS.getInstance().findAll(true).size());
    }

    private static void holdLogo(ConnectionActivity connection) {
        long now = SystemClock.uptimeMillis();
        // Down and up are 5000 ms apart, and the looper is advanced 5 s in between so any delayed
        // hold callback fires.
        connection.findViewById(R.id.img_logo).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        connection.findViewById(R.id.img_logo).dispatchTouchEvent(MotionEvent.obtain(now, now + 5000, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void storeOneMessage(long id) {
        Message message = new Message();
        message.setId(id);
        message.setBody("Come at 8:00");
        message.setStrAddedOn("2026-12-01 08:00:00");
        MessageDS.getInstance().synchronize(Collections.singletonList(message));
    }
}
