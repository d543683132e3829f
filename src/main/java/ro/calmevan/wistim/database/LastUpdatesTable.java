package ro.calmevan.wistim.database;

/**
 * table 'last_updates'
 */

public class LastUpdatesTable {

    /**
     * This table name is separate from the one that MedicamentTable uses.
     */
    public static final String TABLE_NAME = "last_updates";

    public static final String KEY_NAME = "name";
    public static final String KEY_LAST_UPDATE = "last_update";

    /**
     * The name is the primary key, so each name holds a single last update value.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
        KEY_NAME + " TEXR PRIMARY KEY, " +
        KEY_LAST_UPDATE + " INTEGER NOT NULL"+
        ");"; 
    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
