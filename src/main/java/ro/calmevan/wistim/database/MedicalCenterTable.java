/*
 * Declares the medical centre table, its column list and the create and drop statements.
 */
package ro.calmevan.wistim.database;

/**
 * table 'medical_centers'
 */
public class MedicalCenterTable {

    public static final String TABLE_NAME = "medical_centers";

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_NAME_NORMALIZED = "name_normalized";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_NAME, KEY_NAME_NORMALIZED
    };

    /**
     * Both the name and its normalized form are required, and the table does not derive one from
     * the other, so the inserting code must supply both.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_ID + " INTEGER PRIMARY KEY, " +
            KEY_NAME + " TEXT NOT NULL,  " + 
            KEY_NAME_NORMALIZED + " TEXT NOT NULL " +
            ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
