/*
 * Describes the table of single chat messages, each tied to a chat by chat_id, with sender,
 * deleted flag, doctor name and type, and send, receive and seen times kept as text.
 * DatabaseOpenHelper runs CREATE when it builds the schema and DROP before rebuilding it, and
 * COLUMNS lists the same ten names in the same order.
 */
package ro.calmevan.wistim.database;

public class ChatMessageTable {

    /**
     * SQLite has no separate date or boolean type, so the three dates go in as text and the
     * deleted flag as an integer.
     */
    public static final String CREATE = "CREATE TABLE " + ChatMessageTable.TABLE_NAME +
            " (" + ChatMessageTable.KEY_ID + " integer primary key, " + ChatMessageTable.KEY_CHAT_ID + " integer, " +
            ChatMessageTable.KEY_MESSAGE_TEXT + " text," + ChatMessageTable.KEY_SENDER + " integer, " + ChatMessageTable.KEY_SEND_DATE + " text, " +
            ChatMessageTable.KEY_RECEIVED_DATE + " text, " + ChatMessageTable.KEY_SEEN_DATE + " text, " + ChatMessageTable.KEY_DELETED + " integer, " +
            ChatMessageTable.KEY_DOCTOR_NAME + " text, " + ChatMessageTable.KEY_DOCTOR_TYPE + " text" + ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + ChatMessageTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "id";
    /**
     * chat_id has no REFERENCES clause, so nothing checks it against chat_table, even with foreign
     * keys turned on in DatabaseOpenHelper.onOpen.
     */
    public static final String KEY_CHAT_ID = "chat_id";
    public static final String KEY_MESSAGE_TEXT = "message_text";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_SEND_DATE = "send_date";
    public static final String KEY_RECEIVED_DATE = "received_date";
    public static final String KEY_SEEN_DATE = "seen_date";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_DOCTOR_NAME = "doctor_name";
    public static final String KEY_DOCTOR_TYPE = "doctor_type";


    /* table name */
    public static final String TABLE_NAME = "chat_messages_table";

    /* columns list */
    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_CHAT_ID,
            KEY_MESSAGE_TEXT,
            KEY_SENDER,
            KEY_SEND_DATE,
            KEY_RECEIVED_DATE,
            KEY_SEEN_DATE,
            KEY_DELETED,
            KEY_DOCTOR_NAME,
            KEY_DOCTOR_TYPE,
    };
}
