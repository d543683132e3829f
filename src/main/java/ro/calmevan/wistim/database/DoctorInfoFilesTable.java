/*
 * Defines a table of titled files per doctor, each with a file path and a visible flag stored as
 * an integer; CREATE, DROP and COLUMNS share the name constants, in the same column order.
 */
package ro.calmevan.wistim.database;

public class DoctorInfoFilesTable {
    public static final String CREATE = "CREATE TABLE " + DoctorInfoFilesTable.TABLE_NAME + " (" +
            DoctorInfoFilesTable.KEY_ID + " integer primary key , " +
            DoctorInfoFilesTable.KEY_DOCTOR_ID + " integer not null , " +
            DoctorInfoFilesTable.KEY_TITLE + " text not null , " +
            DoctorInfoFilesTable.KEY_FILE_PATH + " text not null , " +
            DoctorInfoFilesTable.KEY_VISIBLE + " integer not null " +
            ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + DoctorInfoFilesTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "id";
    /**
     * doctor_id has no REFERENCES clause, so a row can name a doctor id missing from the doctors
     * table even with foreign keys on; every column is NOT NULL, so an insert must give all of
     * them except id.
     */
    public static final String KEY_DOCTOR_ID = "doctor_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_VISIBLE = "visible";

    /* table name */
    public static final String TABLE_NAME = "doctor_info_files";

    /* columns list */
    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_DOCTOR_ID,
            KEY_TITLE,
            KEY_FILE_PATH,
            KEY_VISIBLE
    };
}
