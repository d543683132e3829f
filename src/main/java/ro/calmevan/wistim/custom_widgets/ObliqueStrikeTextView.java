/*
 * Text view that draws a diagonal line across itself, from the bottom-left corner to the top-right
 * corner, after the normal text drawing. The line's color and thickness are taken once, at
 * construction, from the text color, size and typeface, so later changes to these are not
 * reflected.
 */
package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

public class ObliqueStrikeTextView extends AppCompatTextView {

	private int lineColor;
	private Paint paint;
	private float lineWidth;

	public ObliqueStrikeTextView(Context context) {
		super(context);
		init(context);
	}

	public ObliqueStrikeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObliqueStrikeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context ctx) {
		ctx.getResources();
		// The default text color with its alpha halved by integer division, for example opaque 255
		// becomes 127.
		lineColor = getTextColors().getDefaultColor();

		int alpha = Color.alpha(lineColor);
		lineColor = ColorUtils.setAlphaComponent(lineColor, alpha / 2);

		boolean isBold = getTypeface().isBold();
		paint = new Paint();
		paint.setColor(lineColor);
		paint.setAntiAlias(true);
		// For 32 px text the stroke is 4 px when bold and 2 px otherwise.
		lineWidth = getTextSize() / (isBold ? 8 : 16);
		paint.setStrokeWidth(lineWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float y1 = getHeight();
		float y2 = 0;
		// Both ends extend lineWidth past the bottom and top edges, so the stroke still reaches
		// the corners.
		canvas.drawLine(0, lineWidth + y1, getWidth(), y2 - lineWidth, paint);
	}
}
