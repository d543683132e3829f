/*
 * Defines a table of named categories with an integer active flag; CREATE, DROP and COLUMNS are
 * all built from the same name constants, so a rename here carries through to each of them.
 */
package ro.calmevan.wistim.database;

public class ChatCategoriesTable {

    /**
     * id is declared integer primary key, so SQLite uses it as the row id and assigns one when an
     * insert leaves it out.
     */
    public static final String CREATE = "CREATE TABLE " + ChatCategoriesTable.TABLE_NAME +
            " (" + ChatCategoriesTable.KEY_ID + " integer primary key, "  + ChatCategoriesTable.KEY_NAME + " text," + ChatCategoriesTable.KEY_ACTIVE + " integer" + ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + ChatCategoriesTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ACTIVE = "active";


    /* table name */
    public static final String TABLE_NAME = "chat_categories_table";

    /* columns list */
    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_NAME,
            KEY_ACTIVE
    };
}
