/*
 * Shows one month as a six-row, seven-column grid of day cells that starts on a Monday, with
 * weekday labels, red and grey badges per day and one highlighted selected day. setMonth or
 * setCalendar must run first: each fixes mCalendar on the month's first day and calls
 * initCalendar, which restyles the cells already in the inflated layout and fills the days map
 * from date key to cell. setBadges and selectDay find cells through that map, so every date is
 * first turned into a local-midnight key by the same dd/MM/yyyy format-then-parse step. A tapped
 * cell selects its day and reports it to the listener, and the selected day is kept across state
 * saving.
 */
package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.legacy.widget.Space;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Badges;
import ro.calmevan.wistim.utils.Utils;

public class CalendarView extends LinearLayout implements View.OnClickListener {

	private Calendar mDdr;
	private TextView mMonthLabel;
	private TableLayout mTbMonth;
	private TableRow mTrHeader;
	private List<Calendar> mEvents;

	private OnDayClickListener mOnItemClickListener;

	private Calendar mPreviousMonth;

	private Calendar mCalendar;

	private Calendar mNextMonth;
	private int mMonth;
	private int mYear;
	/**
	 * True once initCalendar has filled the days map. setBadges checks it to decide whether it can
	 * redraw badges at once.
	 */
	private boolean isInitialised;
	/**
	 * Held as a normalized midnight key, so it can be looked up directly in days.
	 */
	private Date selectedDay = null;

	Badges badges;

	/**
	 * Maps a normalized midnight date to its cell view. initCalendar rebuilds it for the shown
	 * grid, so it covers only the 42 days on screen.
	 */
	private Hashtable<Date, View> days;

