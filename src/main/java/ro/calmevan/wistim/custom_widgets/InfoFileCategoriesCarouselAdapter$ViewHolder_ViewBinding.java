/*
 * Wires the carousel adapter's view holder to its item layout. The constructor finds the image and
 * text views by id in the given item view and stores them, cast to their types, in the holder.
 * unbind clears those fields and the target, so the holder no longer refers to the views.
 */
package ro.calmevan.wistim.custom_widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class InfoFileCategoriesCarouselAdapter$ViewHolder_ViewBinding implements Unbinder {
  private InfoFileCategoriesCarouselAdapter.ViewHolder target;
  
  public InfoFileCategoriesCarouselAdapter$ViewHolder_ViewBinding(InfoFileCategoriesCarouselAdapter.ViewHolder target, View view) {
    this.target = target;
    target.imageView = (ImageView)Utils.findRequiredViewAsType(view, R.id.imageView, "field 'imageView'", ImageView.class);
    target.textView = (TextView)Utils.findRequiredViewAsType(view, R.id.textView, "field 'textView'", TextView.class);
  }
  
  public void unbind() {
    InfoFileCategoriesCarouselAdapter.ViewHolder viewHolder = this.target;
    if (viewHolder != null) {
      this.target = null;
      viewHolder.imageView = null;
      viewHolder.textView = null;
      return;
    } 
    // A second unbind call finds the target already null and ends here.
    throw new IllegalStateException("Bindings already cleared.");
  }
}
