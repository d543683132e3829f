/*
 * Stores chat messages in chat_messages_table and reads them back as ChatMessage objects. The
 * sender and doctor type are converted to and from raw enum values. Unlike the other tables,
 * synchronize merges: it upserts each given message in one transaction and never clears the table,
 * so stored messages missing from the list remain. Reads return either every message or the
 * non-deleted messages of one chat, both in ascending id order. getLastMessageId picks the newest
 * qualifying seen message of a chat, and deletedMessage removes one row by id.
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
import ro.calmevan.wistim.data_model.ChatMessage;
import ro.calmevan.wistim.database.ChatMessageTable;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.DoctorType;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.MessageType;

public class ChatMessagesDS {
    private static ChatMessagesDS instance = null;

    /**
     * First call creates the instance; all later calls share it and its database handle.
     */
    public static ChatMessagesDS getInstance() {
        if (instance == null) {
            instance = new ChatMessagesDS();
        }
        return instance;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    private ChatMessagesDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private ChatMessage parse(Cursor cursor) {
        // The integer sender column maps to MessageType and the doctor_type string maps to
        // DoctorType, both through fromRawValue. deleted is true only for 1.
        ChatMessage chatMessage = new ChatMessage();

        chatMessage.setId(cursor.getInt(cursor.getColumnIndex("id")));
        chatMessage.setChatId(cursor.getInt(cursor.getColumnIndex("chat_id")));
        chatMessage.setMessageText(cursor.getString(cursor.getColumnIndex("message_text")));

        int senderInteger = cursor.getInt(cursor.getColumnIndex("sender"));
        MessageType sender = MessageType.fromRawValue(senderInteger);
        chatMessage.setSender(sender);

        chatMessage.setSendDate(cursor.getString(cursor.getColumnIndex("send_date")));
        chatMessage.setReceivedDate(cursor.getString(cursor.getColumnIndex("received_date")));
        chatMessage.setSeenDate(cursor.getString(cursor.getColumnIndex("seen_date")));
        chatMessage.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        chatMessage.setDoctorName(cursor.getString(cursor.getColumnIndex("doctor_name")));
        chatMessage.setDoctorType(DoctorType.fromRawValue(cursor.getString(cursor.getColumnIndex("doctor_type"))));

        return chatMessage;
    }

    /**
     * chat must be non-null, because its id is read first and bound as the query parameter. The
     * result is the highest id among the rows that pass the filter.
     */
    public int getLastMessageId(Chat chat) {
        Cursor cursor = null;
        try {
            String args[] = {String.valueOf(chat.getId())};

            // Newest seen message: sender 1 only once older than 120 seconds, sender 2 always
            cursor = db.rawQuery("SELECT MAX(id) FROM chat_messages_table" +
                    " WHERE chat_id = ? AND seen_date IS NOT NULL " +
                    "AND (" +
                    "(sender = 1 AND (strftime(\"%s\", \"now\") - send_date) > 120)"
                    + " = 1" +
                    " OR sender = 2)", args);

            // An aggregate such as MAX yields exactly one row, so this branch runs whenever the
            // query returns a cursor.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                return  cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Removes the message with this id through rawQuery, with the id bound as a parameter. The
     * cursor is closed in finally.
     */
    public void deletedMessage(int id) {
        Cursor cursor = null;
        try {
            String args[] = {String.valueOf(id)};

            cursor = db.rawQuery("DELETE FROM chat_messages_table WHERE id = ?", args);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }


    /**
     * Covers every chat and includes messages marked deleted, ordered by ascending id.
     */
    public List<ChatMessage> findAll() {
        Cursor cursor = null;
        List<ChatMessage> chatMessages = new ArrayList<>();
        try {
            cursor = db.query("chat_messages_table",
                    ChatMessageTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    "id ASC");

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    ChatMessage chatMessage = parse(cursor);
                    chatMessages.add(chatMessage);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chatMessages;
    }

    public List<ChatMessage> findAll(int chatId) {
        Cursor cursor = null;
        List<ChatMessage> chatMessages = new ArrayList<>();
        try {
            String args[] = {String.valueOf(chatId)};
            // For chatId 7 the arguments become {"7", "0"}, selecting only that chat's messages
            // with deleted = 0.
            String args1[] = {String.valueOf(args[0]), "0"};

            cursor = db.query("chat_messages_table",
                    ChatMessageTable.COLUMNS,
                    "chat_id = ? AND deleted = ?",
                    args1,
                    null,
                    null,
                    "id ASC");

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    ChatMessage chatMessage = parse(cursor);
                    chatMessages.add(chatMessage);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chatMessages;
    }

    public boolean synchronize(List<ChatMessage> chatMessageList) {
        // An empty list also returns false here, and nothing is written.
        if (chatMessageList == null || chatMessageList.isEmpty()) {
            return false;
        }

        try {
            db.beginTransaction();
            // Each message is upserted, so ones already stored are replaced and others are added.
            // Nothing outside the list is deleted.
            for (ChatMessage chatMessage : chatMessageList) {
                insertOrUpdate(chatMessage);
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

    private ContentValues getContentValues(ChatMessage chatMessage) {
        ContentValues toReturn = new ContentValues();

        // deleted is written explicitly as 1 or 0 to match the == 1 check in parse.
        toReturn.put("id", chatMessage.getId());
        toReturn.put("message_text", chatMessage.getMessageText());
        toReturn.put("chat_id", chatMessage.getChatId());
        toReturn.put("sender", chatMessage.getSender().getRawValue());
        toReturn.put("deleted", chatMessage.isDeleted() ? 1 : 0);
        toReturn.put("received_date", chatMessage.getReceivedAsString());
        toReturn.put("send_date", chatMessage.getSendAsString());
        toReturn.put("seen_date", chatMessage.getSeenAsString());
        toReturn.put("doctor_name", chatMessage.getDoctorName());

        // doctor_type is set only when the sender's raw value is 1. For any other sender the
        // column is omitted, so a REPLACE insert leaves it at the column default.
        if (chatMessage.getSender().getRawValue() == 1) {
            toReturn.put("doctor_type", chatMessage.getDoctorType().getRawValue());
        }

        return toReturn;
    }

    /**
     * A conflict on a uniqueness constraint replaces the old row instead of aborting the
     * transaction.
     */
    private boolean insertOrUpdate(ChatMessage chatMessage) {
        ContentValues values = getContentValues(chatMessage);
        return (1 == db.insertWithOnConflict("chat_messages_table", null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * Clears messages for every chat at once and resets this table's sqlite_sequence entry.
     */
    public void truncate() {
        db.delete("chat_messages_table", null, null );
        db.delete("sqlite_sequence", "name=?", new String[]{"chat_messages_table"});
    }

}
