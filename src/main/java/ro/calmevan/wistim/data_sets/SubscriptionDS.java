/*
 * Keeps the subscription list in the local SQLite database through one shared instance and derives
 * the subscription that currently applies. findAll reads rows newest id first through parse, and
 * getCurrent picks from that order. synchronize replaces the table contents with a server list,
 * writing each item with getContentValues through insertOrUpdate. Types and statuses are stored as
 * integer codes and dates as epoch milliseconds.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.SubscriptionTable;

public class SubscriptionDS {
    private static final String TAG = DoctorsDS.class.getSimpleName();
    private static SubscriptionDS instance;

    /**
     * Initialized in the private constructor, so the first getInstance call opens the writable
     * database.
     */
    private DatabaseOpenHelper dbOpenHelper = DatabaseOpenHelper.getInstance();
    private SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    private SubscriptionDS() {
    }

    public static SubscriptionDS getInstance() {
        if (instance == null) {
            instance = new SubscriptionDS();
        }
        return instance;
    }

    /**
     * Reads the current cursor row. planId and the three dates are left unset when their column is
     * NULL, while type and status are rebuilt from their stored codes with valueOf.
     */
    private Subscription parse(Cursor cursor) {
        Subscription subscription = new Subscription();
        int columnIndex = cursor.getColumnIndex("id");
        subscription.setId(cursor.getLong(columnIndex));

        columnIndex = cursor.getColumnIndex("profileId");
        subscription.setProfileId(cursor.getLong(columnIndex));

        columnIndex = cursor.getColumnIndex("type");
        subscription.setType(Subscription.Type.valueOf(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("planId");
        if (!cursor.isNull(columnIndex)) {
            subscription.setPlanId(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("startDate");
        if(!cursor.isNull(columnIndex)) {
            subscription.setStartDate(new Date(cursor.getLong(columnIndex)));
        }

        columnIndex = cursor.getColumnIndex("endDate");
        if(!cursor.isNull(columnIndex)) {
            subscription.setEndDate(new Date(cursor.getLong(columnIndex)));
        }

        columnIndex = cursor.getColumnIndex("status");
        subscription.setStatus(Subscription.Status.valueOf(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("statusDate");
        if (!cursor.isNull(columnIndex)) {
            subscription.setStatusDate(new Date(cursor.getLong(columnIndex)));
        }

        return subscription;
    }

    /**
     * Absent dates are put as explicit nulls, so a replaced row stores NULL and parse leaves those
     * fields unset when reading it back. type and status must be set or this throws.
     */
    private ContentValues getContentValues(Subscription subscription) {
        ContentValues values = new ContentValues();
        values.put("id", subscription.getId());
        values.put("profileId", subscription.getProfileId());
        values.put("type", subscription.getType().code);
        values.put("planId", subscription.getPlanId());
        values.put("startDate", subscription.getStartDate() != null ? subscription.getStartDate().getTime() : null);
        values.put("endDate", subscription.getEndDate() != null ? subscription.getEndDate().getTime() : null);
        values.put("status", subscription.getStatus().code);
        values.put("statusDate", subscription.getStatusDate() != null ? subscription.getStatusDate().getTime() : null);
        return values;
    }

    /**
     * Gets the most recent subscription in workable status: unconfirmed or active. If there is no
     * such subscription - the most recent subscription. Null if there is no subscription in DB.
     * @return Subscription with one of the workable status or the most recent.
     */
    public Subscription getCurrent() {
        List<Subscription> subscriptions = findAll();
        if (subscriptions.isEmpty()) {
            return null;
        }

        // loop over subscriptions to find one with workable status, unconfirmed or active.
        // Subscriptions are sorted desc by id.
        Subscription firstElement = subscriptions.get(0);
        // Example: ids 7, 5 and 3 in that order, where only 5 is Active and 3 is Unconfirmed,
        // return 5. If none were Active or Unconfirmed, 7 would be returned.
        for (Subscription subscription : subscriptions) {
            if ((subscription.getStatus() == Subscription.Status.Active) ||
                    (subscription.getStatus() == Subscription.Status.Unconfirmed)) {
                return subscription;
            }
        }
        return firstElement;
    }

    /**
     * Finds all subscriptions from db sorted by id DESC.
     * @return All subscriptions, maybe empty list.
     */
    public List<Subscription> findAll() {
        List<Subscription> list = new ArrayList<Subscription>();
        Cursor cursor = null;
        try {
            // getCurrent relies on this id DESC order to treat the first element as the newest.
            cursor = db.query("subscriptions", SubscriptionTable.COLUMNS, null, null, null, null, "id DESC");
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
     * Null returns false with no change. Otherwise the table is emptied first, so subscriptions
     * missing from the list disappear and an empty list leaves none. Each item is then written in
     * one transaction, and an exception is logged, rolls back the writes made so far and returns
     * false.
     */
    public boolean synchronize(List<Subscription> deserialized) {
        if (deserialized == null) {
            return false;
        }

        // clean tables
        truncate();

        try {
            db.beginTransaction();

            for (Subscription subscription : deserialized) {
                insertOrUpdate(subscription);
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
     * CONFLICT_REPLACE lets an id that is already present overwrite the stored row instead of
     * failing.
     */
    public boolean insertOrUpdate(Subscription subscription) {
        ContentValues values = getContentValues(subscription);
        long id = db.insertWithOnConflict("subscriptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return (1 == id);
    }

    /**
     * Removes every row and the table's entry in sqlite_sequence, which resets the AUTOINCREMENT
     * counter SQLite keeps for it.
     */
    public void truncate() {
        db.delete("subscriptions", null, null);
        db.delete("sqlite_sequence", "name=?", new String[]{"subscriptions"});
    }

}
