/*
 * Keeps a local SQLite copy of per-category file counts in the category_file_count table and turns
 * its rows back into CategoryFileCount objects. One lazily created instance holds the writable
 * database that every method uses. synchronize replaces the whole table inside a single
 * transaction: it truncates, then inserts each item. findById, findAll and getAllDocumentsNotSeen
 * read rows through parse. On any exception the transaction rolls back, the error is written to
 * the local log and, when enabled, to the remote log, and the caller gets false.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.CategoryFileCount;
import ro.calmevan.wistim.database.CategoryFileCountTable;
import ro.calmevan.wistim.database.DatabaseOpenHelper;

public class CategoryFileCountDS {
    private static final String TAG = "CategoryFileCountDS";

    private static CategoryFileCountDS instance = null;

    /**
     * Built on the first call and reused after that, so every caller shares one database handle.
     */
    public static CategoryFileCountDS getInstance() {
        if (instance == null) {
            instance = new CategoryFileCountDS();
        }
        return instance;
    }

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    private CategoryFileCountDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Reads the current cursor row by column name, so the queried columns must include id, label,
     * not_seen and total_count.
     */
    private CategoryFileCount parse(Cursor cursor) {
        CategoryFileCount categoryFileCount = new CategoryFileCount();

        categoryFileCount.setId(cursor.getInt(cursor.getColumnIndex("id")));
        categoryFileCount.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        categoryFileCount.setNotSeen(cursor.getInt(cursor.getColumnIndex("not_seen")));
        categoryFileCount.setTotalCount(cursor.getInt(cursor.getColumnIndex("total_count")));

        return categoryFileCount;
    }

    /**
     * Returns null when no row has this id; only the first matching row is read.
     */
    public CategoryFileCount findById(long id) {
        CategoryFileCount categoryFileCount = null;
        Cursor cursor = null;
        try {
            String args[] = {String.valueOf(id)};

            cursor = db.query("category_file_count",
                    CategoryFileCountTable.COLUMNS,
                    "id = ?",
                    args,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                categoryFileCount = parse(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categoryFileCount;
    }

    /**
     * Sums not_seen over every stored row. An empty table gives 0, and rows with 2 and 3 unseen
     * give 5.
     */
    public int getAllDocumentsNotSeen() {
        int toReturn = 0;

        List<CategoryFileCount> categoryFilesCount = findAll();
        for (CategoryFileCount categoryFileCount : categoryFilesCount) {
            toReturn += categoryFileCount.getNotSeen();
        }

        return toReturn;
    }

    /**
     * No ordering is requested, so rows come back in SQLite's order. An empty table yields an
     * empty list, not null.
     */
    public List<CategoryFileCount> findAll() {
        Cursor cursor = null;
        List<CategoryFileCount> categoriesFileCount = new ArrayList<>();
        try {
            cursor = db.query("category_file_count",
                    CategoryFileCountTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CategoryFileCount categoryFileCount = parse(cursor);
                    categoriesFileCount.add(categoryFileCount);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categoriesFileCount;
    }

    /**
     * A null or empty list returns false before the transaction starts, so the stored rows stay as
     * they were.
     */
    public boolean synchronize(List<CategoryFileCount> categoriesFileCount) {
        if (categoriesFileCount != null && !categoriesFileCount.isEmpty()) {

            try {
                db.beginTransaction();
                // The truncate runs inside the transaction, so a failed insert also undoes the
                // delete and the previous rows survive.
                truncate();
                for (CategoryFileCount categoryFileCount : categoriesFileCount) {
                    insertOrUpdate(categoryFileCount);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = e;
                if (RemoteConfig.remoteLoggingEnabled) {
                    RemoteLog.write(logEntry);
                }
                LogDS.getInstance().write(logEntry);
                return false;
            } finally {
                // Commits only when setTransactionSuccessful was reached; on the exception path it
                // rolls back.
                db.endTransaction();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Uses the same column names that parse reads, so a row written here reads back with the same
     * four fields.
     */
    private ContentValues getContentValues(CategoryFileCount categoryFileCount) {
        ContentValues toReturn = new ContentValues();

        toReturn.put("id", categoryFileCount.getId());
        toReturn.put("label", categoryFileCount.getLabel());
        toReturn.put("not_seen", categoryFileCount.getNotSeen());
        toReturn.put("total_count", categoryFileCount.getTotalCount());

        return toReturn;
    }

    /**
     * CONFLICT_REPLACE replaces any row that clashes on a uniqueness constraint instead of failing
     * the insert.
     */
    private boolean insertOrUpdate(CategoryFileCount categoryFileCount) {
        ContentValues values = getContentValues(categoryFileCount);
        return (1 == db.insertWithOnConflict("category_file_count", null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * Removing this table's sqlite_sequence entry resets its AUTOINCREMENT counter, if the table
     * has one.
     */
    public void truncate() {
        db.delete("category_file_count", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"category_file_count"});
    }
}
