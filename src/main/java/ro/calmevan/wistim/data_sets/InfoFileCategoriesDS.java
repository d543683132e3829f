/*
 * Keeps the local info_file_categories table in step with a list of InfoFileCategory objects and
 * reads them back in display order. A single instance is created lazily and holds a writable
 * database taken from DatabaseOpenHelper. synchronize truncates the table and reinserts everything
 * in one transaction, getAll maps each row through parse, and delete removes the given ids with a
 * single statement built as text.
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
import ro.calmevan.wistim.data_model.InfoFileCategory;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.InfoFileCategoriesTable;

public class InfoFileCategoriesDS {
    private static final String TAG = "InfoFileCategoriesDS";

    private static InfoFileCategoriesDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static InfoFileCategoriesDS getInstance() {
        if (instance == null) {
            instance = new InfoFileCategoriesDS();
        }
        return instance;
    }

    private InfoFileCategoriesDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Maps the current cursor row into an InfoFileCategory by column name; each name must be among
     * InfoFileCategoriesTable.COLUMNS, since getColumnIndex gives -1 for an absent column.
     */
    public InfoFileCategory parse(Cursor cursor) {
        InfoFileCategory infoFileCategory = new InfoFileCategory();

        long id = cursor.getLong(cursor.getColumnIndex("id"));
        infoFileCategory.setId(id);
        long order = cursor.getLong(cursor.getColumnIndex("display_order"));
        infoFileCategory.setDisplayOrder(order);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        infoFileCategory.setName(name);
        String path = cursor.getString(cursor.getColumnIndex("image_path"));
        infoFileCategory.setImagePath(path);

        return infoFileCategory;
    }

    /**
     * Rows are sorted by display_order ascending, so a category with order 1 is listed before one
     * with order 3; an empty table yields an empty list.
     */
    public List<InfoFileCategory> getAll() {
        List<InfoFileCategory> infoFileCategoriesList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String orderByClause = "display_order";
            cursor = db.query("info_file_categories", // The table to query
                    InfoFileCategoriesTable.COLUMNS, // The array of columns to return (pass null to get all)
                    null,   // The columns for the WHERE clause
                    null,   // The values for the WHERE clause
                    null,   // don't group the rows
                    null,   // don't filter by row groups
                    orderByClause   // sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    InfoFileCategory infoFileCategory = parse(cursor);
                    infoFileCategoriesList.add(infoFileCategory);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return infoFileCategoriesList;
    }

    /**
     * A null list returns false without touching the table, while an empty list is accepted and
     * clears it. Exceptions are logged remotely when RemoteConfig.remoteLoggingEnabled is set and
     * always through LogDS, and then false is returned.
     */
    public boolean synchronize(List<InfoFileCategory> infoFileCategories) {
        if (infoFileCategories == null) {
            return false;
        }

        try {
            db.beginTransaction();
            // Truncate the table
            truncate();
            for (InfoFileCategory infoFileCategory : infoFileCategories) {
                insertOrUpdate(infoFileCategory);
            }
            // Without this mark, endTransaction in the finally block rolls back, so the truncate
            // and any partial inserts vanish and the previous categories stay.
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
     * CONFLICT_REPLACE makes an insert that breaks a uniqueness constraint replace the stored row
     * instead of failing, and the id from the object is written as given.
     */
    public boolean insertOrUpdate(InfoFileCategory infoFileCategory) {
        ContentValues values = getContentValues(infoFileCategory);

        return 1 == db.insertWithOnConflict("info_file_categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * For ids 2 and 5, TextUtils.join yields 2, 5 and the statement becomes DELETE FROM
     * info_file_categories WHERE id IN (2, 5). An SQLException is logged and not rethrown, so
     * callers learn nothing of a failure.
     */
    public void delete(Long ... itemsToDelete) {
        String sqlTemplate = "DELETE FROM %1$s WHERE %2$s IN (%3$s)";
        String strDeleteItemsFromDB = String.format(
                sqlTemplate,
                "info_file_categories",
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

    private ContentValues getContentValues(InfoFileCategory InfoFileCategory) {
        ContentValues values = new ContentValues();

        values.put("id", InfoFileCategory.getId());
        values.put("display_order", InfoFileCategory.getDisplayOrder());
        values.put("name", InfoFileCategory.getName());
        values.put("image_path", InfoFileCategory.getImagePath());

        return values;
    }

    /**
     * This runs inside the transaction opened by synchronize, so both deletes roll back with it
     * when an insert fails.
     */
    public void truncate() {
        // This delete all records in the table
        db.delete("info_file_categories", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"info_file_categories"});
    }
}
