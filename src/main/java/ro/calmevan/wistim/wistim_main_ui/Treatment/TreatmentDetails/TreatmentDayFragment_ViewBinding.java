/*
 * Copies the accent and dark red colors from resources into the fragment's color fields.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentDetails;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;

import ro.calmevan.wistim.R;

public class TreatmentDayFragment_ViewBinding implements Unbinder {

    /**
     * Delegates to the context constructor using the view's context.
     */
    @Deprecated
    public TreatmentDayFragment_ViewBinding(TreatmentDayFragment treatmentDayFragment, View view) {
        this(treatmentDayFragment, view.getContext());
    }

    public TreatmentDayFragment_ViewBinding(TreatmentDayFragment treatmentDayFragment, Context context) {

        treatmentDayFragment.colorAccent = ContextCompat.getColor(context, R.color.color_accent_prod);
        treatmentDayFragment.colorDarkRed = ContextCompat.getColor(context, R.color.color_dark_red);
    }

    /**
     * Does nothing, since the bound values are plain ints that need no release.
     */
    @Override
    public void unbind() {

    }
}
