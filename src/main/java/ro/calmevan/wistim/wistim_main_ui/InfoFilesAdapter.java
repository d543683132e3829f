package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.InfoFile;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.StringNorm;
import ro.calmevan.wistim.utils.Utils;

/**
 * List adapter for information sheets: each row shows the sheet's title and its thumbnail, which
 * loads in the background. A text filter narrows the rows to the sheets whose title or keywords
 * contain it; positions and counts are those of the filtered rows.
 */
public class InfoFilesAdapter extends RecyclerView.Adapter<InfoFilesAdapter.ViewHolder> {

    private Context context;
    private List<InfoFile> items;
    private List<InfoFile> filteredItems;
    /**
     * Normalized filter text; empty shows every item.
     */
    private String filter = "";
    /**
     * itemHeight is both the square size asked from the server and the decode target size of the
     * thumbnail.
     */
    private final int itemHeight;
    private final String sizeParams;

    public InfoFilesAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.item_info_file_height);
        // With itemHeight 240 px this is "&width=240&height=240", appended to the file request
        // below.
        sizeParams = "&width=" + itemHeight + "&height=" + itemHeight;
    }

    /**
     * The list is held by reference; the current filter is applied to it at once.
     */
    public void setItems(List<InfoFile> items) {
        // With an empty filter, filteredItems is this same list, so positions match the caller's
        // list.
        this.items = items;
        applyFilter();
    }

    /**
     * Accents and case are ignored on both sides, so "ovocyte" finds "Ovocytes" and "Ovocyte".
     */
    public void setFilter(String filter) {
        // Trimmed, so a filter of only spaces shows every item.
        this.filter = StringNorm.normalize(filter).trim();
        applyFilter();
    }

    public InfoFile getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    private void applyFilter() {
        if (filter.isEmpty()) {
            // Shared, not copied; only a non-empty filter builds a new list.
            filteredItems = items;
        } else {
            filteredItems = new ArrayList<>();
            for (InfoFile item : items) {
                if (matches(item)) {
                    filteredItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    private boolean matches(InfoFile item) {
        // The title is tried first; the keywords are checked only when the title misses.
        if (StringNorm.normalize(item.getTitle()).contains(filter)) {
            return true;
        }
        String[] keywords = item.getKeywords();
        // A sheet with no keywords can match on its title only.
        if (keywords != null) {
            for (String keyword : keywords) {
                if (StringNorm.normalize(keyword).contains(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InfoFile item = getItem(position);

        holder.textView.setText(item.getTitle());
        holder.textView.setTypeface(Utils.getFontOpenSans(context));

        // A recycled row may still be loading or showing the image of the sheet it held before.
        if (holder.imageLoader != null) {
            // With cancel(false) a running download or decode may still finish, but onPostExecute
            // is not called for a cancelled task, so the old image never reaches this row.
            holder.imageLoader.cancel(false);
            holder.imageLoader = null;
        }
        // Cleared so a row with no thumbnail, or one still loading, shows nothing rather than the
        // previous sheet's image.
        holder.imageView.setImageDrawable(null);

        final String imagePath = item.getThumbnailImagePath();
        if (!TextUtils.isEmpty(imagePath)) {
            // The local path is both where the cached copy is looked for and where a download is
            // saved.
            final String localImagePath = Paths.getLocalPath(context, imagePath);
            // Captured so the task writes only to this row's view; a rebind cancels the task
            // first.
            final ImageView imageView = holder.imageView;
            holder.imageLoader = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // A cached local file is reused; the server is asked only when it is missing,
                    // and a failed request is logged and leaves the image empty.
                    boolean fileExists = Utils.fileExists(localImagePath);
                    if (!fileExists) {
                        try {
                            InputStream is = WSUtils.getFileStream(WSUtils.GET_FILE + imagePath + sizeParams);
                            // The save result decides whether to decode; a failed save leaves the
                            // image empty.
                            fileExists = Utils.saveStreamToFile(is, localImagePath);
                        } catch (WSException ex) {
                            LogEntry entry = new LogEntry();
                            entry.type = "Exception";
                            entry.data = ex;

                            if (RemoteConfig.remoteLoggingEnabled) {
                                RemoteLog.write(entry);
                            }
                            LogDS.getInstance().write(entry);
                        }
                    }
                    // Decoded down to about itemHeight × itemHeight, so a large file is not loaded
                    // at full size.
                    return fileExists ? Utils.decodeSampledBitmapFromResourceMemOpt(localImagePath, itemHeight, itemHeight) : null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A null bitmap, from a failed download or decode, leaves the row blank.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
            // The pool executor lets several rows load at once instead of queueing on the serial
            // executor.
            holder.imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * imageLoader is the thumbnail task for the item currently bound to this row, or null when
     * there is none.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        AsyncTask<Void, Void, Bitmap> imageLoader;

        ViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.imageView);
            textView = view.findViewById(R.id.textView);
        }
    }
}
