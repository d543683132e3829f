/*
 * Checks what the Application leaves behind at start: the app locale, the default notification
 * channel, the web-service environment, and the tables in the SQLite database opened through
 * DatabaseOpenHelper. Robolectric creates the manifest's Application before the test, so the test
 * makes no explicit start call.
 */
package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.database.DatabaseOpenHelper;

/**
 * The Application that the manifest names starts: language, notification channel, database and
 * environment.
 */
@RunWith(RobolectricTestRunner.class)
public class WistimAppTest {

    @Test
    public void applicationStartsWithItsDatabaseAndEnvironment() {
        WistimApp app = (WistimApp) RuntimeEnvironment.getApplication();

        // The app language is French only when the device default language is fr, and English for
        // every other language.
        assertEquals(Locale.getDefault().getLanguage().equals("fr") ? "fr" : "en", WistimApp.locale.getLanguage());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertEquals(Settings.DEFAULT_ENVIRONMENT, WSUtils.getEnvironment());

        // Table names are read from sqlite_master, which lists every table in the database.
        Set<String> tables = new HashSet<>();
        try (Cursor cursor = DatabaseOpenHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // Each expected table is checked on its own, so a failure names the missing table and the
        // set that was found.
        for (String table : new String[] {"connection", "profile", "periods", "medicamentv3", "medical_test",
                "lab_tests", "messages", "medical_centers", "doctors", "city", "medical_record_files"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }
    }
}
