/*
 * Declares the medicamentv3 table, in which a medicament id is paired with a taking date, together
 * with dose, origin country, review dates and media URLs.
 */
package ro.calmevan.wistim.database;

/**
 * table 'medicamentv3'
 */
public class MedicamentV3Table {

    public static final String TABLE_NAME = "medicamentv3";

    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_TAKING_DATE = "taking_date";
    public static final String KEY_DOSE = "dosing";
    public static final String KEY_PROVENIENCE_COUNTRY = "provenience_country";
    public static final String KEY_VALIDATION_DATE = "validation_date";
    public static final String KEY_SEEN_DATE = "seen_date";
    /**
     * Stored in a BLOB column, so callers write and read raw bytes for this value rather than
     * text.
     */
    public static final String KEY_ALTERNATIVES = "alternatives";
    public static final String KEY_VIDEO_URL = "video_url";
    public static final String KEY_PHOTO_URL = "photo_url";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_NAME, KEY_TAKING_DATE, KEY_DOSE,
        KEY_PROVENIENCE_COUNTRY, KEY_ALTERNATIVES, KEY_VALIDATION_DATE,
        KEY_SEEN_DATE, KEY_VIDEO_URL, KEY_PHOTO_URL
    };

    /**
     * The id is not a primary key: the same id may appear on many rows as long as each has a
     * different taking date. SQLite treats null taking dates as distinct, so those rows never
     * collide.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_ID + " INTEGER, " +
            KEY_NAME + " INTEGER NOT NULL, " +
            KEY_TAKING_DATE + " TEXT, " + 
            KEY_DOSE + " TEXT, " + 
            KEY_PROVENIENCE_COUNTRY + " TEXT, " + 
            KEY_ALTERNATIVES + " BLOB, " + 
            KEY_VALIDATION_DATE + " TEXT, " +
            KEY_SEEN_DATE + " TEXT, " +
            KEY_PHOTO_URL + " TEXT, " +
            KEY_VIDEO_URL + " TEXT, " +
            "UNIQUE(" + KEY_ID + ", " +
                KEY_TAKING_DATE + ")" +
            ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
