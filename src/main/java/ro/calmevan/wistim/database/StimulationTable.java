/*
 * Holds the SQLite schema for the stimulation table as string constants (column names, the CREATE
 * and DROP statements and a projection array), so queries and schema changes share one set of
 * names.
 */
package ro.calmevan.wistim.database;

public class StimulationTable {
    public static final String TABLE_NAME = "stimulation";
    public static final String KEY_ID = "_id";
    public static final String KEY_POSITION = "position";
    public static final String KEY_PATIENT_ID = "patient_id";
    public static final String KEY_DOCTOR_ID = "doctor_id";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    public static final String KEY_VALIDATION_DATE = "validation_date";
    public static final String KEY_MAIN_DATE = "main_op_date";
    public static final String KEY_LAST_UPDATE_DATE = "last_update";
    public static final String KEY_TYPE_AMP = "type_amp";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_RANK = "rank";
    public static final String KEY_STATUS = "status";
    public static final String KEY_INITIAL_DOSE = "initial_dose";
    public static final String KEY_EMBRYO_COUNT = "embryo_count";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_RESULT = "result";
    public static final String KEY_POST_STOP_DATE = "post_stop_date";
    /**
     * position is the auto-incrementing primary key, while _id is a separate NOT NULL integer with
     * no UNIQUE constraint, so the schema allows several rows with the same _id. _id, patient_id,
     * doctor_id, start_date, type_amp, protocol, rank and status must be supplied on every insert;
     * the other columns may be NULL.
     */
    public static final String CREATE = "CREATE TABLE " +
            TABLE_NAME +
            " (" + KEY_POSITION + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ID + " INTEGER NOT NULL," +
            KEY_PATIENT_ID + " INTEGER NOT NULL, " +
            KEY_DOCTOR_ID + " INTEGER NOT NULL, " +
            KEY_START_DATE + " INTEGER NOT NULL, " +
            KEY_END_DATE + " INTEGER NULL, " +
            KEY_VALIDATION_DATE + " INTEGER NULL, " +
            KEY_MAIN_DATE + " INTEGER NULL, " +
            KEY_LAST_UPDATE_DATE + " INTEGER NULL, " +
            KEY_TYPE_AMP + " TEXT NOT NULL, " +
            KEY_PROTOCOL + " TEXT NOT NULL, " +
            KEY_RANK + " INTEGER NOT NULL, " +
            KEY_STATUS + " INTEGER NOT NULL, " +
            KEY_INITIAL_DOSE + " TEXT NULL, " +
            KEY_EMBRYO_COUNT + " INTEGER NULL, " +
            KEY_SUMMARY + " TEXT NULL," +
            KEY_RESULT + " TEXT NULL, " +
            KEY_POST_STOP_DATE + " INTEGER NULL " +
            ");";
    /**
     * IF EXISTS lets this run without error on a database where the table was never created.
     */
    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    /**
     * Lists every column in CREATE order, so a cursor built with this projection has position at
     * index 0 and _id at index 1.
     */
    public static final String COLUMNS[] = new String[]{KEY_POSITION, KEY_ID,
            KEY_PATIENT_ID, KEY_DOCTOR_ID,
            KEY_START_DATE, KEY_END_DATE,
            KEY_VALIDATION_DATE, KEY_MAIN_DATE,
            KEY_LAST_UPDATE_DATE, KEY_TYPE_AMP,
            KEY_PROTOCOL, KEY_RANK, KEY_STATUS,
            KEY_INITIAL_DOSE, KEY_EMBRYO_COUNT, KEY_SUMMARY, KEY_RESULT,
            KEY_POST_STOP_DATE};

}
