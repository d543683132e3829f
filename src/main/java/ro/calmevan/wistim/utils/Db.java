/*
 * Clears locally stored records: it truncates seven data-set tables, compacts the database file
 * with SQLite VACUUM, and removes two doctor-notification keys from the app preferences.
 */
package ro.calmevan.wistim.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ro.calmevan.wistim.data_sets.LabTestDS;
import ro.calmevan.wistim.data_sets.MedicalRecordFileDS;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.data_sets.PeriodDS;
import ro.calmevan.wistim.data_sets.PosologyDS;
import ro.calmevan.wistim.data_sets.RendezVousDS;
import ro.calmevan.wistim.data_sets.StimulationsDS;
import ro.calmevan.wistim.database.DatabaseOpenHelper;

public class Db {

    /** Cleanup database : delete all records from tables and reset the doctor notification preferences. */
    public static void cleanup(Context context) {
        PeriodDS.getInstance().truncate();
        RendezVousDS.getInstance().truncate();
        PosologyDS.getInstance().truncate();
        LabTestDS.getInstance().truncate();
        StimulationsDS.getInstance().truncate();
        MessageDS.getInstance().truncate();
        MedicalRecordFileDS.getInstance().truncate();

        // VACUUM rebuilds the database file so space freed by the truncations is released; SQLite
        // refuses to run it inside an open transaction.
        DatabaseOpenHelper.getInstance().getWritableDatabase().execSQL("VACUUM;");

        SharedPreferences preferences = context.getSharedPreferences("WistimPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("SelectDoctorNotificationDate");
        editor.remove("SelectDoctorNotificationDisplayed");
        // apply() changes the in-memory preferences at once but may write them to disk later.
        editor.apply();
    }
}
