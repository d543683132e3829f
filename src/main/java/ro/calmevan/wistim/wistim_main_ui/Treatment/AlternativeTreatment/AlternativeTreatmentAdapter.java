/*
 * List adapter for alternative medicaments that shows each item's name, dosage and photo and opens
 * its video when the photo is tapped. Rows are reused through a ViewHolder kept in the row's tag.
 * Each bind starts an AsyncTask that uses the cached photo file or downloads it, then decodes it
 * to the row height. A second tag on the ImageView holds the photo URL of the latest bind, so a
 * result from an older bind is dropped.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment.AlternativeTreatment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.InputStream;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.AlternativeMedicament;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.VideoActivity;

public class AlternativeTreatmentAdapter extends BaseAdapter {

    /**
     * Caches the row's child views so a recycled row is not searched again with findViewById.
     */
    public class ViewHolder {
        public TextView txtName;
        public TextView txtDetails;
        public ImageView image;
        public ImageView imageVideoFlag;
    }

    private List<AlternativeMedicament> items;
    private Context context;
    /**
     * Pixel height of a row, read once from resources and used as both requested dimensions when
     * decoding photos.
     */
    private int itemHeight = 0;

    public AlternativeTreatmentAdapter(Context context){
        this.context = context;
        this.itemHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.treatment_item_height);
    }

    /**
     * Replaces the list and redraws; getCount reads items directly, so this must be called before
     * the list asks for a count.
     */
    public void setItems(List<AlternativeMedicament> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AlternativeMedicament getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final AlternativeMedicament item = getItem(position);
        ViewHolder holder = null;

        // A recycled row reuses its tagged holder; a new row is inflated and tagged only when
        // there is an item to show.
        if (rowView != null) {
            if (rowView.getTag() != null) {
                holder = (ViewHolder) rowView.getTag();
            }
        } else {
            if(item!=null) {
                rowView = View.inflate(context.getApplicationContext(), R.layout.treatment_child_2_item, null);
                holder = new ViewHolder();
                holder.txtName = rowView.findViewById(R.id.txt);
                holder.txtDetails = rowView.findViewById(R.id.txt_details);
                holder.txtName.setTypeface(Utils.getFontOpenSans(context));
                holder.txtDetails.setTypeface(Utils.getFontOpenSans(context));
                holder.image = rowView.findViewById(R.id.img_medicament);
                holder.imageVideoFlag = rowView.findViewById(R.id.img_flag_video);
                rowView.setTag(holder);
            }
        }

        if (holder != null && item != null) {
            holder.txtName.setText(item.getName());
            holder.txtDetails.setText(item.getDosage());
            // Shown here and hidden again below when there is no video, so a recycled row never
            // keeps the previous item's flag state.
            holder.imageVideoFlag.setVisibility(View.VISIBLE);

            final ImageView image = holder.image;
            String url = "";
            if(item!=null){
                url = item.getPhotoUrl();
            }
            // Records which URL this bind wants; an empty URL is stored too, so a pending download
            // for an older item fails the check in onPostExecute.
            image.setTag(R.id.img_medicament, url);
                if (!TextUtils.isEmpty(url)) {
                    final String photoUrl = url;
                    // The cache file path is derived from the URL, so the same URL always reuses
                    // the same downloaded file.
                    final String localPath = Paths.getLocalPath(context,url);
                    AsyncTask<Void, Void, Bitmap> imageWorker = new AsyncTask<Void, Void, Bitmap>() {

                        private Bitmap bmp = null;

                        @Override
                        protected Bitmap doInBackground(Void... params) {

                            // try to retrieve the file from cloud only when its local path does not exist

                            boolean isSynced = Utils.fileExists(localPath);

                            if (!isSynced) {

                                try {
                                    InputStream stream = WSUtils.getFileStream(WSUtils.GET_FILE + photoUrl);
                                    // isSynced becomes true only if the stream was written to the
                                    // cache path.
                                    isSynced = Utils.saveStreamToFile(stream, localPath);
                                } catch (WSException e) {
                                    LogEntry logEntry = new LogEntry();
                                    logEntry.type = "Exception";
                                    logEntry.data = e;
                                    if (RemoteConfig.remoteLoggingEnabled) {
                                        RemoteLog.write(logEntry);
                                    }
                                    LogDS.getInstance().write(logEntry);
                                }
                            }

                            if (isSynced) {

                                // Decodes with both requested dimensions set to itemHeight, so a
                                // large photo is sampled down toward the row size instead of
                                // loaded in full.
                                bmp = Utils.decodeSampledBitmapFromResourceMemOpt(localPath, itemHeight, itemHeight);

                            } else {
                                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_medicament);
                            }

                            return bmp;

                        }

                        @Override
                        protected void onPostExecute(Bitmap bmp) {
                            // The result is applied to the ImageView captured at bind time only if
                            // the row is still bound to the same photo URL.
                            if (!photoUrl.equals(image.getTag(R.id.img_medicament))) {
                                return;
                            }
                            image.setImageBitmap(bmp);

                            // Fades the photo in over 500 ms from fully transparent.
                            image.setAlpha(0f);
                            image.setVisibility(View.VISIBLE);
                            image.animate().setDuration(500).alpha(1f);
                        }

                    };
                    imageWorker.execute();
                } else image.setImageDrawable(null);
                // Only items with a video URL get a click handler on their photo; that value is
                // passed on as the video id.
                if (!TextUtils.isEmpty(item!=null?item.getVideoUrl():"")) {
                    final String youtubeVideoId = item.getVideoUrl();
                    image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Without the YouTube app installed the user is prompted to install it
                            // and no activity is started.
                            if(!Utils.isAppInstalled(context,"com.google.android.youtube")){
                                Utils.promptInstallApp(context,"com.google.android.youtube");
                                return;
                            }
                            // VideoActivity receives the video id under the extra key
                            // "extraVideoId".
                            Intent intentVideo = new Intent(context.getApplicationContext(),VideoActivity.class);
                            intentVideo.putExtra("extraVideoId", youtubeVideoId);
                            try {
                                context.startActivity(intentVideo);
                            } catch (Exception e) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(false);
                                builder.setTitle(R.string.cant_play_video);
                                builder.setMessage(e.getMessage());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }

                    });
                }else {

                    holder.imageVideoFlag.setVisibility(View.INVISIBLE);
                    // a recycled row must not keep the previous item's video listener
                    image.setOnClickListener(null);
                }
            }
        return rowView;
    }
}
