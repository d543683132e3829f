package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.Message;
import ro.calmevan.wistim.data_model.MessageAction;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.MessageTable;

/**
 * Data access for the messages table (notices from the medical team). The server sends only the
 * messages newer than the last stored one, so the table is merged, never replaced, and the local
 * seen and deleted times survive a sync. Dates are stored as epoch millis.
 */
public class MessageDS {
    private static MessageDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Lazy singleton that is not thread-safe, like the other data sets.
     */
    public static MessageDS getInstance() {
        if (instance == null) {
            instance = new MessageDS();
        }
        return instance;
    }

    private MessageDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    private Message parse(Cursor cursor) {
        Message message = new Message();

        message.setId(cursor.getLong(cursor.getColumnIndex("id")));
        message.setAccountId(cursor.getLong(cursor.getColumnIndex("account_id")));
        // added_on holds epoch millis for sorting. str_added_on keeps the server's own date
        // string, which the next sync sends back.
        message.setAddedOn(new Date(cursor.getLong(cursor.getColumnIndex("added_on"))));
        message.setStrAddedOn(cursor.getString(cursor.getColumnIndex("str_added_on")));
        // NULL means the message was not seen or not deleted, so it must not be read as 0.
        int i = cursor.getColumnIndex("seen_on");
        if (!cursor.isNull(i)) {
            message.setSeenOn(new Date(cursor.getLong(i)));
        }
        i = cursor.getColumnIndex("deleted_on");
        if (!cursor.isNull(i)) {
            message.setDeletedOn(new Date(cursor.getLong(i)));
        }
        message.setDoctorId(cursor.getLong(cursor.getColumnIndex("doctor_id")));
        message.setDoctorName(cursor.getString(cursor.getColumnIndex("doctor_name")));
        message.setBody(cursor.getString(cursor.getColumnIndex("body")));
        message.setAction(MessageAction.fromString(cursor.getString(cursor.getColumnIndex("action"))));
        message.setActionArgs(cursor.getString(cursor.getColumnIndex("action_args")));

        return message;
    }

    /**
     * Returns null when the id is not found.
     */
    public Message findById(long id) {
        Message message = null;
        Cursor cursor = null;

        try {
            cursor = db.query("messages",
                    MessageTable.COLUMNS,
                    "id = ?",
                    new String[] { String.valueOf(id) },
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                message = parse(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Sorted by doctor name, then newest first, so the list shows one group per doctor. Soft
     * deleted messages are left out unless includeDeleted is true.
     */
    public List<Message> findAll(boolean includeDeleted) {
        // Never null: no rows gives an empty list.
        List<Message> messages = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("messages",
                    MessageTable.COLUMNS,
                    includeDeleted ? null : "deleted_on IS NULL",
                    null,
                    null,
                    null,
                    "doctor_name, added_on DESC");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    messages.add(parse(cursor));
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * The server date string of the newest stored message, deleted ones included, so that the
     * next sync asks only for what came after it. Null when no message is stored.
     */
    public String getStringLastMessageDate() {
        String lastMessageDate = null;
        Cursor cursor = null;

        try {
            cursor = db.query("messages",
                    new String[] { "str_added_on" },
                    null,
                    null,
                    null,
                    null,
                    "added_on DESC",
                    "1");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                lastMessageDate = cursor.getString(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastMessageDate;
    }

    /**
     * Counts the messages that are neither seen nor deleted.
     */
    public int getUnreadMessagesCount() {
        Cursor cursor = null;

        try {
            // COUNT(*) always returns exactly one row, so the 0 below is reached only when the
            // cursor is null.
            cursor = db.rawQuery("SELECT COUNT(*) FROM messages WHERE seen_on IS NULL AND deleted_on IS NULL", null);

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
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
     * Stamps every unseen message as seen now; messages already seen keep their first seen time.
     */
    public void markAsRead() {
        ContentValues values = new ContentValues();
        // Every row updated by this one statement gets the same timestamp.
        values.put("seen_on", new Date().getTime());

        db.update("messages", values, "seen_on IS NULL", null);
    }

    /**
     * Marks the messages as deleted now but keeps their rows, so the server does not send them
     * again. Each id is bound as an argument: three ids give "id in ( ?, ?, ? )".
     */
    public void softDelete(Long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }

        // The first placeholder sits in the opening text, so the loop starts at index 1. The
        // placeholders and whereArgs stay equal in number. A null id becomes the string "null",
        // which matches no row.
        StringBuilder whereClause = new StringBuilder("id in ( ?");
        String[] whereArgs = new String[ids.length];
        whereArgs[0] = String.valueOf(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            whereClause.append(", ?");
            whereArgs[i] = String.valueOf(ids[i]);
        }
        whereClause.append(" )");

        ContentValues values = new ContentValues();
        values.put("deleted_on", new Date().getTime());

        db.update("messages", values, whereClause.toString(), whereArgs);
    }

    /**
     * Adds the new messages. A message already stored is left as it is, with its seen and deleted
     * times. A null list returns false; an empty one changes nothing and returns true.
     */
    public boolean synchronize(List<Message> messageList) {
        if (messageList == null) {
            return false;
        }

        try {
            // All the messages go in or none do. An exception skips setTransactionSuccessful, so
            // endTransaction in finally rolls the batch back.
            db.beginTransaction();
            for (Message message : messageList) {
                insertIfNew(message);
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
            // The entry is always written to the local log. It goes to the remote log only when
            // that is enabled.
            LogDS.getInstance().write(logEntry);
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * The text columns are NOT NULL, so a missing doctor name or body is stored as an empty
     * string, and an unparsable date as 0.
     */
    private ContentValues getContentValues(Message message) {
        ContentValues values = new ContentValues();

        Date addedOn = message.getAddedOn();

        values.put("id", message.getId());
        values.put("account_id", message.getAccountId());
        values.put("added_on", addedOn != null ? addedOn.getTime() : 0);
        values.put("str_added_on", message.getStrAddedOn() != null ? message.getStrAddedOn() : "");
        // A null time leaves the column out, so it stays NULL. parse and getUnreadMessagesCount
        // read NULL as not seen or not deleted.
        if (message.getSeenOn() != null) {
            values.put("seen_on", message.getSeenOn().getTime());
        }
        if (message.getDeletedOn() != null) {
            values.put("deleted_on", message.getDeletedOn().getTime());
        }
        values.put("doctor_id", message.getDoctorId());
        values.put("doctor_name", message.getDoctorName() != null ? message.getDoctorName() : "");
        values.put("body", message.getBody() != null ? message.getBody() : "");
        values.put("action", MessageAction.toString(message.getAction()));
        values.put("action_args", message.getActionArgs());

        return values;
    }

    /**
     * CONFLICT_IGNORE keeps the stored row when the id already exists.
     */
    private boolean insertIfNew(Message message) {
        ContentValues values = getContentValues(message);

        // -1 is returned both for an ignored duplicate and for an error. synchronize does not use
        // the result.
        return -1 != db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes soft-deleted rows as well. The next getStringLastMessageDate then returns null, so
     * the next sync asks for every message.
     */
    public void truncate() {
        // This delete all records in the table
        db.delete("messages", null, null);
        // This resets the IDs at 0
        db.delete("sqlite_sequence", "name=?", new String[] {"messages"});
    }
}
