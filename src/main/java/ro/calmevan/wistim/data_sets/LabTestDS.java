/*
 * Local SQLite store for lab test records, one row per calendar day, keyed by a "yyyy-MM-dd"
 * string. Each test section (ovaries, endometrium, hormones, bhcg, ecography) is kept as a JSON
 * string in its own column and decoded by the matching nested LabTest type. Reads go through parse
 * with the cursor always closed. synchronize writes a batch with replace-on-conflict inside one
 * transaction, leaving rows not in the batch in place. The database handle comes from the shared
 * open helper and is held by a lazily created single instance.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.LabTest;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.LabTestTable;

public class LabTestDS {

    private static final String TAG = "LabTestDS";

    private static final int millisInADay = 1000 * 60 * 60 * 24;

    private static LabTestDS instance;
    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static LabTestDS getInstance() {
        if (instance == null)
            instance = new LabTestDS();
        return instance;
    }

    private LabTestDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * The date is first built from the stored epoch milliseconds. It is then replaced by parsing
     * str_date with the app locale, which gives midnight of that day. If the string cannot be
     * parsed, the millisecond value is kept.
     */
    public LabTest parse(Cursor cursor) {
        LabTest labTest = new LabTest();
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        String strDate = cursor.getString(cursor.getColumnIndex("str_date"));
        labTest.setStringDate(strDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        labTest.setDate(date);
        // Each section is rebuilt from its JSON column by the nested type's fromJson.
        labTest.setLeftOvary(LabTest.OvaryTest.fromJson(cursor.getString(cursor.getColumnIndex("left_ovary"))));
        labTest.setRightOvary(LabTest.OvaryTest.fromJson(cursor.getString(cursor.getColumnIndex("right_ovary"))));
        labTest.setEndometrial(LabTest.EndometrialTest.fromJson(cursor.getString(cursor.getColumnIndex("endometrial"))));
        labTest.setEstradiol(LabTest.HormonalTest.fromJson(cursor.getString(cursor.getColumnIndex("estradiol"))));
        labTest.setLh(LabTest.HormonalTest.fromJson(cursor.getString(cursor.getColumnIndex("lh"))));
        labTest.setProgesterone(LabTest.HormonalTest.fromJson(cursor.getString(cursor.getColumnIndex("progesterone"))));
        labTest.setBhcg(LabTest.BHCGTest.fromJson(cursor.getString(cursor.getColumnIndex("bhcg"))));
        labTest.setEcography(LabTest.EcographyTest.fromJson(cursor.getString(cursor.getColumnIndex("ecography"))));
        return labTest;
    }

    /**
     * Only the day matters: the date is reduced to "yyyy-MM-dd" and matched exactly against
     * str_date, so two Date values at different times on the same local day find the same row.
     * Returns null when nothing matches; only the first row is parsed.
     */
    public LabTest findByDay(Date date) {
        LabTest result = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        String dateStr = dateFormat.format(date);

        String selection = "str_date = ? ";
        String[] selectionArgs = new String[]{dateStr};
        Cursor cursor = null;
        try {
            cursor = db.query("lab_tests",
                    LabTestTable.COLUMNS, selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                result = parse(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public List<LabTest> findAll() {
        List<LabTest> labTests = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = null;
        try {
            cursor = db.query("lab_tests",
                    LabTestTable.COLUMNS, selection, selectionArgs, null, null, "date");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    LabTest labTest = parse(cursor);
                    labTests.add(labTest);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return labTests;
    }

    /**
     * Null or empty input returns false with no database work. Unlike a full resync, no truncate
     * is done, so stored days missing from the list stay in the table.
     */
    public boolean synchronize(List<LabTest> labTests) {
        if (labTests == null || labTests.isEmpty())
            return false;

        // Starts true and is cleared only by the catch, since every path without an exception
        // reaches setTransactionSuccessful.
        boolean success = true;
        try {
            // Empezamos la transaccion
            db.beginTransaction();
            for (LabTest labTest : labTests) {
                // insertar o actualizar los registros en la base local
                insertOrUpdate(labTest);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Si se lanzo una excepcion algo ha ido mal, enviamos notificacion y salimos del metodo indicando que la sincronizacion no fue exitosa
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled)
                RemoteLog.write(logEntry);
            LogDS.getInstance().write(logEntry);
            success = false;
        } finally {
            // Commits only if setTransactionSuccessful ran; otherwise all inserts from this batch
            // are rolled back.
            db.endTransaction();
        }
        return success;
    }

    /**
     * getDate() and getStringDate() are read unconditionally. A null section is left out of the
     * values entirely rather than written as an explicit null.
     */
    private ContentValues getContentValues(LabTest labTest) {
        ContentValues values = new ContentValues();
        values.put("date", labTest.getDate().getTime());
        values.put("str_date", labTest.getStringDate());
        if (labTest.getLeftOvary() != null)
            values.put("left_ovary", labTest.getLeftOvary().getJson());
        if (labTest.getRightOvary() != null)
            values.put("right_ovary", labTest.getRightOvary().getJson());
        if (labTest.getEndometrial() != null)
            values.put("endometrial", labTest.getEndometrial().getJson());
        if (labTest.getEstradiol() != null)
            values.put("estradiol", labTest.getEstradiol().getJson());
        if (labTest.getLh() != null)
            values.put("lh", labTest.getLh().getJson());
        if (labTest.getProgesterone() != null)
            values.put("progesterone", labTest.getProgesterone().getJson());
        if (labTest.getBhcg() != null)
            values.put("bhcg", labTest.getBhcg().getJson());
        if (labTest.getEcography() != null)
            values.put("ecography", labTest.getEcography().getJson());
        return values;
    }

    private boolean insertOrUpdate(LabTest labTest) {
        ContentValues contentValues = getContentValues(labTest);
        // REPLACE deletes the clashing row and inserts a new one, so a column omitted in
        // getContentValues gets its default, not the old row's value.
        long rowId = db.insertWithOnConflict("lab_tests", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return 1l == rowId;
    }

    /**
     * Clears all rows and resets the table's autoincrement counter.
     */
    public void truncate() {
        db.delete("lab_tests", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"lab_tests"});
    }
}
