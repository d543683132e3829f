package ro.calmevan.wistim.custom_widgets;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same space around the items of a list: on both sides and below each item, and above
 * the first one only, so two neighbours are separated by one space and not two.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

	private final int space;

	/**
	 * @param spacePx
	 *            The space in pixels, e.g. a dimension read with getDimensionPixelSize.
	 */
	public SpaceItemDecoration(int spacePx) {
		this.space = spacePx;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.left = space;
		outRect.right = space;
		outRect.bottom = space;
		// getChildLayoutPosition returns NO_POSITION (-1) for a view being removed, so such a view
		// gets no top space.
		outRect.top = parent.getChildLayoutPosition(view) == 0 ? space : 0;
	}
}
