/*
 * Binds InfoFilesFragment's pager and file list to the views with those ids in the inflated
 * layout, and sets them back to null on unbind.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.custom_widgets.InfoFileCategoriesCarouselView;

public class InfoFilesFragment_ViewBinding implements Unbinder
{
  private InfoFilesFragment target;

  @UiThread
  public InfoFilesFragment_ViewBinding(InfoFilesFragment target, View source)
  {
    this.target = target;

    // Fails, naming the quoted field, if the layout lacks the id or the view has another type.
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", InfoFileCategoriesCarouselView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_files, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind()
  {
    InfoFilesFragment target = this.target;
    // Unbinding is allowed once; a second call throws because the target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.recyclerView = null;
  }
}
