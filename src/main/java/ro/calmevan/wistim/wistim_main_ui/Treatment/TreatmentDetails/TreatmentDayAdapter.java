/*
 * Feeds a list view with one row per medicament for a treatment day, showing its name, dose, a
 * photo and a video flag. getView reuses rows through a ViewHolder kept in the view tag and fills
 * the text fields. It then starts an AsyncTask that looks for the photo in local storage,
 * downloads it through WSUtils when missing, and decodes a bitmap sized to the item height,
 * falling back to a default drawable. The ImageView tag holds the expected photo path, so a late
 * result for a recycled row is dropped. A regex pulls a video id from the video URL; when one is
 * found, tapping the image opens VideoActivity.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentDetails;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.VideoActivity;

public class TreatmentDayAdapter extends BaseAdapter{

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder {

        public TextView txtName;

        public TextView txtDetails;

        public ImageView image;

        public ImageView imageVideoFlag;
    }

    /**
     * setItems stores the given list itself, and getCount, getItem and getItemId read it directly,
     * so it must not be null.
     */
    List<MedicamentV3> items;

    private Context context;
    /**
     * Pixel size of R.dimen.treatment_item_height, used as both the target width and height when
     * decoding photos.
     */
    private int itemHeight = 0;


    public TreatmentDayAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.treatment_item_height);
    }

    public List<MedicamentV3> getItems() {
        return items;
    }

    /**
     * Replaces the list and notifies the ListView so it rebinds every visible row.
     */
    public void setItems(List<MedicamentV3> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MedicamentV3 getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the medicament's own id, not its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MedicamentV3 item = getItem(position);
        ViewHolder holder = null;

        // A recycled view without a holder tag is returned unfilled; with no convertView and a
        // null item, nothing is inflated and null is returned.
        if(convertView != null){
            if(convertView.getTag() != null) holder = (ViewHolder) convertView.getTag();
        }
        else if(item != null){
            // Inflated with the application context and no parent, so layout params come from the
            // list when the row is attached.
            convertView = View.inflate(context.getApplicationContext(), R.layout.treatment_child_2_item, null);
            holder = new ViewHolder();

            holder.txtName = (TextView) convertView.findViewById(R.id.txt);
            holder.txtDetails = convertView.findViewById(R.id.txt_details);

            holder.txtName.setTypeface(Utils.getFontOpenSans(context));
            holder.txtDetails.setTypeface(Utils.getFontOpenSans(context));

            holder.image = convertView.findViewById(R.id.img_medicament);
            holder.imageVideoFlag = convertView.findViewById(R.id.img_flag_video);

            convertView.setTag(holder);
        }

        if(holder != null && item != null){
            holder.txtName.setText(item.getName());
            holder.txtDetails.setText(item.getDose());

            // Reset to visible on every bind because rows are recycled; it is hidden again further
            // down when no video id is found.
            holder.imageVideoFlag.setVisibility(View.VISIBLE);

            final ImageView image = holder.image;

            final String photoPath;
            if(item != null) photoPath = item.getPhotoUrl();
            else photoPath = "";
            // Records which photo this ImageView currently expects; onPostExecute compares its own
            // path against this tag.
            image.setTag(photoPath);

            if(!TextUtils.isEmpty(photoPath)){

                // Local cache location derived from the remote photo path; the file there is
                // reused on later binds without downloading.
                final String localPath = Paths.getLocalPath(context, photoPath);

                // Download the photo if not cached locally, then fade it in
                new android.os.AsyncTask<Void, Void, Bitmap>(){
                    Bitmap bmp = null;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        boolean exists = Utils.fileExists(localPath);
                        // On a cache miss, the file is fetched from GET_FILE plus the path, and
                        // exists becomes the result of saving it.
                        if(!exists){
                            try {
                                InputStream inputStream = WSUtils.getFileStream(WSUtils.GET_FILE + photoPath);
                                exists = Utils.saveStreamToFile(inputStream, localPath);
                            } catch (WSException e) {
                                // A failed download is logged locally, and remotely when enabled;
                                // exists stays false, so the default drawable is shown.
                                LogEntry logEntry = new LogEntry();
                                logEntry.type = "Exception";
                                logEntry.data = e;
                                if(RemoteConfig.remoteLoggingEnabled){
                                    RemoteLog.write(logEntry);
                                }
                                LogDS.getInstance().write(logEntry);
                            }
                        }

                        if(exists){
                            // Decoded with sampling toward itemHeight in both dimensions to limit
                            // memory use.
                            bmp = Utils.decodeSampledBitmapFromResourceMemOpt(localPath, itemHeight, itemHeight);
                        }else{
                            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_medicament);
                        }

                        return bmp;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // Drops the result if the row was rebound meanwhile, e.g. a row started
                        // loading photo A and was reused for photo B, so its tag now reads B and
                        // A's bitmap is discarded.
                        if(!photoPath.equals(image.getTag())) return;
                        image.setImageBitmap(bitmap);
                        // Starts fully transparent and fades to opaque over 500 ms.
                        image.setAlpha(0f);
                        image.setVisibility(View.VISIBLE);
                        image.animate().setDuration(500).alpha(1f);
                    }
                }.execute();

            }else image.setImageDrawable(null);

            // Extract the YouTube video id from the video URL
            String videoId = "";
            // The lookbehind accepts several plain and percent-encoded URL forms preceding the id,
            // and the match runs up to the first '#', '&', '?' or newline. For example,
            // ".../watch?v=abc123&t=5" gives "abc123".
            Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*");
            // getVideoUrl must not be null, since Matcher creation dereferences the input.
            Matcher matcher = compiledPattern.matcher(item.getVideoUrl());
            if(matcher.find()){
                videoId = matcher.group();
            }

            if(!TextUtils.isEmpty(videoId)){
                final String finalYoutubeVideoId = videoId;

                // The listener is only set when an id exists; otherwise it is cleared below.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without the YouTube app the user is only prompted to install it, and no
                        // activity starts.
                        if(!Utils.isAppInstalled(context, "com.google.android.youtube")){
                            Utils.promptInstallApp(context, "com.google.android.youtube");
                            return;
                        }

                        // VideoActivity receives the id under the "extraVideoId" extra.
                        Intent intent = new Intent(context.getApplicationContext(), VideoActivity.class);
                        intent.putExtra("extraVideoId", finalYoutubeVideoId);

                        try{
                            context.startActivity(intent);
                        }catch (Exception exc){

                            // Any exception from startActivity is shown in a non-cancelable dialog
                            // carrying the exception message.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.cant_play_video);
                            builder.setMessage(exc.getMessage());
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

            }else{
                // Cleared because a recycled ImageView may still hold the previous row's video
                // listener.
                image.setOnClickListener(null);
                holder.imageVideoFlag.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }
}
