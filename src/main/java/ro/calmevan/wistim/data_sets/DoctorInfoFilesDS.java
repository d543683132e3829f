/*
 * Keeps the local doctor_info_files table in step with a list of DoctorInfoFile objects and reads
 * it back. A single instance is created lazily and holds a writable database taken from
 * DatabaseOpenHelper, and every method runs against it. synchronize clears the table through
 * truncate and reinserts each item through insertOrUpdate inside one transaction, so a failure
 * leaves the earlier rows in place. getAll maps rows to objects through parse, and delete removes
 * chosen ids with one raw statement.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.DoctorInfoFile;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.DoctorInfoFilesTable;

public class DoctorInfoFilesDS {
    private static final String TAG = "DoctorInfoFilesDS";

    private static DoctorInfoFilesDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the constructor
     * opens the database, so the first call does that work.
     */
    public static DoctorInfoFilesDS getInstance() {
        if (instance == null) {
            instance = new DoctorInfoFilesDS();
        }
        return instance;
    }

    private DoctorInfoFilesDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Builds a DoctorInfoFile from the cursor's current row by column name; each name must be
     * among the queried columns, since getColumnIndex gives -1 for an absent one. The visible
     * column is passed on as the raw int that getContentValues stores as 1 or 0.
     */
    public DoctorInfoFile parse(Cursor cursor) {
        DoctorInfoFile doctorInfoFile = new DoctorInfoFile();

        long id = cursor.getLong(cursor.getColumnIndex("id"));
        doctorInfoFile.setId(id);
        long doctorId = cursor.getLong(cursor.getColumnIndex("doctor_id"));
        doctorInfoFile.setDoctorId(doctorId);
        String title = cursor.getString(cursor.getColumnIndex("title"));
        doctorInfoFile.setTitle(title);
        String path = cursor.getString(cursor.getColumnIndex("file_path"));
        doctorInfoFile.setParsedFilePath(path);
        int isVisible = cursor.getInt(cursor.getColumnIndex("visible"));
        doctorInfoFile.setVisible(isVisible);

        return doctorInfoFile;
    }

    /**
     * Returns the rows sorted by id, or an empty list (never null) when the table is empty;
     * moveToNext starts from before the first row, so the loop visits each row once.
     */
    public List<DoctorInfoFile> getAll() {
        List<DoctorInfoFile> doctorInfoFilesList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String orderByClause = "id"; // order by ID
            cursor = db.query("doctor_info_files", // The table to query
                    DoctorInfoFilesTable.COLUMNS, // The array of columns to return (pass null to get all)
                    null,   // The columns for the WHERE clause
                    null,   // The values for the WHERE clause
                    null,   // don't group the rows
                    null,   // don't filter by row groups
                    orderByClause // order by
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DoctorInfoFile doctorInfoFile = parse(cursor);
                    doctorInfoFilesList.add(doctorInfoFile);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return doctorInfoFilesList;
    }

    /**
     * A null list returns false and leaves the table untouched, but an empty list is accepted and
     * leaves the table empty. Any exception is logged remotely only when
     * RemoteConfig.remoteLoggingEnabled is set, always logged locally through LogDS, and then
     * false is returned.
     */
    public boolean synchronize(List<DoctorInfoFile> doctorInfoFiles) {
        if (doctorInfoFiles == null) {
            return false;
        }

        try {
            db.beginTransaction();
            // Truncate the table
            truncate();
            for (DoctorInfoFile doctorInfoFile : doctorInfoFiles) {
                insertOrUpdate(doctorInfoFile);
            }
            // Only this mark lets endTransaction in the finally block commit; if an exception
            // skips it, the truncate and all inserts are rolled back.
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

            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * With CONFLICT_REPLACE, an insert that breaks a uniqueness constraint replaces the existing
     * row instead of failing, and the item's own id is written as given.
     */
    public boolean insertOrUpdate(DoctorInfoFile doctorInfoFile) {
        ContentValues values = getContentValues(doctorInfoFile);

        return 1 == db.insertWithOnConflict("doctor_info_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(Long ... itemsToDelete) {
        // For ids 4 and 9 the statement becomes DELETE FROM doctor_info_files WHERE id IN (4, 9).
        // It runs outside any transaction, and an SQLException is logged rather than thrown, so
        // callers get no sign of a failure.
        String sqlTemplate = "DELETE FROM %1$s WHERE %2$s IN (%3$s)";
        String strDeleteItemsFromDB = String.format(
                sqlTemplate,
                "doctor_info_files",
                "id",
                TextUtils.join(", ", itemsToDelete)
        );

        try {
            db.execSQL(strDeleteItemsFromDB);
        }
        catch (SQLException sqlex) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = sqlex;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
        }
    }

    private ContentValues getContentValues(DoctorInfoFile doctorInfoFile) {
        ContentValues values = new ContentValues();

        values.put("id", doctorInfoFile.getId());
        values.put("doctor_id", doctorInfoFile.getDoctorId());
        values.put("visible", doctorInfoFile.isVisible() ? 1 : 0);
        values.put("title", doctorInfoFile.getTitle());
        values.put("file_path", doctorInfoFile.getFilePath());

        return values;
    }

    public void truncate() {
        // This delete all records in the table
        db.delete("doctor_info_files", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"doctor_info_files"});
    }
}
