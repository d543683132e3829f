/*
 * Looks up one medicament row by its _id and maps it to a Medicament. A single shared instance
 * keeps a database handle from DatabaseOpenHelper and reuses it for every query.
 */
package ro.calmevan.wistim.data_sets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ro.calmevan.wistim.data_model.Medicament;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.MedicamentTable;

/**
 * Read access to the medicament table, the generic catalogue the older (V2) treatment points at
 * through Posology.
 */
public class MedicamentsDS {
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static MedicamentsDS instance = null;

    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static MedicamentsDS getInstance() {
        if (instance == null) {
            instance = new MedicamentsDS();
        }
        return instance;
    }

    private MedicamentsDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        // Opened once, when the instance is created; findById reuses this handle.
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Maps the row the cursor is on, so the caller must first move onto a row. Columns are found
     * by name, so their order in MedicamentTable.COLUMNS does not matter.
     */
    private Medicament parse(Cursor cursor) {
        Medicament medicament = new Medicament();

        medicament.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        medicament.setName(cursor.getString(cursor.getColumnIndex("name")));
        medicament.setAdministration(cursor.getString(cursor.getColumnIndex("administration")));
        medicament.setDosing(cursor.getString(cursor.getColumnIndex("dosing")));
        medicament.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
        medicament.setUnitBo(cursor.getString(cursor.getColumnIndex("unit_bo")));
        medicament.setCategoryId(cursor.getLong(cursor.getColumnIndex("category_id")));
        medicament.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        medicament.setMode(cursor.getString(cursor.getColumnIndex("mode")));
        medicament.setVideoUrl(cursor.getString(cursor.getColumnIndex("video_url")));
        medicament.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));

        return medicament;
    }

    public Medicament findById(long id) {
        Medicament medicament = null;
        Cursor cursor = null;

        try {
            // The id is bound as a selection argument rather than joined into the SQL text.
            cursor = db.query("medicament",
                    MedicamentTable.COLUMNS,
                    "_id = ?",
                    new String[] { String.valueOf(id) },
                    null,
                    null,
                    null);

            // With no matching row, medicament stays null and that null is returned. Only the
            // first matching row is read.
            if (cursor != null && cursor.getCount() > 0) {
                // A new cursor sits before the first row; parse would fail without this move.
                cursor.moveToNext();
                medicament = parse(cursor);
            }
        }
        finally {
            // Closing in finally releases the cursor even when parse throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return medicament;
    }
}
