/*
 * Local log store: it writes log entries to the logs table and reads them back by time range.
 * Entries from the remote logging library are turned into local entries, and their payload is
 * serialized to a JSON string by a shared Gson instance with custom exception serializers. Times
 * are stored as epoch milliseconds in log_date, so range filters compare plain numbers. The other
 * data sets call write from their error handlers, and the single lazily created instance shares
 * the database handle from the open helper.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.data_model.LogEntry;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.LogTable;
import ro.calmevan.wistim.gson.GsonExceptionSerializer;
import ro.calmevan.wistim.gson.GsonThrowableSerializer;

public class LogDS {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Dates inside payloads use the pattern above. Exception and Throwable values go through the
     * registered serializers instead of Gson's default reflection.
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat(DATE_TIME_FORMAT)
            .registerTypeAdapter(Exception.class, new GsonExceptionSerializer())
            .registerTypeAdapter(Throwable.class, new GsonThrowableSerializer())
            .create();

    private static LogDS instance;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static LogDS getInstance() {
        if (instance == null)
            instance = new LogDS();
        return instance;
    }

    private LogDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    private LogEntry parse(Cursor cursor) {
        LogEntry logEntry = new LogEntry();
        // log_date holds epoch milliseconds, converted back to a Date here.
        logEntry.date = new Date(cursor.getLong(cursor.getColumnIndex("log_date")));
        logEntry.type = cursor.getString(cursor.getColumnIndex("type"));
        logEntry.data = cursor.getString(cursor.getColumnIndex("data"));
        return logEntry;
    }

    private ContentValues getContentValues(LogEntry logEntry) {
        ContentValues values = new ContentValues();
        values.put("log_date", logEntry.date.getTime());
        values.put("type", logEntry.type);
        values.put("data", logEntry.data);
        return values;
    }

    public List<LogEntry> findAll() {
        List<LogEntry> logEntries = new ArrayList<>();
        Cursor cursor = null;
        try {
            String orderBy = "log_date";
            cursor = db.query("logs", LogTable.COLUMNS, null, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    LogEntry logEntry = parse(cursor);
                    logEntries.add(logEntry);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return logEntries;
    }

    /**
     * Copies date and type as they are and turns the payload object into a JSON string, then
     * stores it through the local write. Returns the new row id.
     */
    public long write(com.calmevan.distrib.remoteLogging.LogEntry logEntry) {
        LogEntry localEntry = new LogEntry();
        localEntry.date = logEntry.date;
        localEntry.type = logEntry.type;
        localEntry.data = GSON.toJson(logEntry.data);
        return write(localEntry);
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long write(LogEntry logEntry) {
        ContentValues contentValues = getContentValues(logEntry);
        long id = db.insert("logs", null, contentValues);
        return id;
    }

    /**
     * The time bounds are optional. If both are null, every row is returned. If both are set,
     * BETWEEN includes both ends: from 1000 to 2000 matches 1000 and 2000. With only toDate the
     * bound is strictly before it, and with only fromDate it is at or after it. No order is
     * applied.
     */
    public List<LogEntry> find(Date fromDate, Date toDate) {
        String selection;
        String[] selectionArgs;
        if (fromDate == null && toDate == null) {
            selection = null;
            selectionArgs = null;
        } else if (fromDate != null && toDate != null) {
            selection = "log_date BETWEEN ? AND ? ";
            selectionArgs = new String[]{String.valueOf(fromDate.getTime()), String.valueOf(toDate.getTime())};
        } else if (fromDate == null) {
            selection = "log_date < ?";
            selectionArgs = new String[]{String.valueOf(toDate.getTime())};
        } else {
            selection = "? <= log_date";
            selectionArgs = new String[]{String.valueOf(fromDate.getTime())};
        }

        List<LogEntry> logEntries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("logs", LogTable.COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    LogEntry logEntry = parse(cursor);
                    logEntries.add(logEntry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return logEntries;
    }

    /**
     * Strictly older than the given date; a row exactly at that millisecond is kept. Returns how
     * many rows were removed.
     */
    public int deleteBefore(Date date) {
        String selection = "log_date < ? ";
        String[] selectionArgs = new String[]{String.valueOf(date.getTime())};
        int affectedRows = db.delete("logs", selection, selectionArgs);
        return affectedRows;
    }
}
