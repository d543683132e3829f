package ro.calmevan.wistim.profile_ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;
import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchHelperCreateTest {
    static BackendServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new BackendServer().start();
        System.setProperty("wistim.server.url", server.url());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static View page(CreateProfileActivity a, int pos) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileBaseFragment && ((ProfileBaseFragment) f).getPosition() == pos) return f.getView();
        }
        throw new AssertionError("no page " + pos);
    }

    private static void waitFor(java.util.function.BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timeout", c.getAsBoolean());
    }

    @Test
    public void create() throws Exception {
        server.addAccount("taken@example.com", "abcdef12");
        ActivityController<CreateProfileActivity> c = Robolectric.buildActivity(CreateProfileActivity.class).setup();
        CreateProfileActivity a = c.get();
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.pager);
        View p0 = page(a, 0);
        ((EditText) p0.findViewById(R.id.txt_email)).setText("taken@example.com");
        ((EditText) p0.findViewById(R.id.txt_password)).setText("abcdef12");
        ((EditText) p0.findViewById(R.id.txt_password_confirmation)).setText("abcdef12");
        p0.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TAKEN -> page " + pager.getCurrentItem() + " err=" + ((TextView) p0.findViewById(R.id.create_account_error_textview)).getText());
        assertEquals(0, pager.getCurrentItem());

        ((EditText) p0.findViewById(R.id.txt_email)).setText("new@example.com");
        ((EditText) p0.findViewById(R.id.txt_password)).setText("abcdefgh");
        ((EditText) p0.findViewById(R.id.txt_password_confirmation)).setText("abcdefgh");
        p0.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("BADPW -> page " + pager.getCurrentItem() + " err=" + ((TextView) p0.findViewById(R.id.create_account_error_textview)).getText());
        assertEquals(0, pager.getCurrentItem());

        ((EditText) p0.findViewById(R.id.txt_password)).setText("abcdef12");
        ((EditText) p0.findViewById(R.id.txt_password_confirmation)).setText("abcdef12");
        p0.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        View p1 = page(a, 1);
        ((EditText) p1.findViewById(R.id.ed_lastname)).setText("Martin");
        ((EditText) p1.findViewById(R.id.ed_firstname)).setText("Claire");
        Calendar b = Calendar.getInstance(); b.set(1990, 2, 5);
        ((ProfilePersonalDataPage) p1.findViewById(R.id.personal_data_page)).setBirthday(b);
        ((EditText) p1.findViewById(R.id.ed_phone_prefix)).setText("+33");
        ((EditText) p1.findViewById(R.id.ed_phone)).setText("612345678");
        ((EditText) p1.findViewById(R.id.ed_adr_nunber)).setText("3");
        ((EditText) p1.findViewById(R.id.ed_adr_street)).setText("rue de Rivoli");
        EditText pc = p1.findViewById(R.id.ed_adr_postal_code);
        pc.requestFocus();
        pc.setText("75001");
        p1.findViewById(R.id.ed_adr_street).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("CITY=" + ((EditText) p1.findViewById(R.id.ed_adr_city)).getText() + " country=" + ((EditText) p1.findViewById(R.id.ed_adr_country)).getText());
        ((EditText) p1.findViewById(R.id.ed_adr_country)).setText("France");
        // a cropped photo, as onProfilePhotoReady saves it
        Bitmap bmp = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        Utils.saveImageToFile(bmp, Paths.getProfilePhotoPatientTemp(a));
        ProfilePhotos.profilePhotoUpdated[0] = true;
        p1.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after p1 page=" + pager.getCurrentItem() + " err=" + ((TextView) p1.findViewById(R.id.profile_error_textview)).getText());
        for (int i = 2; i < 6; i++) {
            assertEquals(i, pager.getCurrentItem());
            page(a, i).findViewById(R.id.btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(6, pager.getCurrentItem());
        View p6 = page(a, 6);
        System.out.println("terms next enabled=" + p6.findViewById(R.id.btn_next).isEnabled());
        ((android.widget.CheckBox) p6.findViewById(R.id.cb_terms_of_use)).setChecked(true);
        ((android.widget.CheckBox) p6.findViewById(R.id.cb_gdpr)).setChecked(true);
        p6.findViewById(R.id.btn_next).performClick();
        try { waitFor(() -> a.isFinishing()); } finally {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d != null) { TextView m = d.findViewById(android.R.id.message); System.out.println("DIALOG=" + (m == null ? null : m.getText()) + " showing=" + d.isShowing()); }
            System.out.println("profileS=" + server.getProfile("new@example.com"));
        }
        System.out.println("profile=" + server.getProfile("new@example.com"));
        System.out.println("vitals=" + server.getVitals("new@example.com"));
        System.out.println("photo=" + (server.getPhoto("new@example.com", false) == null ? null : server.getPhoto("new@example.com", false).length));
        System.out.println("conn=" + WistimApp.connection.getEmail() + " profile=" + (WistimApp.profile == null ? null : WistimApp.profile.getPatient().getFirstName()));
        assertTrue(a.isFinishing());
    }
}
