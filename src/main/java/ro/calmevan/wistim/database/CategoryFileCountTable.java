/*
 * Holds the SQL and column names for a table of per-label counts, an unseen count beside a total,
 * which DatabaseOpenHelper creates and drops along with the other tables.
 */
package ro.calmevan.wistim.database;

public class CategoryFileCountTable {
    /**
     * Names here are typed out rather than built from the constants below, so renaming a KEY_
     * constant or TABLE_NAME leaves this statement unchanged.
     */
    public static final String CREATE = "CREATE TABLE category_file_count(id integer primary key, label text, not_seen integer, total_count integer);";
    public static final String DROP = "DROP TABLE IF EXISTS " + CategoryFileCountTable.TABLE_NAME;
        /* table columns */

    public static final String KEY_ID = "id";
    public static final String KEY_LABEL = "label";
    public static final String KEY_NOT_SEEN = "not_seen";
    public static final String KEY_TOTAL_COUNT = "total_count";
        /* table name */


    public static final String TABLE_NAME = "category_file_count";
        /* columns list */


    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_LABEL,
            KEY_NOT_SEEN,
            KEY_TOTAL_COUNT
    };
}
