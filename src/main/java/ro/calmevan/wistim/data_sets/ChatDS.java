/*
 * Caches the chat list in chat_table and serves it back as Chat objects. synchronize replaces the
 * table's contents with the given list inside one transaction. findAll and findByQuery hide chats
 * flagged deleted_by_patiente and order them by send_date, newest first. findById and
 * getNumberOfNewMessages apply no such filter. Failures in synchronize and findByQuery are written
 * to the local log, and to the remote log when enabled. synchronize reports a failure as false,
 * while findByQuery returns what it collected so far.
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
import ro.calmevan.wistim.data_model.Chat;
import ro.calmevan.wistim.database.ChatTable;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.utils.StringNorm;

public class ChatDS {
    private static ChatDS instance = null;

    /**
     * Lazily created shared instance; its constructor opens the writable database once.
     */
    public static ChatDS getInstance() {
        if (instance == null) {
            instance = new ChatDS();
        }
        return instance;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    private ChatDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private Chat parse(Cursor cursor) {
        // archived, deleted_by_patiente and has_new_message are stored as integers and become true
        // only for 1. send_date comes back as the stored string.
        Chat chat = new Chat();

        chat.setId(cursor.getInt(cursor.getColumnIndex("id")));
        chat.setArchived(cursor.getInt(cursor.getColumnIndex("archived")) == 1);
        chat.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        chat.setCategoryName(cursor.getString(cursor.getColumnIndex("category_name")));
        chat.setDeletedByPatiente(cursor.getInt(cursor.getColumnIndex("deleted_by_patiente")) == 1);
        chat.setSendDate(cursor.getString(cursor.getColumnIndex("send_date")));
        chat.setHasNewMessages(cursor.getInt(cursor.getColumnIndex("has_new_message")) == 1);
        chat.setDoctorName(cursor.getString(cursor.getColumnIndex("doctor_name")));
        chat.setDoctorType(cursor.getString(cursor.getColumnIndex("doctor_type")));
        chat.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message")));

        return chat;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public Chat findById(long id) {
        // Returns null when the id is absent. Chats deleted by the patient are still found here,
        // because no deleted filter is applied.
        Chat chat = null;
        Cursor cursor = null;
        try {
            String args[] = {String.valueOf(id)};

            cursor = db.query("chat_table",
                    ChatTable.COLUMNS,
                    "id = ?",
                    args,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                chat = parse(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chat;
    }

    /**
     * Skips chats with deleted_by_patiente set. send_date DESC sorts the stored text, so the
     * newest chat comes first when the stored format sorts in time order.
     */
    public List<Chat> findAll() {
        Cursor cursor = null;
        List<Chat> chats = new ArrayList<>();
        try {
            cursor = db.query("chat_table",
                    ChatTable.COLUMNS,
                    "deleted_by_patiente = 0",
                    null,
                    null,
                    null,
                    "send_date DESC");

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    Chat chat = parse(cursor);
                    chats.add(chat);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chats;
    }

    /**
     * Counts every row with has_new_message = 1, including chats that findAll hides because the
     * patient deleted them.
     */
    public int getNumberOfNewMessages() {
        // Execute query
        String rawQuery = "SELECT COUNT(*) FROM chat_table WHERE has_new_message == 1";
        // COUNT(*) always produces exactly one row, so the value is read from column 0 of that
        // row.
        Cursor cursor = db.rawQuery(rawQuery, null);
        int nr = 0;

        // Get result
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            nr = cursor.getInt(0);
        }

        // Free cursor
        cursor.close();

        return nr;

    }

    /**
     * Searches the category name using a LIKE match, skipping chats deleted by the patient.
     */
    public List<Chat> findByQuery(String query) {
        List<Chat> toReturn = new ArrayList<>();
        // The normalized query is wrapped in wildcards, so a search for "card" becomes "%card%"
        // and matches it anywhere in category_name. SQLite's LIKE ignores ASCII letter case by
        // default.
        String[] selectionArgs = {"%" + StringNorm.normalize(query) + "%"};
        Cursor cursor = null;
        try {
            // The cursor is closed in the finally block. Errors are logged and give an empty or
            // partial list, never an exception.
            cursor = db.query("chat_table",
                    ChatTable.COLUMNS,
                    "category_name like ? AND deleted_by_patiente = 0",
                    selectionArgs,
                    null,
                    null,
                    "send_date DESC",
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Chat chat = parse(cursor);
                    toReturn.add(chat);
                }
            }
        } catch (Exception e) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return toReturn;
    }

    /**
     * A null list returns false. An empty list is accepted and leaves chat_table empty after
     * commit.
     */
    public boolean synchronize(List<Chat> chatList) {
        if (chatList == null) {
            return false;
        }

        try {
            db.beginTransaction();
            // Deleting inside the transaction means an insert failure restores the old chats when
            // endTransaction rolls back.
            truncate();
            for (Chat chat : chatList) {
                insertOrUpdate(chat);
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
            db.endTransaction();
        }

        return true;
    }

    /**
     * Booleans are bound as 1 or 0 to match parse. send_date is written through
     * getSendDateAsString, the string form that parse reads back with setSendDate.
     */
    private ContentValues getContentValues(Chat chat) {
        ContentValues toReturn = new ContentValues();

        toReturn.put("id", chat.getId());
        toReturn.put("archived", chat.isArchived());
        toReturn.put("category_id", chat.getCategoryId());
        toReturn.put("category_name", chat.getCategoryName());
        toReturn.put("deleted_by_patiente", chat.isDeletedByPatiente());
        toReturn.put("has_new_message", chat.hasNewMessages());
        toReturn.put("send_date", chat.getSendDateAsString());
        toReturn.put("doctor_name", chat.getDoctorName());
        toReturn.put("doctor_type", chat.getDoctorType());
        toReturn.put("last_message", chat.getLastMessage());

        return toReturn;
    }

    /**
     * CONFLICT_REPLACE turns a clash on a uniqueness constraint into a replacement of the existing
     * row.
     */
    private boolean insertOrUpdate(Chat chat) {
        ContentValues values = getContentValues(chat);
        return (1 == db.insertWithOnConflict("chat_table", null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * Empties chat_table and removes its sqlite_sequence entry, resetting an AUTOINCREMENT counter
     * if one exists.
     */
    public void truncate() {
        db.delete("chat_table", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"chat_table"});
    }
////////////////////////////////////////////////////////////////////////////
}