	/**
	 * Formatting a date and parsing it back with this pattern drops the time of day. For example,
	 * 14:30 on 5 March becomes 00:00 on 5 March, which lets Date keys from different sources
	 * compare equal.
	 */
	public static SimpleDateFormat dayMonthYearFormatter = new SimpleDateFormat(
			"dd/MM/yyyy", WistimApp.locale);
	public static SimpleDateFormat monthYearFormatter = new SimpleDateFormat(
			"MMMM yyyy", WistimApp.locale);

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.selectedDay = selectedDay;

		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only the selected day is restored. If the grid already shows that day, its cell is
		// highlighted; otherwise the date is just stored.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		selectDay(ss.selectedDay);
	}

	public void setDayClickListener(OnDayClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	/**
	 * Restores the previously selected cell to its normal look, then gives the new day's cell a
	 * gray circle. A null day clears the selection. A day outside the shown grid is stored without
	 * any cell being styled.
	 */
	public void selectDay(Date day) {

		Date parsedDate = null;

		// Normalize to a midnight key so the lookup in days matches the keys that initCalendar
		// stored.
		if (day != null)
			try {
				parsedDate = dayMonthYearFormatter
						.parse(dayMonthYearFormatter.format(day));
			} catch (ParseException e) {
				e.printStackTrace();
			}

		if (selectedDay != null) {
			View dayView = days.get(selectedDay);
			Calendar cal = Calendar.getInstance();
			cal.setTime(selectedDay);

			// Only the month is compared with mMonth, so leading or trailing days from a
			// neighbouring month get the other-month style. The style chosen matches the one
			// initCalendar gives the cell.
			boolean isCurrentMonth = cal.get(Calendar.MONTH) == mMonth;
			boolean isToday = Utils.isToday(cal);

			if (dayView != null) {
				TextView txtDay = (TextView) dayView.findViewById(R.id.txt_day);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					txtDay.setTextAppearance(isCurrentMonth ? isToday ? R.style.WistimCalendarDay_Today
							: R.style.WistimCalendarDay
							: R.style.WistimCalendarDay_OtherMonth);
				} else {
					txtDay.setTextAppearance(getContext(),
							isCurrentMonth ? isToday ? R.style.WistimCalendarDay_Today
									: R.style.WistimCalendarDay
									: R.style.WistimCalendarDay_OtherMonth);
				}
				txtDay.setBackgroundResource(isToday ? R.drawable.calendar_circle_green
						: R.drawable.calendar_circle_transparent);
				txtDay.setTypeface(Utils.getFontOpenSans(getContext()));
			}
		}

		// The new selection reuses the today text style but uses a gray background instead of
		// green.
		if (parsedDate != null) {
			if (parsedDate == selectedDay)
				return;

			View dayView = days.get(parsedDate);
			if (dayView != null) {
				TextView txtDay = (TextView) dayView.findViewById(R.id.txt_day);
				txtDay.setTextAppearance(getContext(),
						R.style.WistimCalendarDay_Today);
				txtDay.setBackgroundResource(R.drawable.calendar_circle_gray);
				txtDay.setTypeface(Utils.getFontOpenSans(getContext()));
			}
		}

		selectedDay = parsedDate;

	}

	/**
	 * Inflates the layout into this view and labels the weekday header. The grid itself is filled
	 * later, by setMonth or setCalendar.
	 */
	private void init(Context context) {

		View.inflate(context, R.layout.calendar_view, this);
		mMonthLabel = (TextView) findViewById(R.id.txt_month);
		mTbMonth = (TableLayout) findViewById(R.id.tb_calendar);
		mTrHeader = (TableRow) findViewById(R.id.tr_header);

		Typeface tf2 = Utils.getFontOpenSansSemibold(context);

		mMonthLabel.setTypeface(tf2);

		int resIds[] = new int[] { R.id.txt_lu, R.id.txt_ma, R.id.txt_me,
				R.id.txt_je, R.id.txt_ve, R.id.txt_sa, R.id.txt_di };
		Calendar cal = Calendar.getInstance();

		SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE",
				WistimApp.locale);

		for (int i = 0; i < resIds.length; i++) {
			TextView tv = (TextView) findViewById(resIds[i]);
			tv.setTypeface(tf2);
			// Calendar numbers days from Sunday=1 to Saturday=7. i=0 gives 2 (Monday), i=5 gives 7
			// (Saturday) and i=6 gives 8%7=1 (Sunday), which matches the header order from lu to
			// di.
			int dayOfWeek = (i + 2) % 7;
			cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
			// The first two letters of the full weekday name in the app locale.
			tv.setText(dayFormatter.format(cal.getTime()).substring(0, 2));
		}

		days = new Hashtable<Date, View>();
		badges = new Badges();

	}




	/**
	 * month is a Calendar.MONTH value, so it is zero-based: 0 is January.
	 */
	public void setMonth(int month, int year) {

		mMonth = month;
		mYear = year;

		mCalendar = Calendar.getInstance(WistimApp.locale);
		// Setting the day first gives a calendar on the 1st of the requested month, and
		// initCalendar needs that day to work out where the grid starts.
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mCalendar.set(Calendar.MONTH, mMonth);
		mCalendar.set(Calendar.YEAR, mYear);

		mNextMonth = Calendar.getInstance(WistimApp.locale);
		mNextMonth.add(Calendar.MONTH, 1);

		mPreviousMonth = Calendar.getInstance(WistimApp.locale);
		mPreviousMonth.add(Calendar.MONTH, -1);

		String monthYearStr = monthYearFormatter.format(mCalendar.getTime());

		mMonthLabel.setText(monthYearStr.toUpperCase());
		mMonthLabel.setTypeface(Utils.getFontOpenSans(getContext()));

		initCalendar();
	}

	/**
	 * The caller's Calendar object is kept as mCalendar and moved to day 1, so the caller sees
	 * that change too.
	 */
	public void setCalendar(Calendar calendar) {

		mCalendar = calendar;
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mMonth = mCalendar.get(Calendar.MONTH);
		mYear = mCalendar.get(Calendar.YEAR);

		String monthYearStr = monthYearFormatter.format(mCalendar.getTime());

		mMonthLabel.setText(monthYearStr.toUpperCase());

		initCalendar();
	}

	public int getMonth() {
		return mMonth;
	}

	public int getYear() {
		return mYear;
	}

	/**
	 * Copies both badge lists into a new Badges, normalizing each date to a midnight key so it can
	 * match the keys in days. A null argument clears all badges.
	 */
	public void setBadges(Badges badges) {

		this.badges = new Badges();

		if (badges != null) {

			if (badges.red != null) {
				for (Date b : badges.red) {

					try {
						this.badges.red.add(dayMonthYearFormatter
								.parse(dayMonthYearFormatter.format(b.getTime())));
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}

			if (badges.grey != null) {
				for (Date b : badges.grey) {

					try {
						this.badges.grey.add(dayMonthYearFormatter
								.parse(dayMonthYearFormatter.format(b.getTime())));
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}

		}

		// Before the first grid is built, the stored badges are applied later by the updateBadges
		// call at the end of initCalendar.
		if (isInitialised)
			updateBadges();
	}

	/**
	 * Goes through every cell currently in days and shows or hides its red and grey badge images
	 * to match the badge lists.
	 */
	private void updateBadges() {

		Enumeration<Date> daysEnum = days.keys();
		while (daysEnum.hasMoreElements()) {

			Date day = daysEnum.nextElement();
			View dayView = days.get(day);
			if (dayView != null) {

				boolean isRedBadge = badges.red.contains(day);
				boolean isGreyBadge = badges.grey.contains(day);

				ImageView badgeRed = (ImageView) dayView
						.findViewById(R.id.img_red);
				Space spacer = (Space) dayView.findViewById(R.id.spacer);
				ImageView badgeGrey = (ImageView) dayView
						.findViewById(R.id.img_grey);

				badgeRed.setVisibility(isRedBadge ? View.VISIBLE : View.GONE);
				badgeGrey.setVisibility(isGreyBadge ? View.VISIBLE : View.GONE);
				// The spacer only separates the two badges, so it is shown only when both badges
				// are visible.
				spacer.setVisibility(isRedBadge && isGreyBadge
						? View.VISIBLE
						: View.GONE);

			}

		}
	}

	private void initCalendar_old() {

		isInitialised = false;

		days.clear();

		while (mTbMonth.getChildCount() > 1) {
			mTbMonth.removeViewAt(mTbMonth.getChildCount() - 1);
		}

		mCalendar.getActualMaximum(Calendar.DATE);
		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);

		// The grid starts on a Monday before the first of the month
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(mCalendar.getTimeInMillis());
		startCal.add(Calendar.DAY_OF_YEAR, weekDay > 2 ? 2 - weekDay : -5
				- weekDay);

		TableRow tr = null;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startCal.getTimeInMillis());

		for (int i = 0; i < 42; i++) {
			if (i % 7 == 0) {
				tr = new TableRow(getContext());

				tr.setMinimumHeight((int) getResources().getDimension(
						R.dimen.calendar_line_height));
				tr.setGravity(Gravity.CENTER);

				android.widget.TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						1);
				tr.setLayoutParams(params);

				mTbMonth.addView(tr);
			}

			View dayView = null;

			if (cal.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH)) {

				dayView = getDay(cal);

				if (DateUtils.isToday(cal.getTimeInMillis())) {
					setIsToday(dayView);
				}

			} else {
				dayView = getDayOtherMonth(cal);
			}

			tr.addView(dayView);

			try {
				days.put(dayMonthYearFormatter.parse(dayMonthYearFormatter
						.format(cal.getTime())), dayView);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}


		isInitialised = true;

		updateBadges();
	}

	/**
	 * Refills the six fixed week rows in place. Each cell gets its day number, style, date tag and
	 * click listener, and is registered in days. Badges are applied at the end.
	 */
	private void initCalendar() {

		// The layout editor preview skips date and metrics work and marks the view as initialised.
		if (isInEditMode()) {
			isInitialised = true;
			return;
		}

		isInitialised = false;

		days.clear();

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		// The grid's height is a fraction of the screen width, chosen by the height/width ratio.
		// For example, 1080x1920 gives a ratio of about 1.78, so 0.8 is used and the height is 864
		// px. A ratio of 1 or less, such as landscape, gives 0.4.
		float screenProp = (float) dm.heightPixels / dm.widthPixels;

		float calendarProp = 0.4f;
		if (screenProp > 1 && screenProp <= 1.3333333333333333) {
			calendarProp = 0.6f;
		} else if (screenProp > 1.3333333333333333) {
			calendarProp = 0.8f;
		}

		int calendarHeight = Math.round(dm.widthPixels * calendarProp);
		int rowHeight = calendarHeight / 6;

		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);

		// The grid starts on a Monday before the first of the month
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(mCalendar.getTimeInMillis());
		// Worked offsets for the first day of the month: Wednesday (4) gives 2-4=-2, landing on
		// Monday. Sunday (1) gives -5-1=-6. Monday (2) gives -5-2=-7, so a month that starts on
		// Monday begins on the grid's second row.
		startCal.add(Calendar.DAY_OF_YEAR, weekDay > 2 ? 2 - weekDay : -5
				- weekDay);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startCal.getTimeInMillis());

		TableLayout tbCalendar = (TableLayout) findViewById(R.id.tb_calendar);
		tbCalendar.setMinimumHeight(calendarHeight);

		TableRow trCalendarRows[] = new TableRow[] {
				(TableRow) findViewById(R.id.tr_week1),
				(TableRow) findViewById(R.id.tr_week2),
				(TableRow) findViewById(R.id.tr_week3),
				(TableRow) findViewById(R.id.tr_week4),
				(TableRow) findViewById(R.id.tr_week5),
				(TableRow) findViewById(R.id.tr_week6) };

		// 6 rows of 7 cells, so 42 consecutive days are laid out row by row, advancing cal one day
		// per cell.
		for (int i = 0; i < trCalendarRows.length; i++) {

			TableRow tr = trCalendarRows[i];

			for (int u = 0; u < 7; u++) {
				View dayView = tr.getChildAt(u);

				TextView txtDayNumber = (TextView) dayView
						.findViewById(R.id.txt_day);
				txtDayNumber.setText(String.valueOf(cal.get(Calendar.DATE)));

				// Every cell gets an explicit style and background, because the cells are reused
				// from the previous month.
				if (cal.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH)) {
					if (DateUtils.isToday(cal.getTimeInMillis())) {

						txtDayNumber.setTextAppearance(getContext(),
								R.style.WistimCalendarDay_Today);
						txtDayNumber
								.setBackgroundResource(R.drawable.calendar_circle_green);
					} else {
						txtDayNumber.setTextAppearance(getContext(),
								R.style.WistimCalendarDay);
						txtDayNumber
								.setBackgroundResource(R.drawable.calendar_circle_transparent);
					}
				} else {
					txtDayNumber.setTextAppearance(getContext(),
							R.style.WistimCalendarDay_OtherMonth);
					txtDayNumber
							.setBackgroundResource(R.drawable.calendar_circle_transparent);
				}
				txtDayNumber.setTypeface(Utils.getFontOpenSans(getContext()));

				Date key = null;
				try {
					key = dayMonthYearFormatter.parse(dayMonthYearFormatter
							.format(cal.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The tag holds the same key as the map entry, so onClick can pass it straight to
				// selectDay.
				dayView.setTag(key);
				dayView.setOnClickListener(this);

				days.put(key, dayView);

				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

		}

		// Set only after days is complete, so updateBadges and later setBadges calls see the full
		// grid.
		isInitialised = true;

		updateBadges();
	}

	private void setIsToday(View v) {

		TextView txtDayNumber = (TextView) v.findViewById(R.id.txt_day);
		txtDayNumber.setTextAppearance(getContext(),
				R.style.WistimCalendarDay_Today);
		txtDayNumber.setBackgroundResource(R.drawable.calendar_circle_green);
	}

	private View getDay(Calendar cal) {

		View v = inflate(getContext(), R.layout.calendar_day_view, null);

		TextView txtDayNumber = (TextView) v.findViewById(R.id.txt_day);
		txtDayNumber.setText(String.valueOf(cal.get(Calendar.DATE)));

		txtDayNumber.setTypeface(Utils.getFontOpenSans(getContext()));

		Date key = null;
		try {
			key = dayMonthYearFormatter.parse(dayMonthYearFormatter.format(cal
					.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		v.setTag(key);
		v.setOnClickListener(this);

		return v;
	}

	private View getDayOtherMonth(Calendar cal) {

		View v = getDay(cal);

		TextView txtDayNumber = (TextView) v.findViewById(R.id.txt_day);
		txtDayNumber.setTextAppearance(getContext(),
				R.style.WistimCalendarDay_OtherMonth);
		txtDayNumber.setTypeface(Utils.getFontOpenSans(getContext()));

		return v;
	}

	/**
	 * Reacts only to cells whose tag is a Date. It selects that day before notifying the listener.
	 */
	@Override
	public void onClick(View v) {

		// With no listener set, taps do nothing, including the selection highlight.
		if (mOnItemClickListener == null)
			return;

		if (v.getTag() != null && v.getTag() instanceof Date) {

			Date day = (Date) v.getTag();
			selectDay(day);

			mOnItemClickListener.onDayClick(day);
		}

	}

	public interface OnDayClickListener {
		void onDayClick(Date day);
	}

	/**
	 * Carries the selected day through the view state as epoch milliseconds.
	 */
	static class SavedState extends BaseSavedState {
		public Date selectedDay;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Long.MIN_VALUE marks that no day was selected
			long time = in.readLong();
			selectedDay = time != Long.MIN_VALUE ? new Date(time) : null;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeLong(selectedDay != null ? selectedDay.getTime() : Long.MIN_VALUE);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
