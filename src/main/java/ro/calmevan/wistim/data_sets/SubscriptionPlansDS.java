/*
 * Caches subscription plans in the local SQLite database through one shared instance. synchronize
 * replaces the whole table with a server list by emptying it and inserting each plan. findAll and
 * findById read rows back into SubscriptionPlan objects through parse. Booleans are stored as
 * integers and read back as true only when the value is 1.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.SubscriptionPlan;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.SubscriptionPlansTable;

public class SubscriptionPlansDS {
    private static final String TAG = DoctorsDS.class.getSimpleName();
    private static SubscriptionPlansDS instance;

    private DatabaseOpenHelper dbOpenHelper = DatabaseOpenHelper.getInstance();
    private SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    private SubscriptionPlansDS() {
    }

    public static SubscriptionPlansDS getInstance() {
        if (instance == null) {
            instance = new SubscriptionPlansDS();
        }
        return instance;
    }

    public List<SubscriptionPlan> findAll() {
        List<SubscriptionPlan> list = new ArrayList<SubscriptionPlan>();
        Cursor cursor = null;
        try {
            // Rows come back in ascending date_time order; an empty table gives an empty list.
            cursor = db.query("subscription_plans", SubscriptionPlansTable.COLUMNS, null, null, null, null, "date_time");
            if ((cursor != null) && (cursor.getCount() > 0)) {
                while (cursor.moveToNext()) {
                    list.add(parse(cursor));
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * recurring and active go in as Boolean values, which SQLite stores as 1 or 0, matching the ==
     * 1 test in parse.
     */
    private ContentValues getContentValues(SubscriptionPlan plan) {
        ContentValues values = new ContentValues();
        values.put("id", plan.id);
        values.put("name", plan.name);
        values.put("description", plan.description);
        values.put("recurring", plan.recurring);
        values.put("active", plan.active);
        values.put("period", plan.period);
        values.put("price", plan.price);
        values.put("promo_price", plan.promoPrice);
        return values;
    }

    /**
     * Returns the new row id, or -1 on failure, because SQLiteDatabase.insert catches SQL errors
     * instead of throwing.
     */
    public long insert(SubscriptionPlan plan) {
        ContentValues values = getContentValues(plan);
        long id = db.insert("subscription_plans", null, values);
        return id;
    }

    /**
     * Null returns false; otherwise the table is emptied and each plan is inserted in one
     * transaction. insert reports row errors as -1 rather than throwing, so a plan that fails is
     * skipped and the rest still commit. Only other exceptions reach the catch, which logs and
     * returns false.
     */
    public boolean synchronize(List<SubscriptionPlan> deserialized) {
        if (deserialized == null) {
            return false;
        }

        // clean tables
        truncate();

        try {
            db.beginTransaction();

            for (SubscriptionPlan plan : deserialized) {
                insert(plan);
            }

            db.setTransactionSuccessful();
        } catch(Exception ex) {
            LogEntry entry = new LogEntry();
            entry.type = "Exception";
            entry.data = ex;
            if(RemoteConfig.remoteLoggingEnabled) RemoteLog.write(entry);
            LogDS.getInstance().write(entry);

            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * moveToFirst returns false on an empty cursor, so an unknown id yields null; with several
     * matches only the first is parsed.
     */
    public SubscriptionPlan findById(long id) {
        String selection = "id = ?";
        String[] selectionArgs = {Long.toString(id)};

        Cursor c = null;
        SubscriptionPlan plan = null;

        try {
            c = db.query("subscription_plans", SubscriptionPlansTable.COLUMNS, selection, selectionArgs, null, null, null);
            if ((c != null) && (c.moveToFirst())) {
                plan = parse(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return plan;
    }

    /**
     * Removes every row and the table's entry in sqlite_sequence, which resets the AUTOINCREMENT
     * counter SQLite keeps for it.
     */
    public void truncate() {
        db.delete("subscription_plans", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"subscription_plans"});
    }

    /**
     * Reads the current row. recurring and active are true only when stored as 1, so 0 or any
     * other value reads as false.
     */
    private SubscriptionPlan parse(Cursor cursor) {
        SubscriptionPlan plan = new SubscriptionPlan();
        plan.id = cursor.getLong(cursor.getColumnIndex("id"));
        plan.name = cursor.getString(cursor.getColumnIndex("name"));
        plan.description = cursor.getString(cursor.getColumnIndex("description"));
        plan.recurring = (cursor.getInt(cursor.getColumnIndex("recurring")) == 1);
        plan.active = (cursor.getInt(cursor.getColumnIndex("active")) == 1);
        plan.period = cursor.getInt(cursor.getColumnIndex("period"));
        plan.price = cursor.getDouble(cursor.getColumnIndex("price"));
        plan.promoPrice = cursor.getDouble(cursor.getColumnIndex("promo_price"));
        return plan;
    }

}
