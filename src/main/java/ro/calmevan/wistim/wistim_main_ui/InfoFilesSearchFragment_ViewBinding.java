/*
 * Binds InfoFilesSearchFragment's search box, result list and no-results label to the views with
 * those ids in its layout, and sets all three back to null on unbind. The fragment uses these
 * fields after binding in onCreateView.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class InfoFilesSearchFragment_ViewBinding implements Unbinder
{
  private InfoFilesSearchFragment target;

  @UiThread
  public InfoFilesSearchFragment_ViewBinding(InfoFilesSearchFragment target, View source)
  {
    this.target = target;

    // Each lookup fails, naming the quoted field, if the id is missing from the layout or the view
    // has another type.
    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_files, "field 'recyclerView'", RecyclerView.class);
    target.textViewNoResults = Utils.findRequiredViewAsType(source, R.id.txt_no_results, "field 'textViewNoResults'", TextView.class);
  }

  @Override
  public void unbind()
  {
    InfoFilesSearchFragment target = this.target;
    // Unbinding is allowed once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.recyclerView = null;
    target.textViewNoResults = null;
  }
}
