/*
 * Edit text that only forwards each of the three standard constructors to AppCompatEditText and
 * adds no behavior of its own.
 */
package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class TypefaceEditText extends androidx.appcompat.widget.AppCompatEditText {
	
	public TypefaceEditText(Context context) {
		super(context);
	}

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
