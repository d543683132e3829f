/*
 * Follows a first start with no kept login through the manifest's launcher. It checks that the
 * launcher is SplashScreenActivity and reads its version label. The main looper is then stepped in
 * two slices around SPLASH_TIME, to show the next screen opens neither early nor late. The intent
 * the splash screen started builds ConnectionActivity, whose logo and two buttons are checked.
 * Each click is matched through StandIns.startedActivity. Time only moves when the test idles the
 * looper, so every timing check rests on those explicit idle calls.
 */
package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ro.calmevan.wistim.profile_ui.CreateProfileActivity;

/**
 * The start: the launcher that the manifest names shows the version, waits SPLASH_TIME and, with no
 * kept login, opens the connection screen, whose two buttons lead to log-in and profile creation.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The class rule is applied once around all tests of the class, before any activity is built.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void firstStartGoesFromTheSplashScreenToTheConnectionScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is checked first, so a changed manifest fails here and not in a later
        // timing step.
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();

        // A side-loaded build (no installer) says where it came from.
        assertEquals("Version 3.6.1 (distrib.mobi)",
                ((TextView) splash.findViewById(R.id.txt_version)).getText().toString());

        // At 200 ms before SPLASH_TIME, nothing must have been started yet and the splash must
        // still be alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.SPLASH_TIME - 200));
        assertNull("left before SPLASH_TIME", shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Another 400 ms brings the clock to SPLASH_TIME plus 200 ms, so the delay is passed with
        // 200 ms of margin on each side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened after SPLASH_TIME", next);
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The screen is built from the intent the splash started, so whatever that intent carries
        // reaches the connection screen as it does in the app.
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, next).setup().get();
        View login = connection.findViewById(R.id.btn_login);
        View createProfile = connection.findViewById(R.id.btn_createProfile);
        assertTrue(login.isShown());
        assertTrue(createProfile.isShown());
        assertNotNull(((ImageView) connection.findViewById(R.id.img_logo)).getDrawable());

        // The clicks are checked one at a time, so each started activity is matched to the button
        // that caused it.
        login.performClick();
        StandIns.startedActivity(LoginActivity.class);
        createProfile.performClick();
        StandIns.startedActivity(CreateProfileActivity.class);
    }
}
