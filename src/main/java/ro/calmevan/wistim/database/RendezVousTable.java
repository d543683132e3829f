/*
 * Declares the table behind the "medical_test" name. It holds entries with a date, an optional
 * hour and minute, an integer status and type, and optional advice text with the text date it was
 * read.
 */
package ro.calmevan.wistim.database;

/**
 * table 'medical_test'
 */
public class RendezVousTable {

    public static final String TABLE_NAME = "medical_test";

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DATE_TIME = "date_time";
    public static final String KEY_STR_DATE = "string_date";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_STATUS = "status";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ADVICES = "advices";
    public static final String KEY_ADVICES_READ_STR_DATE = "advices_read_str_date";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_DATE_TIME, KEY_STR_DATE, KEY_HOUR,
        KEY_MINUTE, KEY_STATUS, KEY_TYPE, KEY_NAME, KEY_ADVICES,
        KEY_ADVICES_READ_STR_DATE
    };

    /**
     * The id column has no key or NOT NULL constraint, so duplicate or null ids are accepted. The
     * integer date, its text form, status and type are required, while hour and minute may be
     * null.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_ID + " INTEGER, " +
            KEY_DATE_TIME + " INTEGER NOT NULL, " + 
            KEY_STR_DATE + " TEXT NOT NULL, " + 
            KEY_HOUR + " INTEGER NULL, " + 
            KEY_MINUTE + " INTEGER NULL, " + 
            KEY_STATUS + " INTEGER NOT NULL, " + 
            KEY_TYPE + " INTEGER NOT NULL, " + 
            KEY_ADVICES + " TEXT NULL, " + 
            KEY_ADVICES_READ_STR_DATE + " TEXT NULL, "+
            KEY_NAME + " TEXT NULL " + 
            ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 

            
}
