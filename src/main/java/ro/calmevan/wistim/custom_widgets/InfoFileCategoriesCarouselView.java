package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ro.calmevan.wistim.R;

/**
 * The holder view with carousel look and feel for the information file categories
 */
public class InfoFileCategoriesCarouselView extends ViewPager {

	public InfoFileCategoriesCarouselView(Context context) {
		super(context);
		init();
	}

	public InfoFileCategoriesCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void updateCurrentItem() {
	}

	/**
	 * The setup of the pager, with correctly set up the margin, offset page limit and the transform for the items
	 */
	private void init() {

		// The negative margin is half the screen width plus one and a half extra margins, so
		// neighbouring pages overlap the centre page.
		int offsetWidth = (int) (getResources().getDisplayMetrics().widthPixels / 2
				+ getResources().getDimension(R.dimen.margin_xxlarge) * 1.5);
		setPageMargin(-offsetWidth);

		// Five pages on each side stay attached so the overlapping neighbours are still drawn.
		setOffscreenPageLimit(5);
		setPageTransformer(true, new CarouselPageTransform());
	}

	public class CarouselPageTransform implements ViewPager.PageTransformer {
		private static final float MAX_ROTATION = 180f;
		private static final float MIN_SCALE = 0.7f;
		private static final float MIN_ALPHA = 0.8f;

		@Override
		public void transformPage(View page, float position) {
			int pageWidth = page.getWidth();
			int pageHeight = page.getHeight();
			// Needs the holder set by the adapter; a page with no tag would fail when the label
			// alpha is set.
			final InfoFileCategoriesCarouselAdapter.ViewHolder holder = (InfoFileCategoriesCarouselAdapter.ViewHolder) page.getTag();

			if (position < -1) {
				// off screen to the left
				page.setAlpha(0);

			} else if (position <= 1) {
				// Maps position 0 to 1 and positions -1 or 1 to 0, e.g. 0.5 gives 0.5.
				final float normalizedPosition = Math.abs(Math.abs(position) - 1);
				// page movement, scale and rotation
				final float scaleFactor = Math.max(MIN_SCALE, normalizedPosition);
				// scale
				final float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				final float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					// The sign of the shift follows the side, moving shrunken pages toward the
					// centre.
					page.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					page.setTranslationX(-horzMargin + vertMargin / 2);
				}
				page.setScaleX(scaleFactor);
				page.setScaleY(scaleFactor);

				// rotation
				final float rotationY = (MAX_ROTATION * position) / 0.4f;
				if (position < 0) {
					page.setRotationY(rotationY);
				} else {
					page.setRotationY(rotationY);
				}

				// text fading
				final float textAlpha = Math.max(0, 1 - Math.abs(position) * 4);
				holder.textView.setAlpha(textAlpha);


				// alpha for each view for the fancy shadowing effect
				final float itemAlpha = MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA));

				page.setAlpha(itemAlpha);

			} else {
				// off screen to the right
				page.setAlpha(0);
			}
		}

	}
}
