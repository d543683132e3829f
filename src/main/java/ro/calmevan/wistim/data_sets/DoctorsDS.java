/*
 * Stores the doctor list in the local doctors table and answers lookups by id, by medical center,
 * in name order and by free-text search. A single instance is created lazily and keeps a writable
 * database from DatabaseOpenHelper for all calls. synchronize replaces the whole table in one
 * transaction, writing each doctor through getContentValues, which also stores normalized copies
 * of the first name, last name and email. findByQuery normalizes the search text with the same
 * StringNorm and matches it against those copies, so the stored values and the search text must go
 * through the same normalization.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.Doctor;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.DoctorTable;
import ro.calmevan.wistim.utils.StringNorm;

public class DoctorsDS {
    private static final String TAG = "DoctorsDS";
    /**
     * This is an SQL expression used as an ORDER BY term, so lists sort on the first name, a space
     * and the last name; two doctors with the same first name are then ordered by last name.
     */
    private static final String ORDER_BY_FULL_NAME = "first_name || ' ' || last_name";

    private static DoctorsDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static DoctorsDS getInstance() {
        if (instance == null) {
            instance = new DoctorsDS();
        }
        return instance;
    }

    private DoctorsDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Reads the current cursor row into a Doctor by column name; every name used here must be in
     * DoctorTable.COLUMNS, since getColumnIndex gives -1 for a column the query did not return.
     */
    private Doctor parse(Cursor cursor) {
        Doctor doctor = new Doctor();

        doctor.setId(cursor.getInt(cursor.getColumnIndex("id")));
        doctor.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        doctor.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        doctor.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        doctor.setCenter1Id(cursor.getInt(cursor.getColumnIndex("center1")));
        doctor.setCenter2Id(cursor.getInt(cursor.getColumnIndex("center2")));
        doctor.setEmailAddress(cursor.getString(cursor.getColumnIndex("email_address")));
        doctor.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        doctor.setReferenceNumber(cursor.getString(cursor.getColumnIndex("reference_number")));
        doctor.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));

        return doctor;
    }

    /**
     * Returns the first matching row, or null when no doctor has that id; moveToNext on a fresh
     * cursor lands on the first row.
     */
    public Doctor findById(long id) {
        Doctor doctor = null;
        String selection = "id = ?";
        String[] selectionArgs = { String.valueOf(id) };

        Cursor cursor = null;

        try {
            cursor = db.query("doctors",
                    DoctorTable.COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                doctor = parse(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return doctor;
    }

    /**
     * A doctor matches when the id is in either center1 or center2, and the same id string is
     * bound to both placeholders. No sort order is passed, so the list follows whatever order
     * SQLite yields.
     */
    public List<Doctor> findByMedicalCenter(long medicalCenterId) {
        List<Doctor> doctorsList = new ArrayList<>();

        String selection = "center1 = ? or center2 = ? ";
        String medicalCenterIdStr = String.valueOf(medicalCenterId);
        String[] selectionArgs = { medicalCenterIdStr, medicalCenterIdStr };

        Cursor cursor = null;

        try {
            cursor = db.query("doctors",
                    DoctorTable.COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Doctor doctor = parse(cursor);
                    doctorsList.add(doctor);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return doctorsList;
    }

    /**
     * Returns every doctor sorted by ORDER_BY_FULL_NAME, or an empty list when the table has none.
     */
    public List<Doctor> findAll() {
        List<Doctor> doctorList = new ArrayList<>();

        Cursor cursor = null;

        try {
            cursor = db.query("doctors", // The table to query
                    DoctorTable.COLUMNS, // The array of columns to return (pass null to get all)
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    ORDER_BY_FULL_NAME // sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Doctor doctor = parse(cursor);
                    doctorList.add(doctor);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return doctorList;
    }

    /**
     * The search text is normalized and wrapped in %, so if normalization yields t, LIKE receives
     * %t% and finds t anywhere inside a field. A null or non-positive _limit means no limit. Any
     * exception during the query is logged, and the rows gathered so far are returned, so an error
     * looks like fewer matches or none.
     */
    public List<Doctor> findByQuery(String query, long[] centerIds, Integer _limit) {
        List<Doctor> matchingDoctorsList = new ArrayList<>();

        query = StringNorm.normalize(query);
        String normalizedQueryText = "%" + query + "%";

        boolean hasLimit = _limit != null && _limit > 0;
        String limitStr = "";
        if (hasLimit) {
            limitStr = _limit.toString();
        }
        // Rows whose id is in the given list come first, in the list's order
        String hasIds = "";
        if (centerIds != null && centerIds.length > 0) {
            int centersCount = centerIds.length;
            StringBuilder centersIdsOrderBuilder = new StringBuilder(" CASE id");
            // For centerIds {7, 3} this builds CASE id WHEN 7 THEN 0 WHEN 3 THEN 1 ELSE 2 END,
            // which gives id 7 rank 0, id 3 rank 1 and every other row rank 2.
            for (int i = 0; i < centersCount; ++i) {
                centersIdsOrderBuilder.append(" WHEN ").append(centerIds[i]).append(" THEN ").append(i);
            }
            centersIdsOrderBuilder.append(" ELSE ").append(centersCount).append(" END ");
            hasIds = centersIdsOrderBuilder.toString();
        }

        // With a CASE term the order is that rank, then the full name; without one it is the full
        // name alone, which is why the comma is added only when hasIds is not empty.
        String sortOrder = hasIds
                + ((!TextUtils.isEmpty(hasIds)) ? ", " : "")
                + ORDER_BY_FULL_NAME;

        // A row matches if the text appears in either normalized name, in either name order joined
        // by a space, in the normalized email, or in phone_number, which is compared as stored
        // without normalization. All six placeholders get the same pattern.
        String strSelection = "first_name_normalized like ? or "
                                + "last_name_normalized like ? or "
                                + "first_name_normalized || ' ' || last_name_normalized like ? or "
                                + "last_name_normalized || ' ' || first_name_normalized like ? or "
                                + "email_address_normalized like ? or "
                                + "phone_number like ? ";

        Cursor cursor = null;
        try {
            cursor = db.query("doctors", // The table to query
                    DoctorTable.COLUMNS, // The array of columns to return (pass null to get all)
                    strSelection, // The columns for the WHERE clause
                    new String[] {
                            normalizedQueryText, normalizedQueryText,
                            normalizedQueryText, normalizedQueryText,
                            normalizedQueryText, normalizedQueryText
                    }, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    sortOrder, // sort order
                    hasLimit ? limitStr : null // limit
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Doctor doctor = parse(cursor);
                    matchingDoctorsList.add(doctor);
                }
            }
        }
        catch (Exception ex) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = ex;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return matchingDoctorsList;
    }

    /**
     * A null or empty list returns false and keeps the current rows, so a synchronize never leaves
     * the doctors table empty. Exceptions are logged remotely when enabled and always through
     * LogDS, then false is returned and endTransaction rolls back the truncate and the inserts.
     */
    public boolean synchronize(List<Doctor> doctorList) {
        if (doctorList == null || doctorList.isEmpty()) {
            return false;
        }

        try {
            db.beginTransaction();
            // Truncate the table
            truncate();
            for (Doctor doctor : doctorList) {
                insertOrUpdate(doctor);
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
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * The normalized name and email columns are filled here on every write, which keeps the
     * columns searched by findByQuery in line with the displayed values.
     */
    private ContentValues getContentValues(Doctor doctor) {
        ContentValues values = new ContentValues();

        values.put("id", doctor.getId());
        values.put("photo", doctor.getPhoto());
        values.put("title", doctor.getTitle());
        values.put("first_name", doctor.getFirstName());
        values.put("first_name_normalized", StringNorm.normalize(doctor.getFirstName()));
        values.put("last_name", doctor.getLastName());
        values.put("last_name_normalized", StringNorm.normalize(doctor.getLastName()));
        values.put("center1", doctor.getCenter1Id());
        values.put("center2", doctor.getCenter2Id());
        values.put("phone_number", doctor.getPhoneNumber());
        values.put("email_address", doctor.getEmailAddress());
        values.put("email_address_normalized", StringNorm.normalize(doctor.getEmailAddress()));
        values.put("reference_number", doctor.getReferenceNumber());

        return values;
    }

    /**
     * CONFLICT_REPLACE makes an insert that breaks a uniqueness constraint overwrite the existing
     * row instead of failing.
     */
    private boolean insertOrUpdate(Doctor doctor) {
        ContentValues values = getContentValues(doctor);

        return 1 == db.insertWithOnConflict("doctors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void truncate() {
        // This delete all records in the table
        db.delete("doctors", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"doctors"});
    }
}
