/*
 * Declares the messages table, its projection and the create and drop statements. Each row is a
 * doctor's message to an account, with added, seen and deleted timestamps and an optional action.
 */
package ro.calmevan.wistim.database;

/**
 * table 'messages'
 */
public class MessageTable {

    public static final String TABLE_NAME = "messages";

    public static final String KEY_ID = "id";
    public static final String KEY_ACCOUNT_ID = "account_id";
    /**
     * The added time is stored both as an integer and, in the next column, as text; both are
     * required, so writers must fill the pair together.
     */
    public static final String KEY_ADDED_ON = "added_on";
    public static final String KEY_STR_ADDED_ON = "str_added_on";
    public static final String KEY_SEEN_ON = "seen_on";
    public static final String KEY_DELETED_ON = "deleted_on";
    public static final String KEY_DOCTOR_ID = "doctor_id";
    public static final String KEY_DOCTOR_NAME = "doctor_name";
    public static final String KEY_BODY = "body";
    public static final String KEY_ACTION = "action";
    public static final String KEY_ACTION_ARGS = "action_args";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_ACCOUNT_ID, KEY_ADDED_ON, KEY_STR_ADDED_ON,
        KEY_SEEN_ON, KEY_DELETED_ON, KEY_DOCTOR_ID, KEY_DOCTOR_NAME,
        KEY_BODY, KEY_ACTION, KEY_ACTION_ARGS
    };

    /**
     * The id is an integer primary key without AUTOINCREMENT, so the caller can supply it. The
     * seen and deleted times stay null until they are set, and the action and its arguments are
     * optional.
     */
    public static final String CREATE =
        "CREATE TABLE " + TABLE_NAME + "( " + 
            KEY_ID + " integer primary key, " + 
            KEY_ACCOUNT_ID + " integer not null, " + 
            KEY_ADDED_ON + " integer not null, " + 
            KEY_STR_ADDED_ON + " text not null, " + 
            KEY_SEEN_ON + " integer null, " +
            KEY_DELETED_ON + " integer null, " +
            KEY_DOCTOR_ID + " integer not null, " +
            KEY_DOCTOR_NAME + " text not null, " +
            KEY_BODY + " text not null, " + 
            KEY_ACTION + " text null, " + 
            KEY_ACTION_ARGS + " text null " + 
            "); ";


    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME; 
            
}
