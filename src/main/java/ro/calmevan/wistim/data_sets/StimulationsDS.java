/*
 * Reads and writes stimulation rows in the local SQLite database through one shared instance,
 * which opens its writable handle when it is first created. parse turns rows into Stimulation
 * objects and getContentValues turns objects into column values, and every query, insert, update
 * and sync method goes through that pair. Two sync paths load a server list. synchronize empties
 * the table and reinserts every item in one transaction, while synchronize_old merges by id and
 * then deletes stored ids that are missing from the list. The summary column is written only
 * through setStimulationSummary.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.Stimulation;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.StimulationTable;

public class StimulationsDS {
	private static final String TAG = "StimulationsDS";
	private static StimulationsDS instance;
	/**
	 * Field initializers run in the private constructor, so the first getInstance call opens the
	 * writable database and every later call reuses this handle.
	 */
	private DatabaseOpenHelper dbOpenHelper = DatabaseOpenHelper.getInstance();
	private SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

	/**
	 * Creates the single instance on the first call; later calls return the same object and its
	 * shared database handle.
	 */
	public static StimulationsDS getInstance() {
		if (instance == null) {
			instance = new StimulationsDS();
		}
		return instance;
	}

	private StimulationsDS() {
	}

	/**
	 * Maps the cursor's current row to a Stimulation, so the caller must already have moved the
	 * cursor onto a row. Dates are stored as epoch milliseconds, and the four nullable date
	 * columns are left unset on the object when NULL rather than turned into a zero date.
	 */
	private Stimulation parse(Cursor c) {
		Stimulation s = new Stimulation();
		s.setId(c.getLong(c.getColumnIndex("_id")));
		s.setPatientId(c.getLong(c.getColumnIndex("patient_id")));
		s.setDoctorId(c.getLong(c.getColumnIndex("doctor_id")));
		s.setStartDate(new Date(c.getLong(c
				.getColumnIndex("start_date"))));
		int index = c.getColumnIndex("end_date");
		if (!c.isNull(index)) {
			s.setEndDate(new Date(c.getLong(index)));
		}

		index = c.getColumnIndex("validation_date");
		if (!c.isNull(index)) {
			s.setValidationDate(new Date(c.getLong(index)));
		}

		index = c.getColumnIndex("main_op_date");
		if (!c.isNull(index)) {
			s.setMainOperationDate(new Date(c.getLong(index)));
		}

		// last_update is carried in the dateS1 field, and getContentValues writes it back to the
		// same column.
		index = c.getColumnIndex("last_update");
		if (!c.isNull(index)) {
			s.setDateS1(new Date(c.getLong(index)));
		}

		s.setTypeAMP(c.getString(c.getColumnIndex("type_amp")));
		s.setProtocol(c.getString(c.getColumnIndex("protocol")));
		s.setRank(c.getString(c.getColumnIndex("rank")));
		// status holds the enum's index, the same value that getContentValues stores from
		// getIndex.
		s.setStatus(Stimulation.Status.get(c.getInt(c
				.getColumnIndex("status"))));
		s.setInitialDose(c.getString(c
				.getColumnIndex("initial_dose")));
		s.setEmbryoCount(c.getInt(c
				.getColumnIndex("embryo_count")));
		s.setSummary(c.getString(c.getColumnIndex("summary")));
		s.setResult(c.getString(c.getColumnIndex("result")));
		return s;
	}

	/**
	 * Returns the row with the given id, or null when none matches; only the first matching row is
	 * parsed.
	 */
	public Stimulation findById(long id) {
		// This filters on "_id", like the other queries in this class.
		String selection = "_id = ?";
		String[] selectionArgs = { String.valueOf(id) };

		Cursor c = null;
		Stimulation stimulation = null;

		try {
			c = db.query("stimulation", StimulationTable.COLUMNS,
					selection, selectionArgs, null, null, null);
			if (c != null && c.getCount() > 0) {
				// From the initial before-first position, moveToNext lands on the first row.
				c.moveToNext();
				stimulation = parse(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return stimulation;
	}

	/**
	 * Returns every stored stimulation in no requested order; an empty table gives an empty list,
	 * never null.
	 */
	public List<Stimulation> findAll() {
		Cursor c = null;
		List<Stimulation> list = new ArrayList<Stimulation>();

		try {
			c = db.query("stimulation", StimulationTable.COLUMNS,
					null, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					Stimulation s = parse(c);
					list.add(s);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

    /**
     * Gets the stimulations that are archived or have the main operation or end date passed,
     * and that have a result or the post stop or end date passed.
     * @return matching stimulations, newest main operation first.
     */
    public List<Stimulation> findArchived() {
        List<Stimulation> list = new ArrayList<Stimulation>();
        // One timestamp in epoch milliseconds is bound to all four date comparisons, so every row
        // is judged against the same instant.
        String timeNow = String.valueOf(new Date().getTime());

        // Example: a row whose status is not archived, with main_op_date one day before now and
        // result NULL, matches only if post_stop_date or end_date is also at or before now. A row
        // with a result and an end_date before now matches both groups.
        String selection =
                " ( " +
                    "status = ? " + // is archived
                    " OR main_op_date <= ? " + // or passed the main operation
                    " OR end_date <= ? " +
                " ) " +
                " AND ( " +
                    "result IS NOT NULL " +  // has a result or a post stop past
                    " OR post_stop_date <= ? " +
                    " OR end_date <= ? " +
                " ) ";

        // Argument order follows the placeholders: the archived index first, then the same
        // timestamp for main_op_date, end_date, post_stop_date and end_date.
        String[] selectionArgs = {
                Integer.toString(Stimulation.Status.ARCHIVED.getIndex()),
                timeNow,
                timeNow,
                timeNow,
                timeNow};

        Cursor cursor = null;
        try {
            // SQLite sorts NULL as the smallest value, so in DESC order rows with no main_op_date
            // come after all dated ones.
            cursor = db.query("stimulation",
                    StimulationTable.COLUMNS,
                    selection,
                    selectionArgs,
                    null, null,
                    "main_op_date DESC, start_date DESC ");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Stimulation stimulation = parse(cursor);
                    list.add(stimulation);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

	/**
	 * Merges a server list into the table by id. Existing rows are updated, or removed when
	 * flagged deleted; new ids are inserted; afterwards stored ids absent from the list are
	 * deleted. A null or empty list returns false with no change. Otherwise the method returns
	 * true even when the merge transaction rolled back, because the exception is only logged.
	 */
	public boolean synchronize_old(List<Stimulation> list) {
		if (list == null || list.isEmpty()) {
			return false;
		}

		int listLength = list.size();
		ArrayList<Long> listIds = new ArrayList<Long>(listLength);

		Long[] ids = new Long[listLength];
		for (Stimulation stimulation : list) {
			listIds.add(stimulation.getId());
		}
		listIds.toArray(ids);

		// Stored ids are collected before any write, so rows inserted by the merge below are never
		// candidates here. Example: stored {1, 2, 3} and incoming {2, 4} give deleteList {1, 3}.
		List<Long> deleteList = new ArrayList<Long>();
		for (Long id : getIds()) {
			if (!listIds.contains(id)) {
				deleteList.add(id);
			}
		}

		// Looked up before the transaction; each incoming id maps to whether it was already
		// stored.
		HashMap<Long, Boolean> stimulationsExists = exists(ids);

		try {
			// An exception stops the loop, and endTransaction without setTransactionSuccessful
			// rolls back every change made inside the transaction.
			db.beginTransaction();
			for (Stimulation stimulation : list) {
				if (stimulationsExists.get(stimulation.getId())) {
					if (stimulation.isDeleted()) {
						delete(stimulation.getId());
					} else {
						update(stimulation);
					}
				} else { // does not exist
					insert(stimulation);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
            LogEntry data = new LogEntry();
            data.type = "Exception";
            data.data = ex;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(data);
            }
            LogDS.getInstance().write(data);
		} finally {
			db.endTransaction();
		}

		// remove stored rows that are absent from the incoming list
		if (!deleteList.isEmpty()) {
			// This delete runs outside the transaction, so it happens whether or not the merge
			// above committed.
			Long[] deleteIds = new Long[deleteList.size()];
			deleteList.toArray(deleteIds);
			delete(deleteIds);
		}

		return true;
	}

	/**
	 * Replaces the whole table with the given list. Null returns false, and an empty list leaves
	 * the table empty and returns true. Truncation and inserts share one transaction, so an
	 * exception also rolls back the truncation, keeps the old rows and returns false.
	 */
	public boolean synchronize(List<Stimulation> list) {
		if (list == null) {
			return false;
		}

		try {
			db.beginTransaction();
			// clean tables
			truncate();
			for (Stimulation item : list) {
				insertOrUpdate(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
            LogEntry data = new LogEntry();
            data.type = "Exception";
            data.data = ex;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(data);
            }
            LogDS.getInstance().write(data);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Builds the column values used by insert, update and insertOrUpdate. Null dates are omitted
	 * rather than stored as NULL, so update keeps whatever those columns already held. summary is
	 * never included. start_date and status must be non-null or this throws.
	 */
	private ContentValues getContentValues(Stimulation stimulation) {
		ContentValues values = new ContentValues();
		values.put("_id", stimulation.getId());
		values.put("patient_id", stimulation.getPatientId());
		values.put("doctor_id", stimulation.getDoctorId());
		values.put("start_date", stimulation.getStartDate()
				.getTime());
		if (stimulation.getEndDate() != null) {
			values.put("end_date", stimulation.getEndDate()
					.getTime());
		}

		if (stimulation.getValidationDate() != null) {
			values.put("validation_date", stimulation
					.getValidationDate().getTime());
		}

		if (stimulation.getMainOperationDate() != null) {
			values.put("main_op_date", stimulation
					.getMainOperationDate().getTime());
		}

		if (stimulation.getDateS1() != null) {
			values.put("last_update", stimulation.getDateS1()
					.getTime());
		}

		values.put("type_amp", stimulation.getTypeAMP());
		values.put("protocol", stimulation.getProtocol());
		values.put("rank", stimulation.getRank());
		values.put("status", stimulation.getStatus().getIndex());

		values.put("initial_dose", stimulation.getInitialDose());
		values.put("embryo_count", stimulation.getEmbryoCount());
		values.put("result", stimulation.getResult());
		return values;
	}

	/**
	 * Returns the new row id, or -1 on an error such as an existing _id, because
	 * SQLiteDatabase.insert reports failures this way instead of throwing.
	 */
	public long insert(Stimulation stimulation) {
		ContentValues values = getContentValues(stimulation);
		long id = db.insert("stimulation", null, values);
		return id;
	}

	/**
	 * CONFLICT_REPLACE deletes any row holding the same _id before inserting, so columns not in
	 * the values, such as summary, take their column defaults.
	 */
	public boolean insertOrUpdate(Stimulation stimulation) {
		ContentValues values = getContentValues(stimulation);
		long id = db.insertWithOnConflict("stimulation", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		return (1 == id);
	}

	/**
	 * True only when exactly one row with this _id was changed; an unknown id changes nothing and
	 * yields false.
	 */
	public boolean update(Stimulation stimulation) {
		ContentValues values = getContentValues(stimulation);
		String whereClause = "_id = ?";
		String[] whereArgs = { Long.toString(stimulation.getId()) };

		int count = db.update("stimulation", values, whereClause,
				whereArgs);
		return count == 1;
	}

	/**
	 * Ids are joined into the SQL text, e.g. ids 3 and 7 give DELETE FROM stimulation WHERE _id IN
	 * (3, 7). A SQLException is logged locally, and remotely when enabled, then swallowed, so
	 * callers get no failure signal.
	 */
	public void delete(Long... ids) {
		String sql = String.format("DELETE FROM %1$s WHERE %2$s IN (%3$s)",
				"stimulation", "_id",
				TextUtils.join(", ", ids));
		try {
			db.execSQL(sql);

		}  catch (SQLException e) {
            LogEntry data = new LogEntry();
            data.type = "Exception";
            data.data = e;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(data);
            }
            LogDS.getInstance().write(data);
		}
	}

	/**
	 * Every requested id starts as false, and only ids the query returns flip to true. Example:
	 * asking for 4 and 9 with only 4 stored yields {4=true, 9=false}.
	 */
	public HashMap<Long, Boolean> exists(Long... ids) {
		HashMap<Long, Boolean> map = new HashMap<Long, Boolean>(ids.length);
		for (Long id : ids) {
			map.put(id, false);
		}

		String sql = String.format("SELECT %1s FROM %2s WHERE %3s IN (%4s)",
				"_id", "stimulation", "_id",
				TextUtils.join(", ", ids));

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					map.put(id, true);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * Returns every stored _id; the list is empty when the table is empty.
	 */
	public List<Long> getIds() {
		String sql = String.format("SELECT %1s FROM %2s", "_id",
				"stimulation");
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					ids.add(id);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Removes every row and the table's entry in sqlite_sequence, which resets the AUTOINCREMENT
	 * counter SQLite keeps for it.
	 */
	public void truncate() {
		db.delete("stimulation", null, null);
		db.delete("sqlite_sequence", "name=?",
				new String[] { "stimulation" });
	}

	/**
	 * Returns summary of a treatment. The summary contains a longer text.
	 * 
	 * @param stimulationId
	 *            Id of stimulation.
	 * @return The summary, null if no summary.
	 */
	public String getStimulationSummary(long stimulationId) {
		String[] selectionArgs = { String.valueOf(stimulationId) };
		String[] columns = { "summary" };
		String selection = "_id = ?";

		Cursor cursor = null;
		String summary = null;

		try {
			cursor = db.query("stimulation", columns, selection,
					selectionArgs, null, null, null);
			// With no matching row, summary stays null; a matching row whose summary is NULL also
			// returns null through getString.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				summary = cursor.getString(cursor
						.getColumnIndex("summary"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return summary;
	}

	/**
	 * Sets the summary of given treatment.
	 * 
	 * @param stimulationId
	 *            Id of stimulation.
	 * @param summary
	 *            The string value of summary.
	 * @return true if the value was set, false otherwise.
	 */
	public boolean setStimulationSummary(final long stimulationId,
			final String summary) {
		// Only the summary column is set, so the row's other columns keep their values.
		ContentValues values = new ContentValues();
		values.put("summary", summary);

		String selection = "_id = ?";
		String[] selectionArgs = { String.valueOf(stimulationId) };

		int rowsCount = db.update("stimulation", values, selection,
				selectionArgs); // exactly one row must be affected.

		return rowsCount == 1;
	}

}
