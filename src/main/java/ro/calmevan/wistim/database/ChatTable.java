/*
 * Defines the table of chat threads, one row per chat holding its category id and name, doctor
 * name and type, the last message, a send date, and integer flags for archived, deleted by the
 * patient and new messages. CREATE, DROP and COLUMNS are built from the same constants, and
 * DatabaseOpenHelper runs CREATE and DROP with the rest of the schema.
 */
package ro.calmevan.wistim.database;

public class ChatTable {

    /**
     * The statement lists the same ten columns as COLUMNS, in the same order; id as integer
     * primary key becomes the SQLite row id.
     */
    public static final String CREATE = "CREATE TABLE " + ChatTable.TABLE_NAME +
                " (" + ChatTable.KEY_ID + " integer primary key, "  + ChatTable.KEY_CATEGORY_ID + " integer, " +
            ChatTable.KEY_ARCHIVED + " integer, " + ChatTable.KEY_CATEGORY_NAME + " text, " +
            ChatTable.KEY_DELETED_BY_PATIENTE + " integer, " + ChatTable.KEY_SEND_DATE + " text, " +
            ChatTable.KEY_HAS_NEW_MESSAGE + " integer, " + ChatTable.KEY_DOCTOR_NAME + " text, " +
            ChatTable.KEY_DOCTOR_TYPE + " text, " + ChatTable.KEY_LAST_MESSAGE + " text " + ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + ChatTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "id";
    /**
     * The category name is kept in each row next to its id, so a chat can show its category
     * without a lookup elsewhere.
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_ARCHIVED = "archived";
    public static final String KEY_CATEGORY_NAME = "category_name";
    public static final String KEY_DELETED_BY_PATIENTE = "deleted_by_patiente";
    public static final String KEY_SEND_DATE = "send_date";
    public static final String KEY_HAS_NEW_MESSAGE = "has_new_message";
    public static final String KEY_DOCTOR_NAME = "doctor_name";
    public static final String KEY_DOCTOR_TYPE = "doctor_type";
    public static final String KEY_LAST_MESSAGE = "last_message";


    /* table name */
    public static final String TABLE_NAME = "chat_table";

    /* columns list */
    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_CATEGORY_ID,
            KEY_ARCHIVED,
            KEY_CATEGORY_NAME,
            KEY_DELETED_BY_PATIENTE,
            KEY_SEND_DATE,
            KEY_HAS_NEW_MESSAGE,
            KEY_DOCTOR_NAME,
            KEY_DOCTOR_TYPE,
            KEY_LAST_MESSAGE
    };
}
