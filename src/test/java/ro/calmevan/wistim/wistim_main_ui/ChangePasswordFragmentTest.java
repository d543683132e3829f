package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;

/**
 * J10: the server asks for a new password, so the home opens the change screen after login; the
 * new password must follow the rule and match its confirmation, and reaches the server hashed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void requiredChangeIsCheckedThenSent() {
        standIns.backend.addAccount("change@example.com", "oldPass123", "Claire", "Martin", "1990-04-02");
        standIns.backend.setPasswordChangeRequired("change@example.com", true);
        WistimActivity activity = StandIns.logIn("change@example.com", "oldPass123", false);
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof ChangePasswordFragment);
        TextView error = activity.findViewById(R.id.error_message);

        fill(activity, "oldPass123", "short1", "short1");
        assertEquals(activity.getString(R.string.password_invalid_criteria), error.getText().toString());
        fill(activity, "oldPass123", "newPass456", "newPass457");
        assertEquals(activity.getString(R.string.pass_confirmation_not_matching), error.getText().toString());

        fill(activity, "oldPass123", "newPass456", "newPass456");
        StandIns.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof ChangePasswordFragment));
        assertTrue(standIns.backend.checkPassword("change@example.com", "newPass456"));
    }

    @Test
    public void forgotPasswordSendsTheMail() {
        standIns.backend.addAccount("forgot@example.com", "oldPass123", "Claire", "Martin", "1990-04-02");
        standIns.backend.setPasswordChangeRequired("forgot@example.com", true);
        WistimActivity activity = StandIns.logIn("forgot@example.com", "oldPass123", false);
        StandIns.waitFor(() -> activity.findViewById(R.id.txt_forgotPassword) != null);

        activity.findViewById(R.id.txt_forgotPassword).performClick();
        StandIns.waitFor(() -> standIns.backend.getPasswordResetRequests().contains("forgot@example.com"));
        assertFalse(standIns.backend.checkPassword("forgot@example.com", "newPass456"));
    }

    private static void fill(WistimActivity activity, String current, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.ed_current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.ed_new_password_confirmation)).setText(confirmation);
        activity.findViewById(R.id.button).performClick();
        // ButterKnife takes one click per frame: let the looper run before the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
