/*
 * Defines the SQLite schema for treatment flags kept per date, with its DROP statement and
 * projection array.
 */
package ro.calmevan.wistim.database;

public class TreatmentStatusTable {
    public static final String TABLE_NAME = "treatment_status";
    public static final String KEY_TREATMENT_DATE = "treatment_date";
    public static final String KEY_SEEN = "seen";
    public static final String KEY_VALIDATED = "validated";

    /**
     * treatment_date is an INTEGER PRIMARY KEY, so each date has at most one row. seen and
     * validated become 0 when an insert leaves them out.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME +
            " ( " +
            KEY_TREATMENT_DATE + " INTEGER PRIMARY KEY, " +
            KEY_SEEN + " INTEGER NOT NULL DEFAULT 0, " +
            KEY_VALIDATED + " INTEGER NOT NULL DEFAULT 0 " +
            " ); ";

    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    public static final String[] COLUMNS = new String[]{KEY_TREATMENT_DATE, KEY_SEEN, KEY_VALIDATED};
}
