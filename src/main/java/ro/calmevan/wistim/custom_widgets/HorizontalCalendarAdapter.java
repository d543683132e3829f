package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.utils.Utils;

/**
 * Pager adapter over days for HorizontalCalendarView. Position 5000 is today and every other
 * position is that many days before or after it, so the pager starts in the middle of its range
 * and can be swiped a long way both back and forward. Each page shows the short weekday name and
 * the day number.
 */
public class HorizontalCalendarAdapter extends PagerAdapter {

	private static final int TODAY_POSITION = 5000;
	/**
	 * 10000 pages, which is about 13 years back and 13 forward from today (5000 / 365 ≈ 13.7).
	 */
	private static final int DAY_COUNT = 2 * TODAY_POSITION;

	private final Context context;
	/**
	 * Built once with the start-up locale, so weekday names follow the app's language rather than
	 * the device's.
	 */
	private final SimpleDateFormat weekDayFormatter = new SimpleDateFormat("EEE", WistimApp.locale);

	public HorizontalCalendarAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return DAY_COUNT;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// The cast only holds inside a ViewPager, such as HorizontalCalendarView.
		final ViewPager pager = (ViewPager) container;
		View view = View.inflate(context, R.layout.horizontal_calendar_day, null);
		// Tapping a neighbour day selects it, as swiping to it does.
		view.setOnClickListener(v -> pager.setCurrentItem(position, true));
		// The selected flag is only right at creation. When the page changes, updateCurrentItem
		// binds the page again.
		bindDay(view, position, position == pager.getCurrentItem());
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Shows the day of the position on its page. The day number sits on a grey circle when the day
	 * is the selected one, on a green circle when it is today, and on none otherwise; the selection
	 * wins over today, as in CalendarView. The position is kept as the page's tag, so
	 * HorizontalCalendarView can bind the page again.
	 */
	void bindDay(View view, int position, boolean selected) {
		Calendar day = getDay(position);
		boolean isToday = position == TODAY_POSITION;
		// Every page must carry this tag, because updateCurrentItem unboxes it.
		view.setTag(position);

		TextView txtWeekDay = (TextView) view.findViewById(R.id.txt_week_day);
		txtWeekDay.setText(weekDayFormatter.format(day.getTime()));
		txtWeekDay.setTypeface(Utils.getFontOpenSans(context));

		TextView txtDay = (TextView) view.findViewById(R.id.txt_day);
		txtDay.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		// The selected day and today share the highlighted text style; only the circle tells them
		// apart.
		TextViewCompat.setTextAppearance(txtDay, selected || isToday ? R.style.WistimCalendarDay_Today
				: R.style.WistimCalendarDay);
		txtDay.setBackgroundResource(selected ? R.drawable.calendar_circle_gray
				: isToday ? R.drawable.calendar_circle_green
				: R.drawable.calendar_circle_transparent);
		txtDay.setTypeface(Utils.getFontOpenSans(context));
	}

	/**
	 * Today plus (position - 5000) days, at the current time of day, as the fragments take today
	 * from Calendar.getInstance().
	 */
	public Calendar getDay(int position) {
		Calendar day = Calendar.getInstance();
		// add rolls over months and years; for example, position 5001 on 31 January gives 1
		// February.
		day.add(Calendar.DAY_OF_MONTH, position - TODAY_POSITION);
		return day;
	}

	/**
	 * The position of the day, counted in calendar days from today: both are taken at midnight, so
	 * the time of day does not count, and the rounding absorbs the hour a daylight saving change
	 * between them adds or removes.
	 */
	public int getDayPosition(Calendar day) {
		Calendar today = startOfDay(Calendar.getInstance());
		Calendar target = startOfDay((Calendar) day.clone());
		// For example, across a spring-forward change the two midnights are 23 hours apart: 23 /
		// 24 = 0.96, which rounds to 1 day.
		long days = Math.round((target.getTimeInMillis() - today.getTimeInMillis())
				/ (double) DateUtils.DAY_IN_MILLIS);
		// Not clamped, so a day more than 5000 days away gives a position outside 0..9999.
		return TODAY_POSITION + (int) days;
	}

	private static Calendar startOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
