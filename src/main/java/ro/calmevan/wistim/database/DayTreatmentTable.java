/*
 * Defines a table that ties a stimulation id to a day number, with an autoincrement _id; unlike
 * most table classes here it has no COLUMNS array.
 */
package ro.calmevan.wistim.database;

public class DayTreatmentTable {

    /**
     * AUTOINCREMENT stops SQLite from handing out again the id of a deleted row.
     */
    public static final String CREATE = "CREATE TABLE " + DayTreatmentTable.TABLE_NAME + " ("
            + DayTreatmentTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DayTreatmentTable.KEY_STIMULATION_ID + " INTEGER NOT NULL, "
            + DayTreatmentTable.KEY_DAY + " INTEGER NOT NULL );";

    public static final String DROP = "DROP TABLE IF EXISTS " + DayTreatmentTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "_id";
    public static final String KEY_STIMULATION_ID = "stimulation_id";   //The id of the stimulation
    public static final String KEY_DAY = "day";                         //the day of the stimulation

    /* table name */
    public static final String TABLE_NAME = "treatment";
}
