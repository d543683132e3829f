/*
 * Defines the doctors table: title, names, email, phone, a reference number, one or two center
 * ids, an optional photo and a free-subscription flag. First name, last name and email each have a
 * raw column and a normalized column beside it. CREATE, DROP and COLUMNS are built from the same
 * constants, and COLUMNS follows the column order of CREATE.
 */
package ro.calmevan.wistim.database;

public class DoctorTable {
    /**
     * Only title, center2 and photo may be null; an insert must give every other column except id,
     * while free_subscription falls back to 0 when left out. Both the raw and normalized forms are
     * NOT NULL, so code that writes a name or an email has to fill in both.
     */
    public static final String CREATE = "CREATE TABLE " + DoctorTable.TABLE_NAME + "(" +
            DoctorTable.KEY_ID + " integer primary key, " +
            DoctorTable.KEY_TITLE + " text, " +
            DoctorTable.KEY_FIRST_NAME + " text not null, " +
            DoctorTable.KEY_FIRST_NAME_NORMALIZED + " text not null, " +
            DoctorTable.KEY_LAST_NAME + " text not null, " +
            DoctorTable.KEY_LAST_NAME_NORMALIZED + " text not null, " +
            DoctorTable.KEY_CENTER1 + " integer not null, " +
            DoctorTable.KEY_CENTER2 + " integer, " +
            DoctorTable.KEY_EMAIL_ADDRESS + " text not null, " +
            DoctorTable.KEY_EMAIL_ADDRESS_NORMALIZED + " text not null, " +
            DoctorTable.KEY_PHONE_NUMBER + " text not null, " +
            DoctorTable.KEY_REFERENCE_NUMBER + " text not null, " +
            DoctorTable.KEY_PHOTO + " text, " +
            DoctorTable.KEY_FREE_SUBSCRIPTION + " integer not null default 0" +
            ");";
    public static final String DROP = "DROP TABLE IF EXISTS " + DoctorTable.TABLE_NAME;

    /* table columns */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_FIRST_NAME_NORMALIZED = "first_name_normalized";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_LAST_NAME_NORMALIZED = "last_name_normalized";
    /**
     * center1 is required and center2 optional; neither has a REFERENCES clause, so no foreign key
     * check applies to them.
     */
    public static final String KEY_CENTER1 = "center1";
    public static final String KEY_CENTER2 = "center2";
    public static final String KEY_EMAIL_ADDRESS = "email_address";
    public static final String KEY_EMAIL_ADDRESS_NORMALIZED = "email_address_normalized";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_REFERENCE_NUMBER = "reference_number";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_FREE_SUBSCRIPTION = "free_subscription";

    /* table name */
    public static final String TABLE_NAME = "doctors";

    /* columns list */
    public static final String[] COLUMNS = {
            KEY_ID,
            KEY_TITLE,
            KEY_FIRST_NAME,
            KEY_FIRST_NAME_NORMALIZED,
            KEY_LAST_NAME,
            KEY_LAST_NAME_NORMALIZED,
            KEY_CENTER1,
            KEY_CENTER2,
            KEY_EMAIL_ADDRESS,
            KEY_EMAIL_ADDRESS_NORMALIZED,
            KEY_PHONE_NUMBER,
            KEY_REFERENCE_NUMBER,
            KEY_PHOTO,
            KEY_FREE_SUBSCRIPTION
    };
}
