package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.AlternativeMedicament;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.MedicamentV3Table;
import ro.calmevan.wistim.wistim_main_ui.Treatment.MedicamentProvenienceCountry;

/**
 * Data access for medicamentv3, the patient's treatment: one row per medicament and day of intake.
 * Dates are kept as the server's strings; the day of intake (taking_date) is yyyy-MM-dd, which is
 * what the screens query by. The alternatives are stored as Gson JSON.
 */
public class MedicamentV3DS {
    private static MedicamentV3DS instance = null;

    private static final Gson GSON = new Gson();
    /**
     * Used for both toJson and fromJson. Without the TypeToken, Gson would read the map's values
     * back as generic maps rather than AlternativeMedicament.
     */
    private static final Type ALTERNATIVES_TYPE = new TypeToken<Map<String, AlternativeMedicament>>() {}.getType();

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Lazy singleton that is not thread-safe, like the other data sets.
     */
    public static MedicamentV3DS getInstance() {
        if (instance == null) {
            instance = new MedicamentV3DS();
        }
        return instance;
    }

    private MedicamentV3DS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    private MedicamentV3 parse(Cursor cursor) {
        MedicamentV3 medicament = new MedicamentV3();

        medicament.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        medicament.setName(cursor.getString(cursor.getColumnIndex("name")));
        medicament.setTakingDay(cursor.getString(cursor.getColumnIndex("taking_date")));
        medicament.setDose(cursor.getString(cursor.getColumnIndex("dosing")));
        // An unknown country code reads as null, and the setter does not take null.
        MedicamentProvenienceCountry country = MedicamentProvenienceCountry.fromRawValue(
                cursor.getString(cursor.getColumnIndex("provenience_country")));
        if (country != null) {
            medicament.setProvenienceCoutry(country);
        }
        String alternatives = cursor.getString(cursor.getColumnIndex("alternatives"));
        if (alternatives != null) {
            // Malformed JSON makes fromJson throw, and findByDate does not catch it, so one bad
            // row fails the whole day's list.
            medicament.setAlternatives(GSON.fromJson(alternatives, ALTERNATIVES_TYPE));
        }
        medicament.setValidationDate(cursor.getString(cursor.getColumnIndex("validation_date")));
        medicament.setSeenDate(cursor.getString(cursor.getColumnIndex("seen_date")));
        medicament.setVideoUrl(cursor.getString(cursor.getColumnIndex("video_url")));
        medicament.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_url")));

        return medicament;
    }

    /**
     * The medicaments to take on the day given as yyyy-MM-dd, in the order the server sent them.
     * Never null.
     */
    public List<MedicamentV3> findByDate(String date) {
        List<MedicamentV3> medicaments = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("medicamentv3",
                    MedicamentV3Table.COLUMNS,
                    "taking_date = ?",
                    new String[] { date },
                    null,
                    null,
                    "rowid");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    medicaments.add(parse(cursor));
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return medicaments;
    }

    /**
     * Marks the day's medicaments as seen now, once the server was told. The day is matched as
     * yyyy-MM-dd in the device's time zone, the format the screens query by.
     */
    public void setTreatmentSeen(Date day) {
        ContentValues values = new ContentValues();
        // Every row of the day gets the same time, already-seen rows included, so an earlier
        // seen_date is overwritten.
        values.put("seen_date", WSUtils.newDateTimeFormatter().format(new Date()));

        // Only the calendar day of the given Date counts; the date-only format drops its time of
        // day.
        db.update("medicamentv3",
                values,
                "taking_date = ?",
                new String[] { WSUtils.newDateFormatter().format(day) });
    }

    /**
     * Replaces the whole treatment. The table is emptied inside the transaction, so an empty list
     * clears it and returns true; a null list leaves it untouched and returns false.
     */
    public boolean synchronize(List<MedicamentV3> medicamentList) {
        if (medicamentList == null) {
            return false;
        }

        try {
            db.beginTransaction();
            truncate();
            for (MedicamentV3 medicament : medicamentList) {
                // Duplicates of one id and day within the list collapse into one row through
                // CONFLICT_REPLACE, and the last one wins.
                insertOrUpdate(medicament);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = ex;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
            // Returning here still runs finally. Without setTransactionSuccessful, the truncate is
            // rolled back and the old treatment survives.
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    private ContentValues getContentValues(MedicamentV3 medicament) {
        ContentValues values = new ContentValues();

        MedicamentProvenienceCountry country = medicament.getProvenienceCoutry();

        // The server's id is written explicitly. The same medicament appears once per day of
        // intake, so the id alone is not unique.
        values.put("_id", medicament.getId());
        values.put("name", medicament.getName());
        values.put("taking_date", medicament.getTakingDay());
        values.put("dosing", medicament.getDose());
        // A null country is stored as NULL, which parse reads back as null and then skips the
        // setter.
        values.put("provenience_country", country != null ? country.getRawValue() : null);
        values.put("alternatives", medicament.getAlternatives() != null
                ? GSON.toJson(medicament.getAlternatives(), ALTERNATIVES_TYPE) : null);
        values.put("validation_date", medicament.getValidationDate());
        values.put("seen_date", medicament.getSeenDate());
        values.put("video_url", medicament.getVideoUrl());
        values.put("photo_url", medicament.getPhotoUrl());

        return values;
    }

    /**
     * A row with the same id and day replaces the earlier one (the table's UNIQUE constraint).
     */
    private boolean insertOrUpdate(MedicamentV3 medicament) {
        ContentValues values = getContentValues(medicament);

        return -1 != db.insertWithOnConflict("medicamentv3", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Resetting sqlite_sequence has an effect only for AUTOINCREMENT keys; synchronize writes _id
     * explicitly.
     */
    public void truncate() {
        // This delete all records in the table
        db.delete("medicamentv3", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"medicamentv3"});
    }
}
