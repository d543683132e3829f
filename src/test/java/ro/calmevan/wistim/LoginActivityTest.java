package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.data_sets.DoctorsDS;
import ro.calmevan.wistim.data_sets.MedicalCenterDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.utils.Security;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Logging in, and resuming the kept login at the next start (SplashScreenActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void loginWithTheRightPasswordSyncsAndOpensTheMainScreen() {
        standIns.backend.addAccount("claire@example.org", "secret123", "Claire", "Martin", "1990-04-02");
        // Doctor 101 is the one checked below through profile.getDoctor().
        standIns.backend.linkDoctor("claire@example.org", 101, 1);

        // keepLogin is true here, and the stored connection's isKeepLogin is asserted below.
        WistimActivity main = StandIns.logIn("claire@example.org", "secret123", true);

        Connection connection = ConnectionDS.getInstance().getLastActiveConnection();
        assertEquals("claire@example.org", connection.getEmail());
        // The stored secret is the MD5 of the password, not the password itself.
        assertEquals(Security.getMD5("secret123"), connection.getSecret());
        assertTrue(connection.isKeepLogin());
        // The in-memory connection carries the same session token as the stored one.
        assertEquals(connection.getToken(), WistimApp.connection.getToken());
        Profile profile = ProfileDS.getInstance().findByEmail("claire@example.org");
        assertEquals("Claire", profile.getPatient().getFirstName());
        assertEquals(101, profile.getDoctor().getId());
        // The login sync has fetched the doctors and the medical centres.
        assertNotNull(DoctorsDS.getInstance().findById(101));
        assertFalse(MedicalCenterDS.getInstance().findAll().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        standIns.backend.addAccount("paul@example.org", "secret123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("paul@example.org");
        ((EditText) login.findViewById(R.id.ed_password)).setText("wrong");
        ((Button) login.findViewById(R.id.btn_login)).performClick();

        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        // The server's own text is shown unchanged.
        assertEquals("Wrong e-mail address or password",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A failed login stores no connection.
        assertNull(ConnectionDS.getInstance().getConnection("paul@example.org"));
    }

    @Test
    public void forgotPasswordAsksTheServerToSendANewOne() {
        standIns.backend.addAccount("iris@example.org", "secret123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("iris@example.org");
        login.findViewById(R.id.txt_forgotPassword).performClick();

        StandIns.waitFor(() -> standIns.backend.getPasswordResetRequests().contains("iris@example.org"));
    }

    @Test
    public void aKeptLoginOpensTheMainScreenAtTheNextStartAndAnUnkeptOneTheConnectionScreen() {
        standIns.backend.addAccount("lea@example.org", "secret123", "Léa", "Bernard", "1988-11-20");
        StandIns.logIn("lea@example.org", "secret123", true);

        // With a kept login, the splash screen opens the main screen and passes the connection as
        // "connexion".
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = StandIns.startedActivity(WistimActivity.class);
        assertEquals("lea@example.org", ((Connection) next.getParcelableExtra("connexion")).getEmail());

        Connection connection = ConnectionDS.getInstance().getLastActiveConnection();
        // Without keepLogin, the splash screen waits out its timer and then opens the connection
        // screen.
        connection.setKeepLogin(false);
        ConnectionDS.getInstance().update(connection);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SplashScreenActivity.SPLASH_TIME));
        StandIns.startedActivity(ConnectionActivity.class);
    }
}
