/*
 * Declares the periods table, whose rows tie a date to a profile and carry validated and deleted
 * flags beside an optional server id.
 */
package ro.calmevan.wistim.database;

/**
 * table 'periods'
 */
public class PeriodTable {

    public static final String TABLE_NAME = "periods";

    public static final String KEY_ID = "_id";
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_PROFILE_ID = "profile_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_STR_DATE = "string_date";
    public static final String KEY_VALIDATED = "validated";
    public static final String KEY_DELETED = "deleted";

    /**
     * Lists validated before deleted, the reverse of the CREATE order, so index-based cursor reads
     * must follow this array.
     */
    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_SERVER_ID, KEY_PROFILE_ID, KEY_DATE, KEY_STR_DATE,
        KEY_VALIDATED, KEY_DELETED
    };

    /**
     * Both flags become 0 when an insert leaves them out. The text date may be left null, but the
     * integer date may not.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + "(" + 
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_SERVER_ID + " INTEGER NULL, " +
            KEY_PROFILE_ID + " INTEGER NOT NULL, " +
            KEY_DATE + " INTEGER NOT NULL, " +
            KEY_STR_DATE + " TEXT NULL, " +
            KEY_DELETED + " INTEGER NOT NULL DEFAULT 0, " +
            KEY_VALIDATED + " INTEGER NOT NULL DEFAULT 0 " +
            ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 

            
}
