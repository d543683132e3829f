/*
 * Binds a doctor row's views by id into the matching public fields of the holder, and clears those
 * fields again on unbind. The constructor uses findRequiredViewAsType, so a view that is missing
 * or of the wrong type fails at once instead of leaving a null field behind.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class DoctorsAdapter$DoctorViewHolder_ViewBinding implements Unbinder {
  private DoctorsAdapter.DoctorViewHolder target;

  public DoctorsAdapter$DoctorViewHolder_ViewBinding(DoctorsAdapter.DoctorViewHolder target,
      View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.img_doctor, "field 'image'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'name'", TextView.class);
    target.txtPending = Utils.findRequiredViewAsType(source, R.id.txt_pending, "field 'txtPending'", TextView.class);
    target.center1 = Utils.findRequiredViewAsType(source, R.id.txt_center1, "field 'center1'", TextView.class);
    target.center2 = Utils.findRequiredViewAsType(source, R.id.txt_center2, "field 'center2'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.img_status, "field 'status'", ImageView.class);
  }

  @Override
  public void unbind() {
    DoctorsAdapter.DoctorViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding is cleared at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.name = null;
    target.txtPending = null;
    target.center1 = null;
    target.center2 = null;
    target.status = null;
  }
}
