/*
 * Declares the posology table, where each row gives one treatment date within a stimulation and
 * may name a medicament with its dosage and schedule.
 */
package ro.calmevan.wistim.database;

/**
 * table 'posology'
 */
public class PosologyTable {

    public static final String TABLE_NAME = "posology";

    public static final String KEY_ID = "id";
    /**
     * Not declared as a foreign key, so the stimulation id is not checked against any table.
     */
    public static final String KEY_STIMULATION_ID = "stimulation_id";
    /**
     * Nullable and referencing medicament._id; SQLite skips the foreign key check for a null
     * value, so a row can exist with no medicament.
     */
    public static final String KEY_MEDICAMENT_ID = "medicament_id";
    public static final String KEY_TREATMENT_DATE = "treatment_date";
    public static final String KEY_TREATMENT_STR_DATE = "treatment_str_date";
    public static final String KEY_SEEN_DATE = "seen_date";
    public static final String KEY_VALIDATION_DATE = "validation_date";
    public static final String KEY_DOSAGE = "dosage";
    public static final String KEY_SCHEDULE = "schedule";
    public static final String KEY_DOSAGE_SCHEDULE = "dosage_and_schedule";

    public static final String[] COLUMNS = new String[] {
        KEY_ID, KEY_STIMULATION_ID, KEY_MEDICAMENT_ID, KEY_TREATMENT_DATE,
        KEY_TREATMENT_STR_DATE, KEY_SEEN_DATE, KEY_VALIDATION_DATE,
        KEY_DOSAGE, KEY_SCHEDULE, KEY_DOSAGE_SCHEDULE
    };

    /**
     * The treatment date is required both as an integer and as text. Dosage, schedule and their
     * combined column are all optional, and the schema does not keep them consistent with each
     * other.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_STIMULATION_ID + " INTEGER NOT NULL," +
            KEY_MEDICAMENT_ID + " INTEGER NULL, " +
            KEY_TREATMENT_DATE + " INTEGER NOT NULL, " +
            KEY_TREATMENT_STR_DATE + " TEXT NOT NULL, " +
            KEY_SEEN_DATE + " INTEGER NULL, " +
            KEY_VALIDATION_DATE + " INTEGER NULL, " +
            KEY_DOSAGE + " TEXT NULL, " +
            KEY_SCHEDULE + " TEXT NULL, " +
            KEY_DOSAGE_SCHEDULE + " TEXT NULL, " +
            "FOREIGN KEY (" + KEY_MEDICAMENT_ID + ") REFERENCES " + MedicamentTable.TABLE_NAME + "(" + MedicamentTable.KEY_ID + ") " +
            ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
