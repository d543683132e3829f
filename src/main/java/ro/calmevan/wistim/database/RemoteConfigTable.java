/*
 * Declares a name-to-value table of remote configuration entries.
 */
package ro.calmevan.wistim.database;

/**
 * table 'remoteConfig'
 */

public class RemoteConfigTable {


    public static final String TABLE_NAME = "remoteConfig";

    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";

    public static final String[] COLUMNS = new String[] {
        KEY_NAME, KEY_VALUE
    };

    /**
     * The name is the primary key, so each name holds at most one value, and a plain insert of an
     * existing name conflicts; the value may be null.
     */
    public static final String CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_NAME + " TEXT primary key, "+ 
            KEY_VALUE + " TEXT NULL "+ 
            ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
