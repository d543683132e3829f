/*
 * Stores and reads menstrual period records in the "periods" SQLite table through one writable
 * database handle, held by a single instance that is created on first use. Each row carries both a
 * millisecond "date" and a "yyyy-MM-dd" string_date. Most lookups come in pairs, one filtering on
 * each column, and parse turns every cursor row back into a Period. Rows that have a server_id are
 * soft-deleted by setting deleted=1, rows without one are removed outright, and cleanup later
 * purges the flagged rows. Month queries can add predicted periods spaced by the average gap, and
 * synchronize merges server records inside one transaction.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Period;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.PeriodTable;
import ro.calmevan.wistim.utils.date.UDate;

public class PeriodDS {
    private static final String TAG = "PeriodDS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. Several methods round a timestamp down to a multiple of
     * this, which gives midnight UTC of that day rather than local midnight.
     */
    private static final long millisInADay = 24 * 60 * 60 * 1000;

    private DatabaseOpenHelper dbOpenHelper;
    /**
     * Opened once in the constructor and reused by every method, so all calls go through the same
     * connection.
     */
    private SQLiteDatabase db;

    private static PeriodDS instance;

    /**
     * Builds the instance on the first call and returns that same object afterwards, so every
     * caller shares the database handle opened in the constructor.
     */
    public static PeriodDS getInstance() {
        if (instance == null) {
            instance = new PeriodDS();
        }

        return instance;
    }

    private PeriodDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * This method inserts a new period into the table.
     * @param period the object to insert
     * @return the row ID of the newly inserted period, or -1 if an error occurred
     */
    public long insert(Period period) {
        // The patient id is written to the profile_id column, and validated is stored as 1 or 0
        // because parse reads it back by comparing with 1.
        ContentValues values = new ContentValues();
        values.put("server_id", period.getServerId());
        values.put("profile_id", period.getPatientId());
        values.put("date", period.getDate().getTime());
        values.put("string_date", period.getStringDate());
        values.put("validated", period.isValidated() ? 1 : 0);

        return db.insert("periods", null, values);
    }

    /**
     * Reports which of the given server ids already have a row. Every id first maps to false, then
     * each server_id returned by one IN query flips to true; for example exists(5L, 9L) with only
     * 9 stored gives {5=false, 9=true}. Rows flagged deleted=1 still count as existing.
     */
    public HashMap<Long, Boolean> exists(Long... serverIds) {

        HashMap<Long, Boolean> retVal = new HashMap<>(serverIds.length);
        for (Long serverId: serverIds) {
            retVal.put(serverId, false);
        }

        final String sqlTemplate = "SELECT %1s FROM %2s WHERE %3s IN (%4s)";
        // The ids are joined as decimal text, so the IN list holds numeric literals such as "5,
        // 9".
        final String sql = String.format(sqlTemplate, "server_id", "periods",
                "server_id", TextUtils.join(", ", serverIds));

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long serverId = cursor.getLong(0);
                    retVal.put(serverId, true);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when the query or a read throws.
            if (cursor != null) { cursor.close(); }
        }

        return retVal;
    }

    public void deleteAround(Date date) {
        deleteAround(date, 15);
    }

    /**
     * Clears every row whose millisecond date falls within the given number of days either side of
     * the date, with both bounds included. Rows never sent to the server (server_id NULL) are
     * deleted, while rows with a server_id are only flagged deleted=1. The return value is both
     * counts added together.
     */
    public int deleteAround(Date date, int days) {
        int noDeleted, noUpdated = 0;

        long time = date.getTime();
        // Drops the time of day in UTC terms, so both window bounds sit on UTC midnights; with the
        // default of 15 days the window is 30 days wide and centred on that midnight.
        long timeInMillis = time - (time % millisInADay);
        Date baseDate = new Date();
        baseDate.setTime(timeInMillis);

        Calendar before = Calendar.getInstance();
        before.setTime(baseDate);
        before.add(Calendar.DAY_OF_MONTH, -days);
        Calendar after = Calendar.getInstance();
        after.setTime(baseDate);
        after.add(Calendar.DAY_OF_MONTH, days);

        long beforeMillis = before.getTimeInMillis();
        long afterMillis = after.getTimeInMillis();

        String[] args = new String[] {
                String.valueOf(beforeMillis),
                String.valueOf(afterMillis)
        };
        // The update that follows uses the opposite server_id condition, so no row is both deleted
        // and flagged, and none is counted twice.
        noDeleted = db.delete("periods", "date BETWEEN ? AND ? AND server_id IS NULL", args);

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        noUpdated = db.update("periods", values, "date BETWEEN ? AND ? AND server_id IS NOT NULL", args);
        return noDeleted + noUpdated;
    }

    public void deleteAround2(Date date) {
        deleteAround2(date, 15);
    }

    /**
     * Applies the same deletion rule as deleteAround but compares string_date. Zero-padded
     * "yyyy-MM-dd" strings with four-digit years sort in calendar order, so BETWEEN on text picks
     * the whole days in the window; for example 2024-03-10 with 15 days gives "2024-02-24" to
     * "2024-03-25".
     */
    public int deleteAround2(Date date, int days) {
        int noDeleted, noUpdated;

        Calendar before = Calendar.getInstance();
        before.setTime(date);
        before.add(Calendar.DAY_OF_MONTH, -days);
        Calendar after = Calendar.getInstance();
        after.setTime(date);
        after.add(Calendar.DAY_OF_MONTH, days);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        String strBefore = sdf.format(before.getTime());
        String strAfter = sdf.format(after.getTime());


        String[] args = new String[] {
                strBefore,
                strAfter
        };
        noDeleted = db.delete("periods", "string_date BETWEEN ? AND ? AND server_id IS NULL", args);

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        noUpdated = db.update("periods", values, "string_date BETWEEN ? AND ? AND server_id IS NOT NULL", args);
        return noDeleted + noUpdated;
    }

    /**
     * Returns every row of the profile, newest first, including soft-deleted ones because no
     * deleted filter is applied. Unlike getAllPeriods, it returns null rather than an empty list
     * when nothing matches.
     */
    public List<Period> getByProfileId(long id) {
        Cursor cursor = null;

        try {
            // gets the candidate
            cursor = db.query("periods", PeriodTable.COLUMNS,
                    "profile_id=?", new String[] {
                            Long.toString(id)
                    }, null, null, "date DESC");

            // Parses and stores the periods data
            List<Period> retVal = null;
            if (cursor != null && cursor.getCount() > 0) {
                retVal = new ArrayList<>();
                while (cursor.moveToNext()) {
                    retVal.add(parse(cursor));
                }
            }

            return retVal;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This method returns all menstrual periods from the table ordered chronologically
     * @return all menstrual periods from the table. Can return a List of size 0, but not null
     */
    public List<Period> getAllPeriods() {
        List<Period> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only rows not flagged as deleted are read, sorted by the millisecond date so the
            // oldest comes first.
            cursor = db.query("periods", PeriodTable.COLUMNS,
                    "deleted = 0",
                    null, null, null,
                    "date");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    all.add(parse(cursor));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return all;
    }

    /**
     * This method returns the provided number of menstrual periods from the table, ordered chronologically
     * @param number the number of periods to return
     * @return the provided number of menstrual periods from the table, ordered chronologically.
     * Can return a List of size 0, but not null - if number <= 0 or if there are no periods
     */
    public List<Period> getLastPeriods(int number) {
        List<Period> last = new ArrayList<>();

        if (number > 0) {
            Cursor cursor = null;
            try {
                // The query takes the newest rows first so that the limit keeps the latest ones;
                // the list is then reversed to oldest first. For example, number 3 over January to
                // April reads April, March and February, which become February, March and April.
                cursor = db.query("periods", PeriodTable.COLUMNS,
                        "deleted = 0",
                        null, null, null,
                        "date DESC",
                        String.valueOf(number));

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        last.add(parse(cursor));
                    }

                    if (last.size() > 1) {
                        Collections.reverse(last);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return last;
    }

    public Period getLastPeriod() {
        // With a limit of one, the only element is the newest non-deleted period, and null is
        // returned when there is none.
        List<Period> lastPeriods = getLastPeriods(1);
        return lastPeriods.isEmpty() ? null : lastPeriods.get(0);
    }

    public Period getById(long id) {
        Cursor cursor = null;

        try {
            // gets the candidate
            cursor = db.query("periods", PeriodTable.COLUMNS,
                    "_id=?", new String[] {
                            Long.toString(id)
                    }, null, null, null);

            // parses the one and only candidate
            Period candidate = null;
            // A Period is returned only when exactly one row has this _id, soft-deleted or not;
            // otherwise the result is null.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                candidate = parse(cursor);
            }

            return candidate;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This method returns the Periods in the specified month
     * @param n N (index of the month, in range 0-11)
     * @return a list of Period objects
     */
    public List<Period> getInMonth(int n, int year, boolean predict) {
        // Lists non-deleted periods whose millisecond date lies in month n of the given year,
        // oldest first, and appends projected periods when predict is set. Calendar.set keeps the
        // current time of day, and the next lines round that away.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, n, 1);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        long time = calendar.getTime().getTime();
        // Rounding down to a multiple of millisInADay gives the UTC midnight of the first day. The
        // end adds daysInMonth whole days minus one millisecond; for example a 30-day month adds
        // 2,591,999,999 ms.
        long timeInMillis = time - (time % millisInADay);
        long startOfMonth = timeInMillis;

        // calculate the last millisecond of the month
        long endOfMonth = startOfMonth + (daysInMonth * millisInADay) - 1;

        List<Period> periods = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] {
                    String.valueOf(startOfMonth),
                    String.valueOf(endOfMonth)
            };
            cursor = db.query("periods", PeriodTable.COLUMNS,
                    "date between ? and ? AND deleted = 0", selectionArgs, null, null, "date");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor .moveToNext()) {
                    periods.add(parse(cursor));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (predict) {
            int size = periods.size();
            Period lastPeriod = PeriodDS.getInstance().getLastPeriod();
            Date endDate = new Date(endOfMonth);
            // Prediction runs only when fewer than two real periods fall in the month and the
            // newest stored period is not after the month's last millisecond, so guesses are added
            // only for months at or after the latest record.
            boolean needsCal = size < 2 && (lastPeriod == null || !lastPeriod.getDate().after(endDate));

            if (needsCal) {
                int diffDays = getAvgDaysBetweenPeriods();

                // With one real period, at most one guess is added: that period's date plus the
                // average gap, kept only if it still falls in month index n. Predicted periods get
                // id -1 and true as the last constructor argument, whereas parse passes the row id
                // and false.
                if (size == 1) {
                    Period period = periods.get(0);
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTime(period.getDate());

                    startDate.add(Calendar.DAY_OF_MONTH, diffDays);
                    if (startDate.get(Calendar.MONTH) == n) {
                        periods.add(new Period(-1, period.getPatientId(), startDate.getTime(), false, true));
                    }

                } else if (lastPeriod != null && diffDays > 0) {
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTime(lastPeriod.getDate());
                    int startYear = startDate.get(Calendar.YEAR);
                    int startMonth = startDate.get(Calendar.MONTH);

                    // dir is 1 when the last period's year or month is below the target's. It is
                    // -1 when both are at least the target's and one of them is strictly higher,
                    // and 1 when both are equal.
                    int dir = (startYear < year || startMonth < n) ? 1 : (startYear >= year && startMonth >= n && (year < startYear || n < startMonth)) ? -1 : 1;

                    // Steps from the last period by the average gap until the target month is
                    // reached. For example, from 10 March with a 28-day gap and target May of the
                    // same year, the dates go to 7 April and then 5 May, where the loop stops.
                    while (dir * startYear < dir * year || dir * startMonth < dir * n) {
                        startDate.add(Calendar.DAY_OF_MONTH, dir * diffDays);
                        startYear = startDate.get(Calendar.YEAR);
                        startMonth = startDate.get(Calendar.MONTH);
                    }

                    // Adds one predicted period for each step that stays inside the target month.
                    // In the example, 5 May is added and the next step, 2 June, ends the loop. The
                    // diffDays > 0 guard on this branch keeps each step moving the date.
                    while (startYear == year && startMonth == n) {
                        periods.add(new Period(-1, lastPeriod.getPatientId(), startDate.getTime(), false, true));
                        startDate.add(Calendar.DAY_OF_MONTH, dir * diffDays);
                        startYear = startDate.get(Calendar.YEAR);
                        startMonth = startDate.get(Calendar.MONTH);
                    }

                }
            }
        }

        return periods;
    }

    /**
     * This method returns the Periods in the specified month
     * @param n N (index of the month, in range 0-11)
     * @return a list of Period objects
     */
    public List<Period> getInMonth2(int n, int year, boolean predict) {
        // Works like getInMonth but bounds the query by text, from the first to the last day of
        // the month, for example "2024-02-01" to "2024-02-29".
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, n, 1);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        String startOfMonth = sdf.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, daysInMonth);
        String endOfMonth = sdf.format(calendar.getTime());


        List<Period> periods = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] {startOfMonth, endOfMonth };
            cursor = db.query("periods", PeriodTable.COLUMNS,
                    "string_date between ? and ? AND deleted = 0", selectionArgs, null, null, "date");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor .moveToNext()) {
                    periods.add(parse(cursor));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // do the prediction, if required
        if (predict) {
            int size = periods.size();
            Period lastPeriod = PeriodDS.getInstance().getLastPeriod();
            // Here prediction runs only when the newest stored period's string_date sorts strictly
            // before the month's last day.
            boolean needsCal = size < 2 && (lastPeriod == null || lastPeriod.getStringDate().compareTo(endOfMonth) < 0);

            if (needsCal) {
                int diffDays = getAvgDaysBetweenPeriods();
                if (size == 1) {
                    Period period = periods.get(0);
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTime(period.getDate());

                    startDate.add(Calendar.DAY_OF_MONTH, diffDays);
                    if (startDate.get(Calendar.MONTH) == n) {
                        Period newPeriod = new Period(-1, period.getPatientId(), startDate.getTime(), false, true);
                        // Each predicted period also gets its string_date, because
                        // getDatesInMonth2 rebuilds dates from that string.
                        newPeriod.setStringDate(sdf.format(startDate.getTime()));
                        periods.add(newPeriod);
                    }

                } else if (lastPeriod != null && diffDays > 0) {
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTime(lastPeriod.getDate());
                    int startYear = startDate.get(Calendar.YEAR);
                    int startMonth = startDate.get(Calendar.MONTH);

                    // Direction and stepping follow the same rule as in getInMonth, and each added
                    // guess gets a formatted string_date.
                    int dir = (startYear < year || startMonth < n) ? 1 : (startYear >= year && startMonth >= n && (year < startYear || n < startMonth)) ? -1 : 1;

                    while (dir * startYear < dir * year || dir * startMonth < dir * n) {
                        startDate.add(Calendar.DAY_OF_MONTH, dir * diffDays);
                        startYear = startDate.get(Calendar.YEAR);
                        startMonth = startDate.get(Calendar.MONTH);
                    }

                    while (startYear == year && startMonth == n) {
                        Period newPeriod = new Period(-1, lastPeriod.getPatientId(), startDate.getTime(), false, true);
                        newPeriod.setStringDate(sdf.format(startDate.getTime()));
                        periods.add(newPeriod);
                        startDate.add(Calendar.DAY_OF_MONTH, dir * diffDays);
                        startYear = startDate.get(Calendar.YEAR);
                        startMonth = startDate.get(Calendar.MONTH);
                    }

                }
            }
        }

        return periods;
    }

    public List<Date> getDatesInMonth(int n, int year) {
        return getDatesInMonth(n, year, false);
    }

    /**
     * Maps each Period from getInMonth to its Date in the same order: stored periods oldest first,
     * followed by any predicted ones.
     */
    public List<Date> getDatesInMonth(int n, int year, boolean predict) {
        List<Period> periods = getInMonth(n, year, predict);

        List<Date> dates = new ArrayList<>(periods.size());
        for (Period period: periods) {
            dates.add(period.getDate());
        }

        return dates;
    }

    public List<Date> getDatesInMonth2(int n, int year) {
        return getDatesInMonth2(n, year, false);
    }

    /**
     * Rebuilds each Date by parsing string_date. An entry whose string fails to parse is skipped
     * after its stack trace is printed, so the list can be shorter than the periods found.
     */
    public List<Date> getDatesInMonth2(int n, int year, boolean predict) {
        List<Period> periods = getInMonth2(n, year, predict);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);

        List<Date> dates = new ArrayList<>(periods.size());
        for (Period period: periods) {
            try {
                dates.add(sdf.parse(period.getStringDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return dates;
    }

    public int getAvgDaysBetweenPeriods() {
        return getAvgDaysBetweenPeriods(null);
    }

    /**
     * Gives the average gap in whole days. A null count uses all non-deleted periods, a count of 2
     * or more uses that many of the newest, and any smaller count, or fewer than two periods
     * found, yields the default 28. For example, periods on days 0, 30 and 58 give a span of 58
     * over 2 gaps, which is 29.
     */
    public int getAvgDaysBetweenPeriods(Integer lastCount) {

        List<Period> periods = null;
        if (lastCount == null) {
            periods = getAllPeriods();
        } else if (lastCount >= 2) {
            periods = getLastPeriods(lastCount);
        } else {
            return 28;
        }

        // calculates the difference between oldest and latest date
        int counDates = periods.size();
        if (counDates < 2) { return 28; }

        long oldest = periods.get(0).getDate().getTime();
        long latest = periods.get(0).getDate().getTime();
        for (int i = 1; i < counDates; i++) {
            long time = periods.get(i).getDate().getTime();
            if (time < oldest) {
                oldest = time;
            } else if (time > latest) {
                latest = time;
            }
        }
        // gets the difference in number of days
        long spanInDays = (latest - oldest) / millisInADay;
        // The cast applies to spanInDays before the division, and the division is integer, so it
        // truncates; for example 59 days over 2 gaps gives 29.
        return (int) spanInDays / (counDates - 1);
    }

    /**
     * Applies the deleteAround rule to one row: the row is removed when it has no server_id and
     * flagged otherwise. It returns true only when exactly one row was affected, so an unknown id
     * gives false.
     */
    public boolean deleteById(long id) {
        int noDeleted, noUpdated = 0;
        String[] args = {String.valueOf(id)};
        noDeleted = db.delete("periods", "_id = ? AND server_id IS NULL", args);
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        noUpdated = db.update("periods", values, "_id = ? AND server_id IS NOT NULL", args);

        return (noDeleted + noUpdated) == 1;
    }

    public Period findByDay(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        int year = calendar.get(Calendar.YEAR);
        int n = calendar.get(Calendar.MONTH);
        // The calendar day is read in the default time zone, then the same year, month and day are
        // set on a UTC calendar and rounded down. The query window is therefore that day's
        // 86,400,000 ms in UTC, and the first non-deleted row found is returned, or null if there
        // is none.
        int init = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance();
        calendar.setTimeZone(UDate.utcTimeZone());
        calendar.set(year, n, init);
        long time = calendar.getTime().getTime();
        long timeInMillis = time - (time % millisInADay);
        long startOfDay = timeInMillis;

        // calculate the last millisecond of the day
        long endOfDay = startOfDay + millisInADay - 1;

        // query the cursor
        Cursor cursor = null;
        try {
            String[] args = {String.valueOf(startOfDay), String.valueOf(endOfDay) };
            cursor = db.query("periods", PeriodTable.COLUMNS, "date between ? and ? AND deleted = 0", args, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    return parse(cursor);
                }
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Period findByDay2(Date day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        // The day is formatted in the formatter's default time zone and matched exactly against
        // string_date. The first non-deleted row found is returned, or null if there is none.
        String stringDate = sdf.format(day);

        // query the cursor
        Cursor cursor = null;
        try {
            String[] args = {stringDate };
            cursor = db.query("periods", PeriodTable.COLUMNS, "string_date = ? AND deleted = 0", args, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                return parse(cursor);
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a Period from the cursor's current row, looking each column up by name. The date
     * comes from string_date parsed as a local midnight, and only a string that fails to parse
     * falls back to the stored millisecond date. The server id stays null when its column is NULL
     * instead of being read as a number.
     */
    private Period parse(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        Long serverId = cursor.isNull(cursor.getColumnIndex("server_id")) ? null : cursor.getLong(cursor.getColumnIndex("server_id"));
        long patientId = cursor.getLong(cursor.getColumnIndex("profile_id"));
        String stringDate = cursor.getString(cursor.getColumnIndex("string_date"));
        boolean validated = cursor.getInt(cursor.getColumnIndex("validated")) == 1;
        boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        Date dateObj;
        try {
            dateObj = sdf.parse(stringDate);
        } catch (ParseException e) {
            long longDate = cursor.getLong(cursor.getColumnIndex("date"));
            dateObj = new Date(longDate);
        }

        Period period = new Period(id, patientId, dateObj, validated, false);
        period.setStringDate(stringDate);
        period.setServerId(serverId);
        period.setDeleted(deleted);

        return period;
    }

    /**
     * This method deletes all periods from the table
     */
    public void truncate() {
        db.delete("periods", null, null);
        // resets the primary key autoincrement
        String[] args = {"periods"};
        // Removes the table's entry in SQLite's sqlite_sequence, so AUTOINCREMENT ids start again
        // from 1 on the emptied table.
        db.delete("sqlite_sequence", "name=?", args);
    }

    /**
     * Merges server periods. It first looks up which server ids are already stored, outside the
     * transaction. Then, inside one transaction, it clears the 15 days around each absent period
     * by string date and inserts that period, leaving periods that are already present untouched.
     * A null list returns false, and true means the transaction was committed.
     */
    public boolean synchronize(List<Period> periods) {
        if (periods == null) { return false; }

        boolean retVal = false;

        // check the existing set for the server ids
        int counPeriods = periods.size();
        List<Long> ids = new ArrayList<>(counPeriods);
        Long[] serverIds = new Long[counPeriods];
        for  (Period period: periods) {
            ids.add(period.getServerId());
        }
        // toArray fills the pre-sized array in list order, so serverIds lines up with periods.
        ids.toArray(serverIds);

        // query the existing ids in the database
        Map<Long, Boolean> existingIds = exists(serverIds);

        try {
            db.beginTransaction();

            for (Period period: periods) {
                if (!existingIds.get(period.getServerId())) {
                    deleteAround2(period.getDate());
                    insert(period);
                }
            }

            // If any delete or insert throws, this line is skipped, so endTransaction in finally
            // rolls back every change made by this call and false is returned.
            db.setTransactionSuccessful();
            retVal = true;
        } catch (Exception e) {
            // The exception is always written to the local log through LogDS, and to the remote
            // log only when RemoteConfig enables it.
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;

            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }

            LogDS.getInstance().write(logEntry);
        } finally {
            db.endTransaction();
        }

        return retVal;
    }

    public int cleanup() {
        // Permanently removes the rows that earlier deletes only flagged with deleted=1, and
        // returns how many were removed.
        return db.delete("periods", "deleted = 1", null);
    }
}
