/*
 * Declares the medicament table, its projection array and the create and drop statements. Each row
 * points at a medicament category, and the posology table points back at it.
 */
package ro.calmevan.wistim.database;

/**
 * table 'medicament'
 */
public class MedicamentTable {

    public static final String TABLE_NAME = "medicament";

    /**
     * The id column is "_id", unlike the "id" used by the category table it references.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_ADMINISTRATION = "administration";
    public static final String KEY_DOSING = "dosing";
    public static final String KEY_UNIT = "unit";
    public static final String KEY_UNIT_BO = "unit_bo";
    public static final String KEY_CATEGORY = "category_id"; 
    public static final String KEY_NAME = "name";
    public static final String KEY_PHOTO = "photo";

    public static final String KEY_MODE = "mode";
    public static final String KEY_VIDEO_URL = "video_url";
    public static final String KEY_VIDEO_ID = "video_id";

    /**
     * The projection order differs from the CREATE order, so index-based cursor reads must follow
     * this array, not the table definition.
     */
    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_NAME, KEY_ADMINISTRATION, KEY_DOSING,
        KEY_UNIT, KEY_UNIT_BO, KEY_CATEGORY, KEY_PHOTO, KEY_MODE,
        KEY_VIDEO_URL, KEY_VIDEO_ID
    };

    /**
     * Every descriptive field up to the photo is required; mode and both video fields may be null.
     * SQLite checks the foreign key only when foreign key enforcement is turned on for the
     * connection.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        KEY_CATEGORY + " INTEGER NOT NULL, " +
        KEY_NAME + " TEXT NOT NULL, " +
        KEY_ADMINISTRATION + " TEXT NOT NULL, " +
        KEY_DOSING + " TEXT NOT NULL, " +
        KEY_UNIT + " TEXT NOT NULL, " +
        KEY_UNIT_BO + " TEXT NOT NULL, " +
        KEY_PHOTO + " TEXT NOT NULL, " +
        KEY_VIDEO_URL + " TEXT NULL, "+
        KEY_VIDEO_ID + " TEXT null,"+
        KEY_MODE + " TEXT NULL, " +
        " FOREIGN KEY (" + KEY_CATEGORY + ") REFERENCES " + MedicamentCategoryTable.TABLE_NAME + "(" + MedicamentCategoryTable.KEY_ID + ") " +
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
