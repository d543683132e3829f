/*
 * Local SQLite store for medical centers: lookup by id, listing, and substring search by name.
 * Each row keeps a normalized copy of the name, written with every insert and update. Searches
 * normalize the query the same way, so matching ignores whatever StringNorm.normalize removes.
 * synchronize first checks which incoming ids already exist, then updates or inserts each center
 * inside one transaction, keeping rows not in the list. Errors in search and sync are logged
 * locally, and also remotely when remote logging is on.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.MedicalCenter;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.MedicalCenterTable;
import ro.calmevan.wistim.utils.StringNorm;

public class MedicalCenterDS {
    private static final String TAG = "MedicalCenterDS";

    private static MedicalCenterDS instance;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static MedicalCenterDS getInstance() {
        if (instance == null)
            instance = new MedicalCenterDS();
        return instance;
    }

    private MedicalCenterDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Only id and name are read; name_normalized is used for searching and never mapped back.
     */
    private MedicalCenter parse(Cursor cursor) {
        MedicalCenter medicalCenter = new MedicalCenter();
        medicalCenter.id = cursor.getLong(cursor.getColumnIndex("id"));
        medicalCenter.name = cursor.getString(cursor.getColumnIndex("name"));
        return medicalCenter;
    }

    /**
     * Returns null when no row has this id; otherwise only the first row is parsed.
     */
    public MedicalCenter findById(long id) {
        String selection = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        MedicalCenter medicalCenter = null;
        Cursor cursor = null;
        try {
            cursor = db.query("medical_centers", MedicalCenterTable.COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                medicalCenter = parse(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return medicalCenter;
    }

    public List<MedicalCenter> findAll() {
        List<MedicalCenter> medicalCenters = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("medical_centers", MedicalCenterTable.COLUMNS, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MedicalCenter medicalCenter = parse(cursor);
                    medicalCenters.add(medicalCenter);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return medicalCenters;
    }

    /**
     * The normalized query is wrapped in % for a substring match. For example, a query normalizing
     * to "med" matches any name_normalized containing "med". A % or _ inside the query also acts
     * as a LIKE wildcard. Errors are logged and the rows collected so far are returned.
     */
    public List<MedicalCenter> findByQuery(String query) {
        List<MedicalCenter> medicalCenters = new ArrayList<>();
        String selection = "name_normalized like ?";
        String[] selectionArgs = new String[]{"%"+ StringNorm.normalize(query)+"%"};
        Cursor cursor = null;
        try {
            cursor = db.query("medical_centers", MedicalCenterTable.COLUMNS, selection, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MedicalCenter medicalCenter = parse(cursor);
                    medicalCenters.add(medicalCenter);
                }
            }
        } catch (Exception e) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled)
                RemoteLog.write(logEntry);
            LogDS.getInstance().write(logEntry);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return medicalCenters;
    }

    /**
     * Null or empty input returns false with no database work. Centers already stored are updated,
     * new ones are inserted, and stored centers missing from the list are left as they are.
     */
    public boolean synchronize(List<MedicalCenter> medicalCenters) {
        if (medicalCenters == null || medicalCenters.isEmpty())
            return false;

        // creamos un array con todos los ids de los registros de la lista
        int len = medicalCenters.size();
        ArrayList<Long> ids = new ArrayList<>(len);
        Long [] mcIds = new Long[len];
        for (MedicalCenter medicalCenter : medicalCenters) {
            ids.add(medicalCenter.id);
        }

        // Fills the pre-sized array in list order, so the existence check below receives every
        // incoming id.
        ids.toArray(mcIds);

        // La clave es el id y el valor es un boolean
        // Si el valor es true indica que el registro existe en la BD
        // Sino, que no existe
        HashMap<Long, Boolean> existingRows = exists(mcIds);
        boolean success = true;
        try {
            // Empezamos la transaccion
            db.beginTransaction();
            for (MedicalCenter medicalCenter : medicalCenters) {
                // reviarmos si el registro existe
                boolean exists = existingRows.get(medicalCenter.id);

                // si existe lo actualizamos, sino lo insertamos
                if (exists) {
                    update(medicalCenter);
                }
                else {
                    insert(medicalCenter);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Si se lanzo una excepcion algo ha ido mal, enviamos notificacion y salimos del metodo indicando que la sincronizacion no fue exitosa
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled)
                RemoteLog.write(logEntry);
            LogDS.getInstance().write(logEntry);
            success = false;
        } finally {
            // Commits only if setTransactionSuccessful ran; after an exception, all updates and
            // inserts from this call are rolled back.
            db.endTransaction();
        }
        return success;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(MedicalCenter medicalCenter) {
        ContentValues values = getContentValues(medicalCenter);
        return db.insert("medical_centers", null, values);
    }

    /**
     * True only when exactly one row with this id was changed; zero means no such row.
     */
    public boolean update(MedicalCenter medicalCenter) {
        ContentValues contentValues = getContentValues(medicalCenter);
        String whereClause = "id = ?";
        String [] whereArgs = new String[]{Long.toString(medicalCenter.id)};
        int affectedRows = db.update("medical_centers", contentValues, whereClause, whereArgs);
        return affectedRows == 1;
    }

    /**
     * Each id starts as false and is flipped to true when the IN query returns it. For example,
     * with ids 4 and 9 and only 4 stored, the result is {4=true, 9=false}. Duplicate ids end up as
     * a single key.
     */
    public HashMap<Long, Boolean> exists(Long ... serverIds) {
        // Inicializamos todos los registros con valor false
        // Si un registro ya existe en la base, una vez hecha la consulta,
        // se modifica el valor a true para indicar que existe en la BD
        HashMap<Long, Boolean> serverIdsMap = new HashMap<>(serverIds.length);
        for (Long serverId : serverIds)
            serverIdsMap.put(serverId, false);

        // The ids are joined straight into the SQL text. For ids 4 and 9 the query reads "SELECT
        // id FROM medical_centers WHERE id IN (4, 9)".
        String sql = String.format("SELECT %1s FROM %2s WHERE %3s IN (%4s)", "id", "medical_centers",
                "id", TextUtils.join(", ", serverIds));
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long serverId = cursor.getLong(0);
                    serverIdsMap.put(serverId, true);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return serverIdsMap;
    }

    private ContentValues getContentValues(MedicalCenter medicalCenter) {
        ContentValues values = new ContentValues();
        values.put("id", medicalCenter.id);
        values.put("name", medicalCenter.name);
        // Derived from name on every write, so findByQuery always matches against the current
        // name.
        values.put("name_normalized", StringNorm.normalize(medicalCenter.name));
        return values;
    }
}
