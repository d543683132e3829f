/*
 * Defines a postal-code table of three required text columns and no primary key, which
 * DatabaseOpenHelper fills from a bundled CSV file each time it builds the schema.
 */
package ro.calmevan.wistim.database;

public class CityTable {

    public static final String CREATE = "CREATE TABLE " + CityTable.TABLE_NAME + " ("
            + CityTable.KEY_POSTAL_CODE + " TEXT NOT NULL, "
            + CityTable.KEY_COUNTRY_CODE + " TEXT NOT NULL, "
            + CityTable.KEY_NAME + " TEXT NOT NULL );";

    public static final String DROP = "DROP TABLE IF EXISTS " + CityTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_POSTAL_CODE = "postal_code";
    /**
     * The column this constant names is "country".
     */
    public static final String KEY_COUNTRY_CODE = "country";
    public static final String KEY_NAME = "name";

    /* table name */
    public static final String TABLE_NAME = "city";

    /* columns list */
    public static final String[] COLUMNS = {
        KEY_POSTAL_CODE,
        KEY_COUNTRY_CODE,
        KEY_NAME    
    };
}
