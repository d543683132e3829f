package ro.calmevan.wistim.database;

/**
 * Stores login sessions; email is UNIQUE, so inserting a second row for the same account fails
 * rather than adding another session.
 */
public class ConnectionTable {
    public static final String CREATE = "CREATE TABLE " + ConnectionTable.TABLE_NAME + " ("
            + ConnectionTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ConnectionTable.KEY_EMAIL + " TEXT NOT NULL UNIQUE, "
            + ConnectionTable.KEY_SECRET + " TEXT NOT NULL, "
            + ConnectionTable.KEY_SID + " TEXT NOT NULL, "
            + ConnectionTable.KEY_CONNECTION_TIME + " INTEGER NOT NULL, "
            + ConnectionTable.KEY_KEEP_LOGIN + " INTEGER NOT NULL DEFAULT 0);";

    public static final String DROP = "DROP TABLE IF EXISTS " + ConnectionTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "_id";
    public static final String KEY_EMAIL = "email";                 //the account name (ie. user email)
    public static final String KEY_SECRET = "secret";               //the authentication key for this connection
    public static final String KEY_SID = "sid";                     //an ID identifying the authentication key
    public static final String KEY_CONNECTION_TIME = "connection_time";//the connection time
    public static final String KEY_KEEP_LOGIN = "keepLogin";        //a flag to indicate if the user wants to remain logged in or not

    /* table name */
    public static final String TABLE_NAME = "connection";

    /* columns list */
    public static final String[] COLUMNS = {
        KEY_ID,
        KEY_EMAIL,
        KEY_SECRET,
        KEY_SID,
        KEY_CONNECTION_TIME,
        KEY_KEEP_LOGIN
    };
}
