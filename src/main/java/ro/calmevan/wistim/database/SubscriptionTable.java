/*
 * Defines the SQLite schema for stored subscriptions, with camelCase column names, CREATE and DROP
 * statements and a projection array in CREATE order.
 */
package ro.calmevan.wistim.database;

public class SubscriptionTable {
    public static final String TABLE_NAME = "subscriptions";
    public static final String KEY_ID = "id";
    public static final String KEY_PROFILE_ID = "profileId";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PLAN_ID = "planId";
    public static final String KEY_START_DATE = "startDate";
    public static final String KEY_END_DATE = "endDate";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_DATE = "statusDate";

    /**
     * No primary key is declared, so id is NOT NULL but may repeat. profileId, type and status are
     * required, while planId, the two dates and statusDate may be NULL.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME +
            " (" + KEY_ID + " integer NOT NULL, " +
            KEY_PROFILE_ID + " integer NOT NULL, " +
            KEY_TYPE + " integer NOT NULL, " +
            KEY_PLAN_ID + " integer NULL, " +
            KEY_START_DATE + " integer NULL, " +
            KEY_END_DATE + " integer NULL, " +
            KEY_STATUS + " integer NOT NULL, " +
            KEY_STATUS_DATE + " integer NULL " +
            ");";
    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    public static final String[] COLUMNS = new String[]{KEY_ID, KEY_PROFILE_ID,
            KEY_TYPE, KEY_PLAN_ID, KEY_START_DATE, KEY_END_DATE, KEY_STATUS,
            KEY_STATUS_DATE};
}
