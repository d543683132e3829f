package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.MedicamentCategory;
import ro.calmevan.wistim.database.DatabaseOpenHelper;

/**
 * Data access for medicament_category, the categories of the generic medicament catalogue,
 * refreshed on every sync.
 */
public class MedicamentCategoryDS {
    private static MedicamentCategoryDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Lazy singleton that is not thread-safe, like the other data sets.
     */
    public static MedicamentCategoryDS getInstance() {
        if (instance == null) {
            instance = new MedicamentCategoryDS();
        }
        return instance;
    }

    private MedicamentCategoryDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Replaces all categories. An empty list clears the table; a null list (no categories in the
     * response) leaves it untouched and returns false.
     */
    public boolean synchronize(List<MedicamentCategory> categoryList) {
        if (categoryList == null) {
            return false;
        }

        try {
            db.beginTransaction();
            // Emptying inside the transaction means a failed insert rolls back to the previous
            // categories instead of leaving the table empty.
            truncate();
            for (MedicamentCategory category : categoryList) {
                insertOrUpdate(category);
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
            // finally still runs endTransaction; with setTransactionSuccessful skipped, that rolls
            // the truncate back.
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    private ContentValues getContentValues(MedicamentCategory category) {
        ContentValues values = new ContentValues();

        // The catalogue id is written as the row id, so it stays the same across syncs rather than
        // coming from the local sequence.
        values.put("id", category.getId());
        values.put("name", category.getName());

        return values;
    }

    /**
     * Rows with the same id are replaced.
     */
    private boolean insertOrUpdate(MedicamentCategory category) {
        ContentValues values = getContentValues(category);

        return -1 != db.insertWithOnConflict("medicament_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Clearing sqlite_sequence matters only for AUTOINCREMENT ids; synchronize writes the ids
     * explicitly.
     */
    public void truncate() {
        // This delete all records in the table
        db.delete("medicament_category", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"medicament_category"});
    }
}
