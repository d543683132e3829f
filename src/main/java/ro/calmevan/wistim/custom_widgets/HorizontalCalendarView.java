package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of days, one page per day, from a HorizontalCalendarAdapter. The current page is the
 * selected day and sits in the middle, with three neighbour days drawn on each side of it.
 */
public class HorizontalCalendarView extends ViewPager {

	/** The days in view at once: the selected one and three on each side. */
	private static final int VISIBLE_DAYS = 7;

	public HorizontalCalendarView(Context context) {
		super(context);
		init();
	}

	public HorizontalCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The neighbours are drawn in the side padding, so they are not clipped and stay attached.
	 * A change of page restyles the days at once; the fragments' own listeners are added later
	 * and so are called after this one.
	 */
	private void init() {
		setClipToPadding(false);
		// 7 / 2 + 1 = 4: the three visible neighbours on each side plus one more, so a page exists
		// before it is swiped into view.
		setOffscreenPageLimit(VISIBLE_DAYS / 2 + 1);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateCurrentItem();
			}
		});
	}

	/**
	 * Each page is as wide as the space between the side paddings, which leave three days' width
	 * on each side; for example, width 700 gives paddings of 300 and pages of 100.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer arithmetic: width 701 gives 701 * 3 / 7 = 300 per side, and the remainder goes
		// to the page (101).
		int side = MeasureSpec.getSize(widthMeasureSpec) * (VISIBLE_DAYS / 2) / VISIBLE_DAYS;
		// Padding is only set when it differs, so setPadding is not called on every measure pass.
		if (getPaddingLeft() != side || getPaddingRight() != side)
			setPadding(side, getPaddingTop(), side, getPaddingBottom());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Binds again the pages that exist, the current one and its neighbours, so the selected day
	 * and today show as they are now (after a change of page, a sync, or midnight).
	 */
	public void updateCurrentItem() {
		HorizontalCalendarAdapter adapter = (HorizontalCalendarAdapter) getAdapter();
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			// Every child is a page from instantiateItem, tagged by bindDay; a child without that
			// tag would fail on this unboxing.
			int position = (Integer) page.getTag();
			adapter.bindDay(page, position, position == getCurrentItem());
		}
	}
}
