/*
 * Defines the column names and the create and drop statements for the info files table. Readers
 * can pass COLUMNS as a query projection, and writers can use the KEY constants as content keys.
 */
package ro.calmevan.wistim.database;

/**
 * table 'info_files'
 */
public class InfoFilesTable {

    public static final String TABLE_NAME = "info_files";

    public static final String KEY_ID = "id";
    /**
     * Holds the category id as a plain integer; the schema declares no foreign key, so nothing
     * checks that the category row exists.
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_DISPLAY_ORDER = "display_order";
    public static final String KEY_VISIBLE = "visible";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_VIDEO_ID = "video_id";
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_KEYWORDS = "keywords";
    public static final String KEY_THUMBNAIL_IMAGE_PATH = "thumbnail_img_path";
    public static final String KEY_HEADER_IMAGE_PATH = "header_img_path";
    public static final String KEY_URL = "url";
    /**
     * Lists the columns in the same order as the CREATE statement, so a cursor built with this
     * projection returns the display order at the last index.
     */
    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_CATEGORY_ID, KEY_VISIBLE, KEY_TITLE,
        KEY_CONTENT, KEY_VIDEO_ID, KEY_FILE_PATH, KEY_KEYWORDS,
        KEY_THUMBNAIL_IMAGE_PATH, KEY_HEADER_IMAGE_PATH, KEY_URL,
        KEY_DISPLAY_ORDER
    };


    /**
     * Id, category, visibility and title are required. An insert that leaves out the display order
     * gets 9999, so such rows sort after any row given a smaller order.
     */
    public static final String CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_ID + " integer primary key , " +
            KEY_CATEGORY_ID + " integer not null , " + 
            KEY_VISIBLE + " integer not null , " + 
            KEY_TITLE + " text not null , " + 
            KEY_CONTENT + " text null , "+ 
            KEY_VIDEO_ID + " text null , "+
            KEY_FILE_PATH + " text null , "+
            KEY_KEYWORDS + " text null , "+
            KEY_THUMBNAIL_IMAGE_PATH + " text null , "+ 
            KEY_HEADER_IMAGE_PATH + " text null , "+ 
            KEY_URL + " text null , "+ 
            KEY_DISPLAY_ORDER + " integer not null default 9999" +
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
