package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.MedicalRecordFile;
import ro.calmevan.wistim.data_model.ServerMedicalRecordFile;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.MedicalRecordFileTable;
import ro.calmevan.wistim.services.responses.UploadFileResponse;

/**
 * Data access for medical_record_files, the device's records of the binder files. A row is added
 * when the patient adds a file and gets its server id after the upload, or is added from the
 * server's list of a category. Dates are stored as epoch millis, NULL when the event has not
 * happened.
 */
public class MedicalRecordFileDS {
    private static MedicalRecordFileDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Lazy singleton that is not thread-safe, like the other data sets.
     */
    public static MedicalRecordFileDS getInstance() {
        if (instance == null) {
            instance = new MedicalRecordFileDS();
        }
        return instance;
    }

    private MedicalRecordFileDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    private MedicalRecordFile parse(Cursor cursor) {
        MedicalRecordFile file = new MedicalRecordFile();

        // getColumnIndex gives -1 for a column the query did not select, and the getter then
        // fails. Every query that feeds parse must select all these columns.
        file.setId(cursor.getLong(cursor.getColumnIndex("id")));
        int i = cursor.getColumnIndex("server_id");
        // A NULL server id means the file was never uploaded, so it must stay null, not 0.
        if (!cursor.isNull(i)) {
            file.setServerId(cursor.getLong(i));
        }
        file.setProfileId(cursor.getLong(cursor.getColumnIndex("profile_id")));
        file.setCategoryId(cursor.getInt(cursor.getColumnIndex("category")));
        file.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        file.setName(cursor.getString(cursor.getColumnIndex("name")));
        file.setAddedOn(getDate(cursor, "added_on"));
        file.setSyncedOn(getDate(cursor, "synced_on"));
        file.setDownloadedOn(getDate(cursor, "downloaded_on"));
        file.setDeletedOnClientOn(getDate(cursor, "deleted_on_client_on"));
        file.setDeletedOnServerOn(getDate(cursor, "deleted_on_server_on"));
        file.setExamDate(getDate(cursor, "exam_date"));

        return file;
    }

    /**
     * NULL gives null rather than the epoch.
     */
    private Date getDate(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return cursor.isNull(i) ? null : new Date(cursor.getLong(i));
    }

    private ContentValues getContentValues(MedicalRecordFile file) {
        ContentValues values = new ContentValues();

        // A null server id is written as NULL, which keeps the file out of the server_id IS NOT
        // NULL query in saveCategoryFiles.
        values.put("server_id", file.getServerId());
        values.put("profile_id", file.getProfileId());
        values.put("category", file.getCategoryId());
        values.put("label", file.getLabel());
        values.put("name", file.getName());
        putDate(values, "added_on", file.getAddedOn());
        putDate(values, "synced_on", file.getSyncedOn());
        putDate(values, "downloaded_on", file.getDownloadedOn());
        putDate(values, "deleted_on_client_on", file.getDeletedOnClientOn());
        putDate(values, "deleted_on_server_on", file.getDeletedOnServerOn());
        putDate(values, "exam_date", file.getExamDate());

        return values;
    }

    /**
     * A null date is written as an explicit NULL, so an update also clears it.
     */
    private void putDate(ContentValues values, String column, Date date) {
        if (date != null) {
            values.put(column, date.getTime());
        } else {
            values.putNull(column);
        }
    }

    /**
     * Inserts the file and gives it the new local id, which the upload result is matched on.
     * Returns that id, or -1 on failure.
     */
    public long insert(MedicalRecordFile file) {
        // The id column is not among the values, so SQLite assigns it. Inserting a record that
        // already has an id adds a second row.
        long id = db.insert("medical_record_files", null, getContentValues(file));
        if (id != -1) {
            file.setId(id);
        }
        return id;
    }

    public void update(MedicalRecordFile file) {
        // Matches on the local id only. A record that was never inserted (id 0) updates no row,
        // since SQLite row ids start at 1.
        db.update("medical_record_files",
                getContentValues(file),
                "id = ?",
                new String[] { String.valueOf(file.getId()) });
    }

    public void delete(MedicalRecordFile file) {
        db.delete("medical_record_files", "id = ?", new String[] { String.valueOf(file.getId()) });
    }

    /**
     * The files of a category that the patient has not deleted, oldest exam first, so a file just
     * added (exam date now) also comes last after a reload. The list is a new ArrayList, so the
     * caller may add and remove items.
     */
    public List<MedicalRecordFile> findByCategoryId(int categoryId) {
        List<MedicalRecordFile> files = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("medical_record_files",
                    MedicalRecordFileTable.COLUMNS,
                    "category = ? AND deleted_on_client_on IS NULL",
                    new String[] { String.valueOf(categoryId) },
                    null,
                    null,
                    "exam_date, id");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    files.add(parse(cursor));
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return files;
    }

