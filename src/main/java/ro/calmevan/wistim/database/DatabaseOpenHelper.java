/*
 * Opens the app's SQLite database through one shared helper and builds its whole schema from the
 * table classes in this package. initialize must run first: it stores the Context that
 * insertCities later uses to read assets, and getInstance throws until it has. Creation, upgrade
 * and downgrade all reach the same state, every table made anew and the city table reloaded from
 * the CSV asset, so any version change discards stored data. onOpen then sets foreign key and
 * locale behaviour on each open.
 */
package ro.calmevan.wistim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_sets.LogDS;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /* database constants */
    public static final int    DATABASE_VERSION = 59;
    public static final String DATABASE_NAME = "wistim";
    private static final String TAG = "DatabaseOpenHelper";
    private static DatabaseOpenHelper mHelper;
    /**
     * Set only by initialize; insertCities reads its assets through it.
     */
    static Context ctx;


    /**
     * A second call replaces the shared helper with a new one; the old one is not closed here.
     */
    public static void initialize(Context context) {
        DatabaseOpenHelper.ctx = context;
        mHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Throws SQLiteException instead of returning null, so a caller that skipped initialize fails
     * at its first lookup.
     */
    public static DatabaseOpenHelper getInstance() {
        if (mHelper == null) {
            throw new SQLiteException("Database open helper uninitialized.");
        }

        return mHelper;
    }

    /**
     * The constructor does not open the file; SQLiteOpenHelper opens it, running onCreate,
     * onUpgrade or onDowngrade as needed, on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //Create all database tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);

        insertCities(db);
    }

    //Destroy all tables and recreate them
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first lets createTables run plain CREATE TABLE statements, which fail when a
        // table of that name already exists.
        dropTables(db);

        createTables(db);

        insertCities(db);
    }

    //Destroy all tables and recreate them
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);

        createTables(db);

        insertCities(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Foreign key enforcement is a per-connection setting that is not kept in the file, so it
        // is set again on every open.
        db.setForeignKeyConstraintsEnabled(true);
        // Sets the device's default locale as the one SQLite's LOCALIZED collation uses on this
        // connection.
        db.setLocale(Locale.getDefault());
    }

    /**
     * A table added here also needs its DROP in dropTables, or the next upgrade fails when this
     * CREATE meets the table that was kept.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL(ConnectionTable.CREATE);
        db.execSQL(ProfileTable.CREATE);
        db.execSQL(PeriodTable.CREATE);
        db.execSQL(StimulationTable.CREATE);
        db.execSQL(DayTreatmentTable.CREATE);
        db.execSQL(PosologyTable.CREATE);
        db.execSQL(MedicamentCategoryTable.CREATE);
        db.execSQL(MedicamentTable.CREATE);
        db.execSQL(MedicamentV3Table.CREATE);
        db.execSQL(RendezVousTable.CREATE);
        db.execSQL(DoctorTable.CREATE);
        db.execSQL(LabTestTable.CREATE);
        db.execSQL(CityTable.CREATE);
        db.execSQL(MedicalRecordFileTable.CREATE);
        db.execSQL(MessageTable.CREATE);
        db.execSQL(MedicalCenterTable.CREATE);
        db.execSQL(RemoteConfigTable.CREATE);
        db.execSQL(LogTable.CREATE);
        db.execSQL(SubscriptionTable.CREATE);
        db.execSQL(SubscriptionPlansTable.CREATE);
        db.execSQL(InfoFileCategoriesTable.CREATE);
        db.execSQL(InfoFilesTable.CREATE);
        db.execSQL(DoctorInfoFilesTable.CREATE);
        db.execSQL(CategoryFileCountTable.CREATE);
        db.execSQL(ChatTable.CREATE);
        db.execSQL(ChatCategoriesTable.CREATE);
        db.execSQL(FAQTable.CREATE);
        db.execSQL(ChatMessageTable.CREATE);
    }

    /**
     * A DROP built with IF EXISTS, as in the table classes here, skips a table that an older
     * schema never had instead of stopping the rest.
     */
    private static void dropTables(SQLiteDatabase db) {
        db.execSQL(ConnectionTable.DROP);
        db.execSQL(ProfileTable.DROP);
        db.execSQL(PeriodTable.DROP);
        db.execSQL(StimulationTable.DROP);
        db.execSQL(DayTreatmentTable.DROP);
        db.execSQL(PosologyTable.DROP);
        db.execSQL(MedicamentCategoryTable.DROP);
        db.execSQL(MedicamentTable.DROP);
        db.execSQL(MedicamentV3Table.DROP);
        db.execSQL(RendezVousTable.DROP);
        db.execSQL(DoctorTable.DROP);
        db.execSQL(LabTestTable.DROP);
        db.execSQL(CityTable.DROP);
        db.execSQL(MedicalRecordFileTable.DROP);
        db.execSQL(MessageTable.DROP);
        db.execSQL(MedicalCenterTable.DROP);
        db.execSQL(RemoteConfigTable.DROP);
        db.execSQL(LogTable.DROP);
        db.execSQL(SubscriptionTable.DROP);
        db.execSQL(SubscriptionPlansTable.DROP);
        db.execSQL(InfoFileCategoriesTable.DROP);
        db.execSQL(InfoFilesTable.DROP);
        db.execSQL(DoctorInfoFilesTable.DROP);
        db.execSQL(CategoryFileCountTable.DROP);
        db.execSQL(ChatTable.DROP);
        db.execSQL(ChatMessageTable.DROP);
        db.execSQL(FAQTable.DROP);
        db.execSQL(ChatCategoriesTable.DROP);
    }

    private static void insertCities(SQLiteDatabase db) {
        BufferedReader reader;
        String line;

        // SQLiteOpenHelper already runs onCreate and onUpgrade inside its own transaction, so this
        // one is nested: if it ends without setTransactionSuccessful, the whole outer transaction,
        // table creation included, is rolled back.
        db.beginTransaction();

        try {
            // ctx must have been set by initialize; the path is relative to the app's assets
            // folder.
            InputStream is = ctx.getAssets().open("misc/postal_codes.csv");

            reader = new BufferedReader(new InputStreamReader(is));

            ContentValues cv = new ContentValues();

            // readLine returns null at end of file, ending the loop; an empty file inserts no rows
            // and still commits.
            for(line = reader.readLine(); line != null; line = reader.readLine()) {
                // Fields come as postal code, name, country: a line "A,B,C" stores postal code A,
                // name B, country C. split drops trailing empty fields, so "A,B," gives two parts
                // and details[2] throws, which sends control to the catch with no row committed.
                String[] details = line.split(",");

                // Clearing lets one ContentValues serve every row without keys carried over from
                // the line before.
                cv.clear();
                cv.put(CityTable.KEY_POSTAL_CODE, details[0]);
                cv.put(CityTable.KEY_NAME,        details[1]);
                cv.put(CityTable.KEY_COUNTRY_CODE, details[2]);
                // insert returns -1 instead of throwing when a row is rejected, so such a row is
                // skipped and the loop goes on.
                db.insert(CityTable.TABLE_NAME, null, cv);
            }

            cv.clear();

            // Reached only when every line was read without an exception; without it
            // endTransaction rolls back all the inserted rows.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is logged instead of rethrown, so the open call itself does not see
            // it.
            LogEntry log = new LogEntry();
            log.type = "Exception";
            log.data = e;

            // The remote copy is sent only when remote logging is enabled; the local log write
            // below happens in every case.
            if(RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(log);
            }
            LogDS.getInstance().write(log);
        } finally {
            // Runs on success and on failure alike, so each beginTransaction above is always
            // matched.
            db.endTransaction();
        }
    }
}
