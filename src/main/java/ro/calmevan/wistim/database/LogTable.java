/*
 * Declares the log table, a plain list of timestamped entries with an optional type and data text.
 */
package ro.calmevan.wistim.database;

/**
 * table 'logs'
 */
public class LogTable {

    public static final String TABLE_NAME = "logs";

    public static final String KEY_DATE = "log_date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";

    public static final String[] COLUMNS = new String[] {
        KEY_DATE, KEY_TYPE, KEY_DATA
    };

    /**
     * The table declares no key, so identical entries can be inserted again and again; only the
     * log date is required.
     */
    public static final String CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" + 
        KEY_DATE + " integer NOT NULL, " +
        KEY_TYPE + " TEXT NULL, " + 
        KEY_DATA + " TEXT NULL " +  
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
            
}
