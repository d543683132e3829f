/*
 * Mirrors chat categories in chat_categories_table and reads them back as ChatCategory objects,
 * either all of them, by id, or only the inactive ones. synchronize swaps the whole table for the
 * given list inside one transaction, so a failure leaves the earlier rows in place. Errors during
 * that swap are logged locally, and remotely when enabled, and reported as false.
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
import ro.calmevan.wistim.data_model.ChatCategory;
import ro.calmevan.wistim.database.ChatCategoriesTable;
import ro.calmevan.wistim.database.DatabaseOpenHelper;

public class ChatCategoriesDS {

    private static ChatCategoriesDS instance = null;

    /**
     * Creates the single instance on first use; later calls return the same object and database.
     */
    public static ChatCategoriesDS getInstance() {
        if (instance == null) {
            instance = new ChatCategoriesDS();
        }
        return instance;
    }

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    private ChatCategoriesDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * The active flag is stored as an integer, and only the value 1 reads back as true.
     */
    private ChatCategory parse(Cursor cursor) {
        ChatCategory chatCategory = new ChatCategory();

        chatCategory.setId(cursor.getInt(cursor.getColumnIndex("id")));
        chatCategory.setName(cursor.getString(cursor.getColumnIndex("name")));
        chatCategory.setActive(cursor.getInt(cursor.getColumnIndex("active")) == 1);

        return chatCategory;
    }

    /**
     * Yields null if no category has this id; otherwise it parses the first row found.
     */
    public ChatCategory findById(long id) {
        ChatCategory chatCategory = null;
        Cursor cursor = null;
        try {
            String args[] = {String.valueOf(id)};

            cursor = db.query("chat_categories_table",
                    ChatCategoriesTable.COLUMNS,
                    "id = ?",
                    args,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                chatCategory = parse(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chatCategory;
    }

    /**
     * Returns every category, in no requested order; an empty table gives an empty list.
     */
    public List<ChatCategory> findAll() {
        Cursor cursor = null;
        List<ChatCategory> chatCategories = new ArrayList<>();
        try {
            cursor = db.query("chat_categories_table",
                    ChatCategoriesTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChatCategory chatCategory = parse(cursor);
                    chatCategories.add(chatCategory);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chatCategories;
    }

    /**
     * Matches rows whose active column is exactly 0, which is the value getContentValues writes
     * for an inactive category.
     */
    public List<ChatCategory> findInactiveCategories() {
        Cursor cursor = null;
        List<ChatCategory> chatCategories = new ArrayList<>();
        try {
            cursor = db.query("chat_categories_table",
                    ChatCategoriesTable.COLUMNS,
                    "active = 0",
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChatCategory chatCategory = parse(cursor);
                    chatCategories.add(chatCategory);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chatCategories;
    }

    /**
     * Only null is rejected. An empty list still truncates the table, commits it empty and returns
     * true.
     */
    public boolean synchronize(List<ChatCategory> chatCategories) {
        if (chatCategories == null) {
            return false;
        }

        try {
            db.beginTransaction();
            // Clearing within the transaction ties the delete to the inserts, so both take effect
            // or neither does.
            truncate();
            for (ChatCategory chatCategory : chatCategories) {
                insertOrUpdate(chatCategory);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            // The local log is written whether or not remote logging is on.
            LogDS.getInstance().write(logEntry);
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * The boolean active is bound as 1 or 0, which parse turns back into true only for 1.
     */
    private ContentValues getContentValues(ChatCategory chatCategory) {
        ContentValues toReturn = new ContentValues();

        toReturn.put("id", chatCategory.getId());
        toReturn.put("name", chatCategory.getName());
        toReturn.put("active", chatCategory.isActive());

        return toReturn;
    }

    /**
     * A row that clashes on a uniqueness constraint is replaced rather than making the insert
     * fail.
     */
    private boolean insertOrUpdate(ChatCategory chatCategory) {
        ContentValues values = getContentValues(chatCategory);
        return (1 == db.insertWithOnConflict("chat_categories_table", null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * Drops all categories and this table's sqlite_sequence entry, which resets an AUTOINCREMENT
     * counter if one exists.
     */
    public void truncate() {
        db.delete("chat_categories_table", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"chat_categories_table"});
    }
}
