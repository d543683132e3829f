/*
 * Declares the medical record files table. Each row has a local id, an optional server id and a
 * set of integer timestamps for adding, updating, syncing, downloading and deletion on either
 * side.
 */
package ro.calmevan.wistim.database;

/**
 * table 'medical_record_files'
 */
public class MedicalRecordFileTable {

    public static final String TABLE_NAME = "medical_record_files";

    public static final String KEY_ID = "id";
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_PROFILE_ID = "profile_id";
    /**
     * The constant is named for a category id, but the column itself is called "category".
     */
    public static final String KEY_CAT_ID = "category";
    public static final String KEY_LABEL = "label";
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDED_ON = "added_on";
    public static final String KEY_UPDATED_ON = "updated_on";
    public static final String KEY_SYNCED_ON = "synced_on";
    public static final String KEY_DOWNLOADED_ON = "downloaded_on";
    /**
     * Client-side deletion is kept in its own column, separate from the server-side deletion time
     * declared below.
     */
    public static final String KEY_DEL_CLIENT_ON = "deleted_on_client_on";
    public static final String KEY_DEL_SERVER_ON = "deleted_on_server_on";
    public static final String KEY_EXAM_DATE = "exam_date";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_SERVER_ID, KEY_PROFILE_ID, KEY_CAT_ID, KEY_LABEL,
        KEY_NAME, KEY_ADDED_ON, KEY_UPDATED_ON, KEY_SYNCED_ON,
        KEY_DOWNLOADED_ON, KEY_DEL_CLIENT_ON, KEY_DEL_SERVER_ON,
        KEY_EXAM_DATE
    };

    /**
     * AUTOINCREMENT makes SQLite issue ids that are never reused after deletions. Only the profile
     * id is required; every other field, including the server id and all timestamps, may stay
     * null.
     */
    public static final String CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" + 
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        KEY_SERVER_ID + " INTEGER NULL," +
        KEY_PROFILE_ID + " INTEGER NOT NULL, " + 
        KEY_CAT_ID + " INTEGER NULL," +
        KEY_LABEL + " TEXT NULL," + 
        KEY_NAME + " TEXT NULL," +
        KEY_ADDED_ON + " INTEGER NULL," +
        KEY_UPDATED_ON + " INTEGER NULL," +
        KEY_SYNCED_ON + " INTEGER NULL," +
        KEY_DOWNLOADED_ON + " INTEGER NULL," +
        KEY_DEL_CLIENT_ON + " INTEGER NULL," +
        KEY_DEL_SERVER_ON + " INTEGER NULL," +
        KEY_EXAM_DATE + " INTEGER NULL " +
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
