/*
 * Stores appointments (RendezVous) in the medical_test table and reads them back. Every query
 * turns its rows into objects through parse. Lookups match either date_time, held as milliseconds
 * and bounded by UTC midnights, or the yyyy-MM-dd text in string_date, which the methods ending in
 * 2 use. synchronize replaces the whole table in one transaction through truncate and
 * insertOrUpdate. One lazily created instance holds a writable database from DatabaseOpenHelper.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.RendezVous;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.RendezVousTable;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.utils.date.UDate;

public class RendezVousDS {

	private static final String TAG = "RendezVousDS";

	private static RendezVousDS instance;

	private DatabaseOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

    /**
     * 86,400,000 ms. It is used to round timestamps down to a UTC midnight and to size day and
     * month ranges.
     */
    private static final long millisInADay = 1000l * 60l * 60l * 24l;

	public static RendezVousDS getInstance(){
		if (instance == null)
			instance = new RendezVousDS();
		
		return instance;
	}

	private RendezVousDS(){
		dbOpenHelper = DatabaseOpenHelper.getInstance();
		db = dbOpenHelper.getWritableDatabase();
	}

	/**
	 * The caller must already have moved the cursor onto a row. The date comes from string_date
	 * when that text parses, otherwise from the stored date_time milliseconds.
	 */
	private RendezVous parse(Cursor cursor) {
		RendezVous result = new RendezVous();
		result.setId(cursor.getLong(cursor.getColumnIndex("id")));
		result.setStringDate(cursor.getString(cursor.getColumnIndex("string_date")));
		SimpleDateFormat simpleDateFormat = WSUtils.newDateFormatter();
		SimpleDateFormat simpleDateFormatDayTime = WSUtils.newDateTimeFormatter();
		try {
			result.setDate(simpleDateFormat.parse(result.getStringDate()));
		} catch (Exception e){
			result.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date_time"))));
			Log.e(TAG, e.getMessage(), e);
		}
		int columnIdx = cursor.getColumnIndex("hour");
		// When hour or minute is NULL, the object keeps its own default for that field.
		if (!cursor.isNull(columnIdx))
			result.setHour(cursor.getInt(columnIdx));
		columnIdx = cursor.getColumnIndex("minute");
		if (!cursor.isNull(columnIdx))
			result.setMinute(cursor.getInt(columnIdx));

        result.setType(RendezVous.Type.get(cursor.getInt(cursor.getColumnIndex("type"))));
		result.setStatus(RendezVous.Status.get(cursor.getInt(cursor.getColumnIndex("status"))));
		result.setName(cursor.getString(cursor.getColumnIndex("name")));
        result.setAdvices(cursor.getString(cursor.getColumnIndex("advices")));
        String advicesDateStr = cursor.getString(cursor.getColumnIndex("advices_read_str_date"));
        result.setAdvicesReadStringDate(advicesDateStr);
        // A NULL or unparseable read date is only logged, and the read date stays unset.
        try {
            result.setAdvicesReadDate(simpleDateFormatDayTime.parse(advicesDateStr));
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }

		return result;
	}

    /**
     * Takes the calendar day of the given date in the device time zone. It returns rows whose
     * date_time falls within that same day counted in UTC.
     */
    public List<RendezVous> findByDay(Date day){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance();
        calendar.setTimeZone(UDate.utcTimeZone());
        // set keeps the current time of day from getInstance, so the next lines round it away.
        calendar.set(year, month, dayOfMonth);

        long dateTime = calendar.getTime().getTime();
        // Subtracting the remainder modulo a day rounds down to UTC midnight. For example,
        // 190,800,000 ms (2 days 5 h) becomes 172,800,000.
        long carry = dateTime % millisInADay;
        dateTime = dateTime - carry;

        List<RendezVous> retResult = new ArrayList<RendezVous>();

        String selection =  "date_time" + " between ? and ?";
        // Both bounds are inclusive and cover exactly one day: midnight through midnight +
        // 86,399,999.
        String[] selectionArgs = new String[]{String.valueOf(dateTime), String.valueOf(dateTime + millisInADay - 1)};

        Cursor cursor = null;

        try{
            cursor = db.query("medical_test", RendezVousTable.COLUMNS, selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    RendezVous rendezVous = parse(cursor);
                    retResult.add(rendezVous);
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return  retResult;
    }

	/**
	 * The day is formatted in the device time zone, and only rows whose string_date equals that
	 * exact text are returned.
	 */
	public List<RendezVous> findByDay2(Date day){
		List<RendezVous> retResult = new ArrayList<RendezVous>();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
		String _day = simpleDateFormat.format(day);

		String selection =  "string_date" + " = ?";
		String[] selectionArgs = new String[]{_day};

		Cursor cursor = null;

		try{
			cursor = db.query("medical_test", RendezVousTable.COLUMNS, selection, selectionArgs, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()){
					RendezVous rendezVous = parse(cursor);
					retResult.add(rendezVous);
				}
			} 
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return  retResult;
	}
	
	/**
	 * Rows are ordered by date_time, ascending. An empty table gives an empty list.
	 */
	public List<RendezVous> findAll(){
		List<RendezVous> retResult = new ArrayList<RendezVous>();

		Cursor cursor = null;

		try{
			cursor = db.query("medical_test", RendezVousTable.COLUMNS, null, null, null, null, "date_time");

			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()){
					RendezVous rendezVous = parse(cursor);
					retResult.add(rendezVous);
				}
			} 
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return  retResult;
	}

	/**
	 * Returns null when no row has this id. If several rows share it, only the first is parsed.
	 */
	public RendezVous findById(long id){
		RendezVous retResult = null;

		String[] selectionsArgs = new String[1];

		selectionsArgs[0] = String.valueOf(id);

		Cursor cursor = null;
		try {
			cursor = db.query("medical_test", RendezVousTable.COLUMNS, "id" + " = ?",
					selectionsArgs, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				retResult = parse(cursor);
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}

		return retResult;
	}

	
	public List<RendezVous> getInMonth(int month /* start from 0 */, int year){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(UDate.utcTimeZone());
		calendar.set(year, month, 1);
		// The number of days in that month, for example 29 for February in a leap year.
		long numberOfDays = calendar.getActualMaximum(Calendar.DATE);
		long dateTime = calendar.getTime().getTime();
		// Rounds down to UTC midnight of the first day, as findByDay does.
		long carry = dateTime % millisInADay;
		dateTime = dateTime - carry;

		List<RendezVous> retResult = new ArrayList<RendezVous>();
		
		String selection =  "date_time" + " between ? and ?";
		String[] selectionsArgs = new String[2];
		selectionsArgs[0] = String.valueOf(dateTime);
		// The upper bound is one millisecond before midnight after the last day, and it is
		// inclusive. For example, a 30-day month gives start + 30 × 86,400,000 ms - 1.
		selectionsArgs[1] = String.valueOf(dateTime + numberOfDays * millisInADay - 1);

		Cursor cursor = null;
		
		try{
			cursor = db.query("medical_test", RendezVousTable.COLUMNS, selection, selectionsArgs, null, null, "date_time");
			
			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()){
					RendezVous rendezVous = parse(cursor);
					retResult.add(rendezVous);
				}
			} 
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return  retResult;
	}

	/**
	 * Builds yyyy-MM-dd bounds for the first and last day of the month. BETWEEN on the text works
	 * as a date range because that format sorts in date order.
	 */
	public List<RendezVous> getInMonth2(int month /* start from 0 */, int year){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(UDate.utcTimeZone());
		calendar.set(year, month, 1);
		int numberOfDays = calendar.getActualMaximum(Calendar.DATE);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
		String from = simpleDateFormat.format(calendar.getTime());
		// The same calendar is reused and moved to the last day of the month.
		calendar.set(year, month, numberOfDays);
		String to = simpleDateFormat.format(calendar.getTime());

		List<RendezVous> retResult = new ArrayList<RendezVous>();

		String selection =  "string_date" + " between ? and ?";
		String[] selectionsArgs = new String[2];
		selectionsArgs[0] = from;
		selectionsArgs[1] = to;

		Cursor cursor = null;

		try{
			cursor = db.query("medical_test", RendezVousTable.COLUMNS, selection, selectionsArgs, null, null, "date_time");

			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()){
					RendezVous rendezVous = parse(cursor);
					retResult.add(rendezVous);
				}
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return  retResult;
	}

	
	/**
	 * Returns one Date per row, ordered by date_time. A day with several appointments appears
	 * several times.
	 */
	public List<Date> getDatesInMonth(int month /* start from 0 */, int year){
		List<RendezVous> rendezVous = getInMonth2(month, year);
		List<Date> retResult = new ArrayList<Date>(rendezVous.size());
		for (RendezVous rendevuousLine : rendezVous){
			retResult.add(rendevuousLine.getDate());
		}
		
		return retResult;
	}


	/**
	 * Maps every field to its column. getDate must be non-null, because its millis fill date_time.
	 */
	private ContentValues getContentValues(RendezVous rendezVous) {
		ContentValues retResult = new ContentValues();
		retResult.put("id", rendezVous.getId());
		retResult.put("date_time", rendezVous.getDate().getTime());
		retResult.put("string_date", rendezVous.getStringDate());
		retResult.put("hour", rendezVous.getHour());
		retResult.put("minute", rendezVous.getMinute());
		// type is stored through getValue and status through getIndex. These match Type.get and
		// Status.get in parse.
		retResult.put("type", rendezVous.getType().getValue());
		retResult.put("status", rendezVous.getStatus().getIndex());
		retResult.put("name", rendezVous.getName());
        retResult.put("advices", rendezVous.getAdvices());
        retResult.put("advices_read_str_date", rendezVous.getAdvicesReadStringDate());

		return retResult;
	}
	
	/**
	 * With CONFLICT_REPLACE, a row that breaks a uniqueness constraint takes the place of the
	 * existing row instead of failing.
	 */
	public boolean insertOrUpdate(RendezVous rendezVous) {
		ContentValues values = getContentValues(rendezVous);
		// insertWithOnConflict returns the row id, or -1 on failure
		return (-1 != db.insertWithOnConflict("medical_test", null, values, SQLiteDatabase.CONFLICT_REPLACE));
	}
	
	/**
	 * Replaces the table's contents with the list. Returns true when setTransactionSuccessful was
	 * reached without an exception. Results of individual inserts are not checked.
	 */
	public synchronized boolean synchronize(List<RendezVous> rendezvousLines){
        boolean retResult = false;

        // Existing rows are cleared even when the list is null or empty. In that case
        // false is returned and the table is left empty.
		if (rendezvousLines == null || rendezvousLines.isEmpty()) {
			truncate();
			return retResult;
		}

		try{
			db.beginTransaction();
			// Truncating inside the transaction makes the clear and the inserts commit or roll
			// back together.
			truncate();

			for (RendezVous rendezvousLine : rendezvousLines){
				insertOrUpdate(rendezvousLine);
			}
			db.setTransactionSuccessful();

            retResult = true;
		} catch (Exception e){
			LogEntry entry = new LogEntry();
			entry.type = "Exception";
			entry.data = e;
			if (RemoteConfig.remoteLoggingEnabled)
				RemoteLog.write(entry);
			LogDS.getInstance().write(entry);
		}finally {
			// If an exception was thrown, setTransactionSuccessful was skipped and endTransaction
			// rolls back the truncate and the inserts.
			db.endTransaction();
		}
        return retResult;
	}

	/**
	 * Stores when the appointment's advices were read. The id is no key of the table, so the row
	 * is updated in place rather than written again through insertOrUpdate, which would add a
	 * second row.
	 */
	public synchronized void updateAdvicesReadDate(long id, String advicesReadStrDate){
		ContentValues values = new ContentValues();
		values.put("advices_read_str_date", advicesReadStrDate);

		// Every row with this id gets the new value; if none matches, nothing changes.
		db.update("medical_test", values, "id = ?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Returns the earliest date_time at or after the given instant, including that instant.
	 */
	public Date getNextRendezVousDateAfter(Date date){
		Date retResult = null;

		long dateTime = date.getTime();
		String[] selection = new String[] {String.valueOf(dateTime)};
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT MIN(" + "date_time" + ") AS next_rendezvous_date"
					+ " FROM " + "medical_test"
					+ " WHERE " + "date_time" + " >= ?", selection);
			if (cursor != null && cursor.moveToFirst()){
				// MIN over no matching rows still yields one row holding NULL, so null is returned
				// when nothing qualifies.
				if (!cursor.isNull(0)){
					long dateValue = cursor.getLong(0);
					retResult = new Date(dateValue);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return retResult;
	}

	/**
	 * Works at day granularity on string_date, so an appointment earlier on the same day still
	 * counts. A parse failure is logged and yields null.
	 */
	public Date getNextRendezVousDateAfter2(Date date){
		Date retResult = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);

		String _date = simpleDateFormat.format(date);
		String[] selection = new String[] {_date};
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT MIN(" + "string_date" + ") AS next_rendezvous_date"
					+ " FROM " + "medical_test"
					+ " WHERE " + "string_date" + " >= ?", selection);
			if (cursor != null && cursor.moveToFirst()){
				if (!cursor.isNull(0)){
					String dateValue = cursor.getString(0);
					// Parsing the yyyy-MM-dd text gives midnight of that day in the device time
					// zone.
					retResult = simpleDateFormat.parse(dateValue);
				}
			}
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return retResult;
	}


	/**
	 * Returns null when no appointment falls on or after the date's day. Otherwise it counts the
	 * days from timestamp to that day with Utils.daysBetween.
	 */
	public Integer getDaysToNextRendezVousAfter(Date date, Date timestamp){
		Date nextDate = getNextRendezVousDateAfter2(date);
		if (nextDate == null)
			return null;

		Calendar calendarTimestamp = Calendar.getInstance();
		calendarTimestamp.setTime(timestamp);
		Calendar calendarEndDate = Calendar.getInstance();
		calendarEndDate.setTime(nextDate);

		return Utils.daysBetween(calendarTimestamp, calendarEndDate);
	}


    /*
       Delete al entries from local rendevous
     */
    public void truncate() {

		// Empties the table and, through sqlite_sequence, resets its AUTOINCREMENT counter, as
		// RemoteConfigDS.truncate does.
		db.delete("medical_test", null, null);
		db.delete("sqlite_sequence", "name=?", new String[]{"medical_test"});
	}

	
}
