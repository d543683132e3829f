package ro.calmevan.wistim.database;

/**
 * table 'medicament'
 */

public class LastUpdatesTable {

    /**
     * This is the same table name that MedicamentTable uses.
     */
    public static final String TABLE_NAME = "medicament";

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
