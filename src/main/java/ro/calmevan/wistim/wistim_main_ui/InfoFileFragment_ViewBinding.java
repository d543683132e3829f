/*
 * Looks up InfoFileFragment's five view fields by id in the inflated root and loads its
 * no-connection message from resources. unbind nulls the five view fields and drops its reference
 * to the fragment.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

/**
 * Assigns InfoFileFragment's bound fields from the inflated view; unbind may be called only once.
 */
public class InfoFileFragment_ViewBinding implements Unbinder {
    private InfoFileFragment target;

    public InfoFileFragment_ViewBinding(InfoFileFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, and the message
        // names the field.
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'titleTextView'", TextView.class);
        target.contentTextView = Utils.findRequiredViewAsType(source, R.id.txt_content, "field 'contentTextView'", TextView.class);
        target.viewVideoButton = Utils.findRequiredViewAsType(source, R.id.btn_view_video, "field 'viewVideoButton'", Button.class);
        target.viewFileButton = Utils.findRequiredViewAsType(source, R.id.btn_view_file, "field 'viewFileButton'", Button.class);
        target.headerImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'headerImageView'", ImageView.class);
        // This is a string, not a view, so unbind leaves it set.
        target.strNoInternetConnection = source.getContext().getResources().getString(R.string.info_no_internet_connection);
    }

    @Override
    public void unbind() {
        InfoFileFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the reference before the fields means a second call reaches the null check
        // above and throws.
        this.target = null;

        target.titleTextView = null;
        target.contentTextView = null;
        target.viewVideoButton = null;
        target.viewFileButton = null;
        target.headerImageView = null;
    }
}
