package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.database.ConnectionTable;
import ro.calmevan.wistim.database.DatabaseOpenHelper;

/**
 * Data set class that encapsulates all data operations related to users login
 */
public class ConnectionDS {
    /**
     * Created on the first getInstance call, which is also when the writable database is opened.
     */
    private static ConnectionDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static ConnectionDS getInstance() {
        if (instance == null) {
            instance = new ConnectionDS();
        }
        return instance;
    }

    /**
     * Opens the writable database once; every method of this instance reuses that handle.
     */
    private ConnectionDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row. keepLogin is stored as 1 or 0.
     */
    private long insert(Connection connection) {
        ContentValues values = new ContentValues();

        values.put("email", connection.getEmail());
        values.put("secret", connection.getSecret());
        values.put("sid", connection.getToken());
        values.put("connection_time", connection.getTimeConnect());
        values.put("keepLogin", connection.isKeepLogin() ? 1 : 0);

        long newConnection = db.insert("connection", null, values);

        return newConnection;
    }

    /**
     * Rewrites every column of the row whose _id equals connection.getId(), email included, so the
     * stored casing follows the latest login. True only if exactly one row changed.
     */
    public boolean update(Connection connection) {
        ContentValues values = new ContentValues();

        values.put("secret", connection.getSecret());
        values.put("sid", connection.getToken());
        values.put("email", connection.getEmail());
        values.put("connection_time", connection.getTimeConnect());
        values.put("keepLogin", connection.isKeepLogin() ? 1 : 0);

        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(connection.getId()) };
        int rowCount = db.update("connection", values, selection, selectionArgs);

        return rowCount == 1;
    }

    /**
     * Upserts by email, compared case-insensitively. Sets the id on the passed connection and
     * returns it. Returns 0 when the update changes no row, and -1 from insert when the insert
     * fails.
     */
    public long connect(Connection connection) {
        Connection existingConnection = getConnection(connection.getEmail());
        if (existingConnection == null) {
            // First login with the associated email address - add connection info to DB
            long connectionId = insert(connection);
            connection.setId(connectionId);

            return connectionId;
        }
        else {
            // Update existing entry with the new connection info
            connection.setId(existingConnection.getId());
            // The id has to be copied before this call because update selects the row by _id.
            boolean success = update(connection);

            return success ? existingConnection.getId() : 0;
        }
    }

    /**
     * Most recent entry by connection_time, or null when the table is empty.
     */
    public Connection getLastActiveConnection() {
        Cursor cursor = null;

        try {
            String sortOrderClause = "connection_time desc";
            cursor = db.query("connection", // The table to query
                        ConnectionTable.COLUMNS, // The array of columns to return (pass null to get all)
                        null, // The columns for the WHERE clause
                        null, // The values for the WHERE clause
                        null, // don't group the rows
                        null, // don't filter by row groups
                        sortOrderClause, // sort order
                        "1" // limit
                );

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    return parseConnection(cursor);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Case-insensitive lookup: both the column and the argument are lowercased. Returns null
     * unless exactly one row matches, so two rows differing only in case yield null. email must
     * not be null.
     */
    public Connection getConnection(String email) {
        Cursor cursor = null;

        try {
            String selection = "lower(email) = ?";
            cursor = db.query("connection", // The table to query
                        ConnectionTable.COLUMNS, // The array of columns to return (pass null to get all)
                        selection, // The columns for the WHERE clause
                        new String[]{ email.toLowerCase() }, // The values for the WHERE clause
                        null, // don't group the rows
                        null, // don't filter by row groups
                        null // sort order
                );

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    return parseConnection(cursor);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Same lookup as getConnection(email), but secret must also equal password; the password is
     * not lowercased.
     */
    public Connection getConnection(String email, String password) {
        Cursor cursor = null;

        try {
            String selection = "lower(email) = ?"
                    + " AND secret = ? ";
            cursor = db.query("connection", // The table to query
                        ConnectionTable.COLUMNS, // The array of columns to return (pass null to get all)
                        selection, // The columns for the WHERE clause
                        new String[]{ email.toLowerCase(), password }, // The values for the WHERE clause
                        null, // don't group the rows
                        null, // don't filter by row groups
                        null // sort order
                );

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    return parseConnection(cursor);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * count(*) always yields one row; 0 comes back only when no cursor or row is returned.
     */
    public int getCount() {
        Cursor cursor = null;
        try {
            String query = "SELECT count(*) as connectionCount FROM connection";
            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                int connectionsCount = cursor.getInt(0);
                return connectionsCount;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Indices are looked up by name, so every name read here must be in ConnectionTable.COLUMNS.
     * keepLogin reads true only for a stored 1.
     */
    private Connection parseConnection(Cursor cursor) {
        long connectionId = cursor.getLong(cursor.getColumnIndex("_id"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String password = cursor.getString(cursor.getColumnIndex("secret"));
        String token = cursor.getString(cursor.getColumnIndex("sid"));
        long timeConnect = cursor.getLong(cursor.getColumnIndex("connection_time"));
        boolean isKeepLogin = cursor.getShort(cursor.getColumnIndex("keepLogin")) == 1;

        return new Connection(connectionId, email, password, token, timeConnect, isKeepLogin);
    }
}
