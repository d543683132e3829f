/*
 * Keeps the local SQLite "posology" table in step with lists of Posology objects, using one
 * writable database handle that is opened when the single instance is first requested. Reads turn
 * each cursor row into a Posology through parse, which also loads the linked medicament through
 * MedicamentsDS. synchronize replaces the whole table with a given list. The setSeenDate and
 * setValidationDate variants stamp a timestamp on rows chosen in one of three ways: by a list of
 * ids, by a millisecond day window on treatment_date, or by the formatted treatment_str_date text.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Posology;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.PosologyTable;

public class PosologyDS {
	private static final String TAG = "PosologyDS";
	/**
	 * 86,400,000 fits in an int, but the day arithmetic below adds it to long values, so the sums
	 * cannot overflow.
	 */
	private static final int millisInADay =  24*60*60*1000;
	private static PosologyDS instance = null;
	private DatabaseOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	/**
	 * The first call builds the object, and its constructor opens the database. Every later call
	 * returns that same object and handle.
	 */
	public static PosologyDS getInstance() {
		if (instance == null) {
			instance = new PosologyDS();
		}
		return instance;
	}
	private PosologyDS() {
		dbOpenHelper = DatabaseOpenHelper.getInstance();
		db = dbOpenHelper.getWritableDatabase();
	}
	/**
	 * Columns are looked up by name, so the cursor must contain every column read here. Both
	 * queries below pass PosologyTable.COLUMNS. When seen_date or validation_date is NULL, that
	 * field is left unset, and a NULL medicament_id leaves the medicament unset.
	 */
	private Posology parse(Cursor cursor) {
		Posology entry = new Posology();
		
		entry.setId(cursor.getLong(cursor.getColumnIndex("id")));
		entry.setStimulationId(cursor.getLong(cursor.getColumnIndex("stimulation_id")));
		entry.setDate(new Date(cursor.getLong(cursor.getColumnIndex("treatment_date"))));
		entry.setStrDate(cursor.getString(cursor.getColumnIndex("treatment_str_date")));
		int i;
		i = cursor.getColumnIndex("seen_date");
		if(!cursor.isNull(i)){
			entry.setDateSeen(new Date(cursor.getLong(i)));
		}
		i = cursor.getColumnIndex("validation_date");
		if(!cursor.isNull(i)){
			entry.setValidationDate(new Date(cursor.getLong(i)));
		}
		entry.setStrDosageAndSchedule(cursor.getString(cursor.getColumnIndex("dosage_and_schedule")));
		entry.setDosage(cursor.getString(cursor.getColumnIndex("dosage")));
		entry.setSchedule(cursor.getString(cursor.getColumnIndex("schedule")));
		Long medicamentId = null;
		i = cursor.getColumnIndex("medicament_id");
		if(!cursor.isNull(i)){
			medicamentId = cursor.getLong(i);
		}
		if(medicamentId != null){
			// Each parsed row with a medicament costs one extra lookup through MedicamentsDS.
			entry.setMedicament(MedicamentsDS.getInstance().findById(medicamentId));
		}
		return entry;
	}
	
	public List<Posology> findByDay2(Date day){
		List<Posology> result = new ArrayList<Posology>();
		// The match is on stored text, so treatment_str_date rows only match if they were saved in
		// this same yyyy-MM-dd form.
		String dayString = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale).format(day);
		String[] whereArgs = new String[]{
			dayString
		};
		String selection = "treatment_str_date = ?";
		Cursor cursor = null;
		try{
			cursor = db.query("posology",
				PosologyTable.COLUMNS,
				selection,
				whereArgs,
				null,
				null,
				null);
			// With no matching rows the loop is skipped and an empty list is returned, never null.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					result.add(parse(cursor));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public List<Posology> findAll() {
		List<Posology> result = new ArrayList<Posology>();
		Cursor cursor = null;
		try{
			// Rows come back sorted by treatment_date ascending, which is the stored millisecond
			// value.
			cursor = db.query("posology",
				PosologyTable.COLUMNS,
				null,
				null,
				null,
				null,
				"treatment_date");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					result.add(parse(cursor));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public boolean synchronize(List<Posology> entryList) {
		if (entryList==null){
			return false;
		}
		// The table is emptied inside the transaction, so the delete is rolled back if an insert
		// later fails. An empty list still clears every row and returns true, and a null
		// list leaves the table untouched.
		if (entryList.isEmpty()){
			truncate();
			return true;
		}
		try {
			db.beginTransaction();
			truncate();
			for(Posology entry:entryList){
				// Because inserts use replace-on-conflict, an id that appears twice in the list
				// keeps only the later entry. The boolean result is not checked.
				insertOrUpdate(entry);
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e){
			LogEntry logEntry = new LogEntry();
			logEntry.type = "Exception";
			logEntry.data = e;
			if(RemoteConfig.remoteLoggingEnabled){
				RemoteLog.write(logEntry);
			}
			LogDS.getInstance().write(logEntry);
			return false;
		}
		finally {
			db.endTransaction();
		}
		return true;
	}
	
	private boolean insertOrUpdate(Posology entry) {
		ContentValues values = getContentValues(entry);
		long id = db.insertWithOnConflict("posology", null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
		return (1L == id);
	}
	
	private ContentValues getContentValues(Posology entry) {
		ContentValues values = new ContentValues();
		values.put("id", entry.getId());
		values.put("stimulation_id", entry.getStimulationId());	
		values.put("treatment_date", entry.getDate().getTime());	
		values.put("treatment_str_date", entry.getStrDate());	
		// Seen and validation dates are put only when the entry reports them. Otherwise the column
		// is left out of the insert. getDate must not be null, because its time is read
		// unconditionally.
		if(entry.isSeen()){
			values.put("seen_date", entry.getDateSeen().getTime());
		}
		if(entry.isValidated()){
			values.put("validation_date", entry.getValidationDate().getTime());
		}
		values.put("dosage_and_schedule", entry.getStrDosageAndSchedule());
		values.put("dosage", entry.getDosage());
		values.put("schedule", entry.getSchedule());
		if (null != entry.getMedicament()){
			values.put("medicament_id", entry.getMedicament().getId());	
		}
		else {
			// A missing medicament is written as an explicit NULL, which parse reads back as no
			// medicament.
			values.putNull("medicament_id");
		}
		return values;
	}
	
	public boolean setSeenDate(List<Posology> dates, Date seenDate){
		// An empty list returns early. This also keeps dates.get(0) below from failing.
		if(dates.isEmpty()){
			return false;
		}
		int datesLength = dates.size();
		ContentValues values = new ContentValues();
		values.put("seen_date", seenDate.getTime());
		StringBuilder whereClause = new StringBuilder();
		// One placeholder is built per entry. For ids 4, 7, 9 the selection becomes "id in ( ?, ?,
		// ? )" with arguments {"4","7","9"}. The result is true if at least one row was updated.
		whereClause.append("( ?");
		String[] whereArgs = new String[datesLength];
		ArrayList<String> whereArgsList = new ArrayList<String>(datesLength);
		whereArgsList.add(String.valueOf(dates.get(0).getId()));
		for(int i = 1; i < datesLength; i++){
			whereClause.append(", ?");
			whereArgsList.add(String.valueOf(dates.get(i).getId()));
		}
		whereClause.append(" )");
		String selection = "id in " + whereClause.toString();
		whereArgsList.toArray(whereArgs);
		int updatedRows = db.update("posology", values, selection, whereArgs);
		
		return updatedRows > 0;  
	}
	
	public boolean setSeenDate(Date day, Date seenDate){
		long dayMillis = day.getTime();
		// This rounds down to a whole multiple of a day since the epoch, which is midnight UTC.
		// For example, 90,000,000 becomes 86,400,000 and the window ends at 172,799,999. BETWEEN
		// includes both ends.
		dayMillis = dayMillis - dayMillis % millisInADay;
		//after interval the time is 1 millisecond before 00:00:00
		long intervalEndMillis = dayMillis + millisInADay - 1;
		ContentValues values = new ContentValues();
		values.put("seen_date", seenDate.getTime());
		
		String[] whereArgs = new String[]{
			String.valueOf(dayMillis),
			String.valueOf(intervalEndMillis)
		};
		String whereClause = "treatment_date between ? and ? ";
		int updatedRows = db.update("posology", values, whereClause, whereArgs);
		return updatedRows > 0;  
	}
	
	public boolean setSeenDate2(Date day, Date seenDate){
		ContentValues values = new ContentValues();
		values.put("seen_date", seenDate.getTime());
		// Unlike the millisecond window above, this matches the date text formatted in the
		// device's default time zone.
		String date = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale).format(day);
		String whereClause = "treatment_str_date = ? ";
		String[] whereArgs = new String[]{
				date
		};
		int updatedRows = db.update("posology", values, whereClause, whereArgs);
		return updatedRows > 0;  
	}
	
	/**
	 * This works like the id-list setSeenDate but writes validation_date: it builds one
	 * placeholder per id and returns false for an empty list.
	 */
	public boolean setValidationDate(List<Posology> dates, Date validationDate){
		if(dates.isEmpty()){
			return false;
		}
		int datesLength = dates.size();
		ContentValues values = new ContentValues();
		values.put("validation_date", validationDate.getTime());
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("( ?");
		String[] whereArgs = new String[datesLength];
		ArrayList<String> whereArgsList = new ArrayList<String>(datesLength);
		whereArgsList.add(String.valueOf(dates.get(0).getId()));
		for(int i = 1; i < datesLength; i++){
			whereClause.append(", ?");
			whereArgsList.add(String.valueOf(dates.get(i).getId()));
		}
		whereClause.append(" )");
		String selection = "id in " + whereClause.toString();
		whereArgsList.toArray(whereArgs);
		int updatedRows = db.update("posology", values, selection, whereArgs);
		
		return updatedRows > 0;  
	}
	
	public boolean setValidationDate(Date day, Date validationDate){
		long dayMillis = day.getTime();
		// This uses the same UTC day window as setSeenDate(Date, Date). 0 becomes the window 0 to
		// 86,399,999.
		dayMillis = dayMillis - dayMillis % millisInADay;
		//after interval the time is 1 millisecond before 00:00:00
		long intervalEndMillis = dayMillis + millisInADay - 1;
		ContentValues values = new ContentValues();
		values.put("validation_date", validationDate.getTime());
		
		String[] whereArgs = new String[]{
			String.valueOf(dayMillis),
			String.valueOf(intervalEndMillis)
		};
		String whereClause = "treatment_date between ? and ? ";
		int updatedRows = db.update("posology", values, whereClause, whereArgs);
		return updatedRows > 0;  
	}
	
	public boolean setValidationDate2(Date day, Date validationDate){
		ContentValues values = new ContentValues();
		values.put("validation_date", validationDate.getTime());
		// Rows match only when treatment_str_date was stored in this exact yyyy-MM-dd text.
		String date = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale).format(day);
		String whereClause = "treatment_str_date = ? ";
		String[] whereArgs = new String[]{
				date
		};
		int updatedRows = db.update("posology", values, whereClause, whereArgs);
		return updatedRows > 0;  
	}
	
	/**
	 * This removes every posology row and also deletes the table's entry in sqlite_sequence. That
	 * resets the autoincrement counter, if the table has one.
	 */
	public void truncate() {
		db.delete("posology", null, null);
		db.delete("sqlite_sequence", "name=?", new String[]{"posology"});

	}
}
