/*
 * Horizontal row of circle images marking the current pager page. setPagesCount rebuilds the row
 * with every circle set to the default drawable. setSelected moves the selected drawable from the
 * previous index to the new one. selectPrevious and selectNext step by one and ignore moves past
 * either end. XML attributes give the starting count and selection.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import ro.calmevan.wistim.R;

/**
 * An UI element used in profile activities for pager indication.
 * When a page is selected a red circle is drawn for current page.
 */
public class ProfilePagerCircleView extends LinearLayout {
	private static final int DRAWABLE_DEFAULT = R.drawable.circle_green;
	private static final int DRAWABLE_SELECTED = R.drawable.circle_red;
	private int pagesCount;
	/**
	 * Index of the child currently showing DRAWABLE_SELECTED.
	 */
	private int selected;
	
	public ProfilePagerCircleView(Context context) {
		super(context);
		init(context, null);
	}
	
	public ProfilePagerCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public ProfilePagerCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.profile_circle_layout, this);
		setBackgroundColor(getResources().getColor(R.color.white_54op));
		setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		setOrientation(HORIZONTAL);
		
		// In the layout editor, attribute reading is skipped, so no circles are built there.
		if (isInEditMode()) {
			return;
		}
		
		// read specified attributes if exist
		if (attrs != null) {
			TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProfilePagerCircleView, 0, 0);
	
			try {
				// Reads the first and second styleable attributes, with defaults of 3 pages and
				// page 0.
				pagesCount = styled.getInt(0, 3);
				setPagesCount(pagesCount);
	
				selected = styled.getInt(1, 0);
				setSelected(selected);
	
				// The return still runs the finally block, so the TypedArray is always recycled.
				return;
			} finally {
				styled.recycle();
			}
		}
	}
	
	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	
		// Removes every child, including what init inflated, so the row holds exactly pagesCount
		// circles; a count of zero or less leaves it empty.
		removeAllViews();
		if (pagesCount > 0) {
			for (int i = 0; i < pagesCount; i++) {
				ImageView imageView = new ImageView(getContext());
				imageView.setLayoutParams(new LinearLayoutCompat.LayoutParams
	                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				int padding = (int) getResources().getDimension(R.dimen.margin_small);
				imageView.setPadding(padding, 0, padding, 0);
				imageView.setImageResource(DRAWABLE_DEFAULT);
				addView(imageView);
			}
		}
	}

	/**
	 * Select a page and make red UI pointer visible.
	 * 
	 * @param page
	 *            - the page to be selected
	 */
	public void setSelected(int page) {
		// Out-of-range pages are ignored, e.g. with 3 pages and page 2 selected, selectNext asks
		// for 3 and nothing changes.
		if (page < 0 || page >= pagesCount) {
			return;
		}
		// switch off previous selected point
		ImageView prev = (ImageView) getChildAt(selected);
		prev.setImageResource(DRAWABLE_DEFAULT);

		// switch on selected point
		selected = page;
		ImageView current = (ImageView) getChildAt(selected);
		current.setImageResource(DRAWABLE_SELECTED);
	}

	public void selectPrevious() {
		setSelected(selected - 1);
	}

	public void selectNext() {
		setSelected(selected + 1);
	}
}
