/*
 * Fills the treatment fragment's two colour fields from resources, in the pattern of ButterKnife
 * generated bindings for resource-only targets.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;

import ro.calmevan.wistim.R;

public class TreatmentFragment_ViewBinding implements Unbinder {
	@Deprecated
	public TreatmentFragment_ViewBinding(final TreatmentFragment target, View source) {
		// Only the view's context is used, so this delegates to the context-based constructor.
		this(target, source.getContext());
	}

	public TreatmentFragment_ViewBinding(final TreatmentFragment target, Context context) {
		target.colorAccent = ContextCompat.getColor(context, R.color.color_accent_prod);
		target.colorDarkRed = ContextCompat.getColor(context, R.color.color_dark_red);
	}

	/**
	 * Nothing to clear, since only int colour values were assigned and no views are held.
	 */
	@Override
	public void unbind() {
	}
}
