/*
 * Declares the medicament category table, which the category column in MedicamentTable references.
 */
package ro.calmevan.wistim.database;

/**
 * table 'medicament_category'
 */
public class MedicamentCategoryTable {

    public static final String TABLE_NAME = "medicament_category";

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";


    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_NAME
    };

    /**
     * SQLite generates the ids with AUTOINCREMENT, so they are not reused after deletes; each row
     * must have a name.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        KEY_NAME + " TEXT NOT NULL " +
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