    /**
     * Counts the files of the category, not deleted by the patient, whose exam date falls on the
     * given day in the device's time zone (from midnight to the last millisecond of the day).
     */
    public long countByDay(Date day, int categoryId) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis();
        // Adding a calendar day rather than 86 400 000 ms keeps a 23- or 25-hour daylight-saving
        // day whole.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Minus one because BETWEEN includes both ends. For any time on a day, the range runs from
        // that day's 00:00:00.000 to 23:59:59.999, so a file at the next midnight counts only for
        // the next day.
        long dayEnd = calendar.getTimeInMillis() - 1;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM medical_record_files"
                            + " WHERE category = ? AND deleted_on_client_on IS NULL"
                            + " AND exam_date BETWEEN ? AND ?",
                    new String[] { String.valueOf(categoryId), String.valueOf(dayStart), String.valueOf(dayEnd) });

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Merges the server's list of one category into the store, matching rows on the server id.
     * A known file gets the server's label, name and exam date; an unknown one is added, with no
     * added-on date since it was not added on this device. Both are marked synced now. A stored
     * file the server no longer lists (or lists as deleted) is marked deleted on the server.
     * Files not yet uploaded are left alone.
     */
    public void saveCategoryFiles(int categoryId, List<ServerMedicalRecordFile> serverFiles) {
        // A null list changes nothing, whereas an empty list marks every uploaded file of the
        // category as deleted on the server.
        if (serverFiles == null) {
            return;
        }

        Date now = new Date();

        Map<Long, MedicalRecordFile> storedFiles = new HashMap<>();
        Cursor cursor = null;
        try {
            // Read before the transaction starts. If two rows share a server id, the map keeps the
            // last one read, and the other is neither updated nor marked deleted.
            cursor = db.query("medical_record_files",
                    MedicalRecordFileTable.COLUMNS,
                    "category = ? AND server_id IS NOT NULL",
                    new String[] { String.valueOf(categoryId) },
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MedicalRecordFile file = parse(cursor);
                    storedFiles.put(file.getServerId(), file);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            db.beginTransaction();

            for (ServerMedicalRecordFile serverFile : serverFiles) {
                // Skipped before the map removal, so its stored row stays in the map and is marked
                // deleted on the server below.
                if (serverFile.isDeleted()) {
                    continue;
                }

                // Removed from the map, so what is left afterwards is missing on the server.
                MedicalRecordFile file = storedFiles.remove(serverFile.getId());
                boolean isNew = (file == null);
                if (isNew) {
                    file = new MedicalRecordFile();
                    file.setServerId(serverFile.getId());
                    file.setProfileId(serverFile.getAccountId());
                    file.setCategoryId(categoryId);
                }
                // getDate is read first because the label falls back to the parsed date.
                Date serverDate = serverFile.getDate();
                file.setLabel(serverFile.getLabel());
                file.setName(serverFile.getName());
                Date examDate = serverFile.getExamDate() != null ? serverFile.getExamDate() : serverDate;
                // When the server gives neither an exam date nor a date, the stored exam date is
                // kept, or the default of now for a new record.
                if (examDate != null) {
                    file.setExamDate(examDate);
                }
                file.setSyncedOn(now);
                // Cleared so a file that reappears on the server counts as live again.
                file.setDeletedOnServerOn(null);

                if (isNew) {
                    insert(file);
                } else {
                    update(file);
                }
            }

            for (MedicalRecordFile file : storedFiles.values()) {
                // Already-marked files are not rewritten, so deleted_on_server_on keeps the time
                // the absence was first seen.
                if (!file.isDeletedOnServer()) {
                    file.setDeletedOnServerOn(now);
                    update(file);
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            // setTransactionSuccessful is not reached, so the whole merge rolls back. The error is
            // logged, not rethrown, and the caller is not told.
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = ex;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Gives the uploaded file, found by its local id, the server id and the name the server stored
     * it under (the fourth "/" segment of the server path), and marks it synced now; a result
     * without such a path keeps the local name. The segment is read here rather than through
     * getFileName: Gson builds the inner UploadResult without running its field initializers, so
     * getFileName would find its cache null and throw.
     */
    public void synchronizeAfterUpload(UploadFileResponse.UploadResult uploadResult) {
        if (uploadResult == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("server_id", uploadResult.getServerId());
        values.put("synced_on", new Date().getTime());
        String filePath = uploadResult.getFilePath();
        // For example, "/files/42/x.jpg".split("/") gives ["", "files", "42", "x.jpg"]. The
        // leading slash makes an empty first segment, so segments[3] is "x.jpg". A shorter path
        // leaves the name as it was.
        String[] segments = filePath == null ? new String[0] : filePath.split("/");
        if (segments.length > 3) {
            values.put("name", segments[3]);
        }

        db.update("medical_record_files",
                values,
                "id = ?",
                new String[] { String.valueOf(uploadResult.getLocalId()) });
    }

    /**
     * The same for a batch, in one transaction; null results (failed uploads) are skipped.
     */
    public void synchronizeAfterUpload(List<UploadFileResponse.UploadResult> uploadResults) {
        if (uploadResults == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (UploadFileResponse.UploadResult uploadResult : uploadResults) {
                // Each update joins this outer transaction, so an exception on any result rolls
                // back the whole batch.
                synchronizeAfterUpload(uploadResult);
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
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Restarting the AUTOINCREMENT sequence lets new local ids repeat ids still held by records in
     * memory, which equals would then treat as the same file.
     */
    public void truncate() {
        // This delete all records in the table
        db.delete("medical_record_files", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"medical_record_files"});
    }
}
