/*
 * Binds and clears the fragment's alternatives list view in the pattern of ButterKnife generated
 * bindings. The constructor assigns the view found under alternatives_recycle_view to the fragment
 * field, and unbind sets it back to null.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment.AlternativeTreatment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class AlternativeTreatmentFragment_ViewBinding implements Unbinder {
  private AlternativeTreatmentFragment target;

  public AlternativeTreatmentFragment_ViewBinding(AlternativeTreatmentFragment target, View source) {
    this.target = target;
    // Fails at bind time if the layout lacks that id or the view is not a ListView, naming the
    // field in the error.
    target.alternativeRecycleView = Utils.findRequiredViewAsType(source, R.id.alternatives_recycle_view, "field 'alternativeRecycleView'", ListView.class);
  }

  @Override
  public void unbind() {
    AlternativeTreatmentFragment target = this.target;
    // A second unbind throws, since the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alternativeRecycleView = null;
  }
}
