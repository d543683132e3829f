/*
 * Generated view binding that looks up each bound view in a root view by id, checks its type and
 * stores it in the matching activity field; unbind clears those fields again.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class SelectDoctorActivity_ViewBinding implements Unbinder {
  private SelectDoctorActivity target;

  public SelectDoctorActivity_ViewBinding(SelectDoctorActivity target) {
    // Uses the activity window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  public SelectDoctorActivity_ViewBinding(SelectDoctorActivity target, View source) {
    this.target = target;

    // Throws when a view is missing or has the wrong type, with a message naming the field.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    target.btnInvite = Utils.findRequiredViewAsType(source, R.id.btn_invite, "field 'btnInvite'", ImageButton.class);
    target.linearLayout_search = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'linearLayout_search'", LinearLayout.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    target.txtInfo = Utils.findRequiredViewAsType(source, R.id.txt_info, "field 'txtInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectDoctorActivity target = this.target;
    // A second unbind throws, since the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.btnBack = null;
    target.btnInvite = null;
    target.linearLayout_search = null;
    target.searchView = null;
    target.listView = null;
    target.txtInfo = null;
  }
}
