/*
 * Declares the lab test table's column names, the projection array and the create and drop
 * statements.
 */
package ro.calmevan.wistim.database;

/**
 * table 'lab_tests'
 */
public class LabTestTable {

    public static final String TABLE_NAME = "lab_tests";

    /**
     * The date is the integer primary key, so the table holds at most one row per date value, and
     * a second result for the same date conflicts with the existing row.
     */
    public static final String KEY_DATE = "date";
    public static final String KEY_STR_DATE = "str_date";
    public static final String KEY_LH = "lh";
    public static final String KEY_ESTRADIOL = "estradiol";
    public static final String KEY_PROGESTERONE = "progesterone";
    public static final String KEY_BHCG = "bhcg";
    public static final String KEY_LEFT_OVARY = "left_ovary";
    public static final String KEY_RIGHT_OVARY = "right_ovary";
    public static final String KEY_ENDOMETRIAL = "endometrial";
    public static final String KEY_ECOGRAPHY = "ecography";

    public static final String[] COLUMNS = new String[] {
        KEY_DATE, KEY_STR_DATE, KEY_LEFT_OVARY, KEY_RIGHT_OVARY,
        KEY_ENDOMETRIAL, KEY_ESTRADIOL, KEY_LH, KEY_PROGESTERONE, KEY_BHCG, KEY_ECOGRAPHY
    };

    /**
     * Apart from the date and its text form, every measurement is nullable TEXT, so a row can be
     * saved with any subset of results filled in.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
        KEY_DATE + " INTEGER PRIMARY KEY, " +
        KEY_STR_DATE + " TEXT NOT NULL, " + 
        KEY_LEFT_OVARY + " TEXT NULL, " + 
        KEY_RIGHT_OVARY + " TEXT NULL, " + 
        KEY_ENDOMETRIAL + " TEXT NULL, " + 
        KEY_ESTRADIOL + " TEXT NULL, " + 
        KEY_LH + " TEXT NULL, " + 
        KEY_PROGESTERONE + " TEXT NULL, " + 
        KEY_BHCG + " TEXT NULL, " + 
        KEY_ECOGRAPHY + " TEXT NULL " + 
        ");"; 

    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
            
}
