/*
 * A RelativeLayout that fills itself with the profile_layout2 layout, whichever constructor the
 * framework or the code uses.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ro.calmevan.wistim.R;

public class ProfileView extends RelativeLayout {

    public ProfileView(Context context) {
        super(context);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with this view as parent, so the children are attached to it directly.
        inflate(context, R.layout.profile_layout2, this);
    }
}
