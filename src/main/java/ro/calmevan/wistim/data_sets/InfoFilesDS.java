/*
 * Local SQLite store for info files: it reads rows from the info_files table into InfoFile objects
 * and rewrites the table wholesale from a fresh list. One shared instance holds a writable
 * database handle, and every query, insert and delete goes through it. The read methods run a
 * query, turn each row into an object with parse, and always close the cursor. synchronize empties
 * the table and re-inserts the given list in one transaction, so readers never see a half-replaced
 * set. Failures during sync or delete are logged locally, and also remotely when remote logging is
 * on, instead of being thrown.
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
import ro.calmevan.wistim.data_model.InfoFile;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.InfoFilesTable;

public class InfoFilesDS {

    private static final String TAG = "InfoFilesDS";

    private static InfoFilesDS instance;
    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InfoFilesDS getInstance() {
        if (instance == null)
            instance = new InfoFilesDS();
        return instance;
    }

    /**
     * Opens the writable database once; all methods share this handle for the life of the
     * instance.
     */
    private InfoFilesDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Reads columns by name, so the cursor must have been queried with all of these columns.
     * visible is true only when the stored number is exactly 1.
     */
    public InfoFile parse(Cursor cursor) {
        InfoFile infoFile = new InfoFile();
        infoFile.setId(cursor.getLong(cursor.getColumnIndex("id")));
        infoFile.setCategoryId(cursor.getLong(cursor.getColumnIndex("category_id")));
        infoFile.setVisible(cursor.getLong(cursor.getColumnIndex("visible")) == 1);
        infoFile.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        infoFile.setContent(cursor.getString(cursor.getColumnIndex("content")));
        infoFile.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
        infoFile.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
        String concatenatedKeywords = cursor.getString(cursor.getColumnIndex("keywords"));
        // Keywords are stored as one comma-joined string. For example "a,b" becomes ["a","b"]. A
        // keyword that itself contains a comma comes back as two keywords, and an empty string
        // becomes one empty keyword.
        infoFile.setKeywords(concatenatedKeywords.split(","));
        infoFile.setThumbnailImagePath(cursor.getString(cursor.getColumnIndex("thumbnail_img_path")));
        infoFile.setHeaderImagePath(cursor.getString(cursor.getColumnIndex("header_img_path")));
        infoFile.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        infoFile.setDisplayOrder(cursor.getLong(cursor.getColumnIndex("display_order")));
        return infoFile;
    }

    public List<InfoFile> getAll() {
        List<InfoFile> infoFiles = new ArrayList<>();
        Cursor cursor = null;
        try {
            String orderBy = "id";
            // Ordered by id so the list order stays stable between calls; an empty table yields an
            // empty list, not null.
            cursor = db.query("info_files",
                    InfoFilesTable.COLUMNS, null, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    InfoFile infoFile = parse(cursor);
                    infoFiles.add(infoFile);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return infoFiles;
    }

    public List<InfoFile> findByCategory(long categoryId) {
        List<InfoFile> infoFiles = new ArrayList<>();
        String selection = "category_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = null;
        try {
            cursor = db.query("info_files",
                    InfoFilesTable.COLUMNS, selection, selectionArgs, null, null, "display_order");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    InfoFile infoFile = parse(cursor);
                    infoFiles.add(infoFile);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return infoFiles;
    }

    /**
     * Returns null when no row has this id; otherwise only the first matching row is parsed.
     */
    public InfoFile findById(long id) {
        String selection = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = null;
        InfoFile infoFile = null;
        try {
            cursor = db.query("info_files",
                    InfoFilesTable.COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                infoFile = parse(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return infoFile;
    }

    /**
     * A null list returns false without touching the table. An empty list still truncates and
     * commits, leaving the table empty, and returns true.
     */
    public boolean synchronize(List<InfoFile> infoFiles) {
        if (infoFiles == null)
            return false;

        boolean success;
        try {
            // Empezamos la transaccion
            db.beginTransaction();
            // The truncate runs inside the transaction, so if any insert below throws, the
            // deletion is rolled back together with the partial inserts.
            truncate();
            for (InfoFile infoFile : infoFiles) {
                insertOrUpdate(infoFile);
            }
            db.setTransactionSuccessful();
            success = true;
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
            // endTransaction commits only if setTransactionSuccessful was reached; after an
            // exception it rolls everything back.
            db.endTransaction();
        }
        return success;
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique column is deleted and the new values
     * are inserted in its place, so one call covers both insert and update.
     */
    public boolean insertOrUpdate(InfoFile infoFile) {
        ContentValues contentValues = getContentValues(infoFile);
        long rowId = db.insertWithOnConflict("info_files", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return 1l == rowId;
    }

    /**
     * Builds an IN list from the ids. For example, ids 3 and 7 give "DELETE FROM info_files WHERE
     * id IN (3, 7)". SQL errors are logged, not rethrown.
     */
    public void delete(Long... infoFileIds) {
        String sql = String.format("DELETE FROM %1$s WHERE %2$s IN (%3$s)", "info_files",
                "id", TextUtils.join(", ", infoFileIds));
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled)
                RemoteLog.write(logEntry);
            LogDS.getInstance().write(logEntry);
        }
    }

    private ContentValues getContentValues(InfoFile infoFile) {
        ContentValues values = new ContentValues();
        values.put("id", infoFile.getId());
        values.put("category_id", infoFile.getCategoryId());
        // The boolean is written as 1 or 0, which is what parse's "== 1" check reads back.
        values.put("visible", infoFile.isVisible());
        values.put("title", infoFile.getTitle());
        values.put("content", infoFile.getContent());
        values.put("video_id", infoFile.getVideoId());
        values.put("file_path", infoFile.getFilePath());
        // Joined with "," to match the split in parse.
        values.put("keywords", TextUtils.join(",", infoFile.getKeywords()));
        values.put("thumbnail_img_path", infoFile.getThumbnailImagePath());
        values.put("header_img_path", infoFile.getHeaderImagePath());
        values.put("url", infoFile.getUrl());
        values.put("display_order", infoFile.getDisplayOrder());
        return values;
    }

    /**
     * Removes every row, then resets the table's autoincrement counter in sqlite_sequence so new
     * ids start over.
     */
    public void truncate() {
        db.delete("info_files", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"info_files"});
    }
}
