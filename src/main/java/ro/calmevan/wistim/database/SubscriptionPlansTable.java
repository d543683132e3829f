/*
 * Defines the SQLite schema for locally stored subscription plans: column names, a projection
 * array and the CREATE and DROP statements.
 */
package ro.calmevan.wistim.database;

public class SubscriptionPlansTable {
    public static final String TABLE_NAME = "subscription_plans";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESC = "description";
    public static final String KEY_RECURRING = "recurring";
    public static final String KEY_PERIOD = "period";
    public static final String KEY_PRICE = "price";
    public static final String KEY_PROMO_PRICE = "promo_price";
    public static final String KEY_ACTIVE = "active";

    public static final String COLUMNS[] = new String[]{KEY_ID, KEY_NAME, KEY_DESC, KEY_RECURRING, KEY_PERIOD,
            KEY_PRICE, KEY_PROMO_PRICE, KEY_ACTIVE};

    /**
     * id auto-increments. An insert that omits recurring stores 0, and one that omits active
     * stores 1. period, price and promo_price have no default and must always be given. Both
     * prices are stored as REAL.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME +
            " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_NAME + " TEXT NULL, " +
            KEY_DESC + " TEXT NULL, " +
            KEY_RECURRING + " INTEGER DEFAULT 0, " +
            KEY_PERIOD + " INTEGER NOT NULL, " +
            KEY_PRICE + " REAL NOT NULL, " +
            KEY_PROMO_PRICE + " REAL NOT NULL, " +
            KEY_ACTIVE + " INTEGER DEFAULT 1 " +
            ");";
    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
