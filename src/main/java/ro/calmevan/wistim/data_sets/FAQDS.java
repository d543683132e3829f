/*
 * Mirrors a list of FAQ entries into the local faq_table and reads them back, either all at once
 * or for one category. A single instance is created lazily and keeps a writable database from
 * DatabaseOpenHelper. synchronize clears the table and inserts each entry in one transaction, so
 * readers see either the old set or the new one, and parse maps each row back to a FAQ.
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
import ro.calmevan.wistim.data_model.FAQ;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.FAQTable;

public class FAQDS {
    private static FAQDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static FAQDS getInstance() {
        if (instance == null) {
            instance = new FAQDS();
        }
        return instance;
    }

    private FAQDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Reads the current row by column name; these names must be among FAQTable.COLUMNS, since
     * getColumnIndex gives -1 for a column the query left out.
     */
    private FAQ parse(Cursor cursor) {
        FAQ faq = new FAQ();

        faq.setId(cursor.getInt(cursor.getColumnIndex("id")));
        faq.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        faq.setQuestion(cursor.getString(cursor.getColumnIndex("question_text")));
        faq.setResponse(cursor.getString(cursor.getColumnIndex("response_text")));

        return faq;
    }

    /**
     * No sort order is passed, so entries come back in whatever order SQLite yields; an empty
     * table gives an empty list, not null.
     */
    public List<FAQ> findAll() {
        List<FAQ> FAQList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("faq_table", FAQTable.COLUMNS, null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FAQ faq = parse(cursor);
                    FAQList.add(faq);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return FAQList;
    }

    /**
     * The category id is bound as text to category_id = ?, so 5 becomes the argument "5"; a
     * category with no entries gives an empty list.
     */
    public List<FAQ> findAllByCategoryId(long categoryId) {
        List<FAQ> FAQList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String selection = "category_id = ?";
            String[] selectionArgs = new String[]{ String.valueOf(categoryId) };

            cursor = db.query("faq_table", FAQTable.COLUMNS, selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FAQ faq = parse(cursor);
                    FAQList.add(faq);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return FAQList;
    }

    /**
     * A null or empty list returns false and leaves the stored entries alone. If any insert
     * throws, the exception is logged remotely when enabled and always through LogDS, and
     * endTransaction rolls back, which keeps the old entries.
     */
    public boolean synchronize(List<FAQ> FAQList) {
        if (FAQList == null || FAQList.isEmpty()) {
            return false;
        }

        try {
            db.beginTransaction();
            // Truncate the table
            truncate();
            for (FAQ faq : FAQList) {
                insertOrUpdate(faq);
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

    private ContentValues getContentValues(FAQ faq) {
        ContentValues values = new ContentValues();

        values.put("id", faq.getId());
        values.put("category_id", faq.getCategoryId());
        values.put("question_text", faq.getQuestion());
        values.put("response_text", faq.getResponse());

        return values;
    }

    /**
     * With CONFLICT_REPLACE, an entry that breaks a uniqueness constraint overwrites the stored
     * row rather than failing.
     */
    private boolean insertOrUpdate(FAQ faq) {
        ContentValues values = getContentValues(faq);

        return 1 == db.insertWithOnConflict("faq_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void truncate() {
        // This delete all records in the table
        db.delete("faq_table", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"faq_table"});
    }
}
