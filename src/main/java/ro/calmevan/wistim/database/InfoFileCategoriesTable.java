/*
 * Names the columns of the info file categories table and builds the SQL strings that create and
 * drop it, so other code can refer to the schema through these constants instead of literal
 * strings.
 */
package ro.calmevan.wistim.database;

/**
 * table 'info_file_categories'
 */
public class InfoFileCategoriesTable {

    public static final String TABLE_NAME = "info_file_categories";

    public static final String KEY_ID = "id";
    public static final String KEY_DISPLAY_ORDER = "display_order";
    public static final String KEY_NAME = "name";
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_LOCAL_IMAGE_URL = "local_image_url";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_DISPLAY_ORDER, KEY_NAME, KEY_IMAGE_PATH, KEY_LOCAL_IMAGE_URL
    };


    /**
     * Only the local image URL may be left null; every other column must be supplied on insert,
     * except the integer primary key, which SQLite fills in when it is omitted.
     */
    public static final String CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_ID + " integer primary key , " +
            KEY_DISPLAY_ORDER + " integer not null , " + 
            KEY_NAME + " text not null, "+ 
            KEY_IMAGE_PATH + " text not null, "+
            KEY_LOCAL_IMAGE_URL + " text null"+
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
