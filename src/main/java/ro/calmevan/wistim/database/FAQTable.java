/*
 * Defines a table of question and answer texts grouped by an integer category id; CREATE, DROP and
 * COLUMNS are built from the same constants.
 */
package ro.calmevan.wistim.database;

public class FAQTable {

    public static final String CREATE = "CREATE TABLE " + FAQTable.TABLE_NAME +
            " (" + FAQTable.KEY_ID + " integer primary key, "  + FAQTable.KEY_CATEGORY_ID + " integer, "
            + FAQTable.KEY_QUESTION + " text, " + FAQTable.KEY_RESPONSE + " text " + ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + FAQTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "id";
    public static final String KEY_CATEGORY_ID = "category_id";
    /**
     * The column names stored are question_text and response_text, so hand-written query text must
     * use these full names.
     */
    public static final String KEY_QUESTION = "question_text";
    public static final String KEY_RESPONSE = "response_text";

    /* table name */
    public static final String TABLE_NAME = "faq_table";

    /* columns list */
    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_CATEGORY_ID,
            KEY_QUESTION,
            KEY_RESPONSE
    };
}
