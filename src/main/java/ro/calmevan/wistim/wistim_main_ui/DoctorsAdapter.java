/*
 * Feeds a searchable list of doctor rows in which each row pairs one doctor with one medical
 * center, so a doctor with two centers shows twice. Typing goes through the Filter, which rebuilds
 * the item list on a worker thread from doctor and center searches and then swaps it in on the UI
 * thread. getView binds each row. It marks the pending pairing as unconfirmed and the selected
 * pairing with a checked box. It also starts a background task per row that caches, downloads and
 * rounds the doctor photo. The selected and pending ids are plain state that is read at bind time.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Doctor;
import ro.calmevan.wistim.data_model.MedicalCenter;
import ro.calmevan.wistim.data_sets.DoctorsDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.MedicalCenterDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;

public class DoctorsAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "DoctorsAdapter";
    /**
     * Created lazily by getFilter and reused on every later call.
     */
    Filter filter;

    /**
     * Holds the row views found by ButterKnife, plus the photo task started for the row. The
     * holder is kept in the row view's tag, so a recycled row reuses it.
     */
    public class DoctorViewHolder extends RecyclerView.ViewHolder {
        /**
         * The last photo task started for this row. getView cancels it before starting a new one,
         * so a late result for a previous item is not shown in the recycled view.
         */
        public AsyncTask<Void,Void,Bitmap> imageLoader;
        @BindView(R.id.img_doctor)
        public ImageView image;
        @BindView(R.id.txt_name)
        public  TextView name;
        @BindView(R.id.txt_pending)
        public TextView txtPending;
        @BindView(R.id.txt_center1)
        public TextView center1;
        @BindView(R.id.txt_center2)
        public TextView center2;
        @BindView(R.id.img_status)
        public ImageView status;

        public DoctorViewHolder(View view){
            super(view);
            ButterKnife.bind(this,view);
        }
    }

    /**
     * One row: a doctor together with the single center id the row shows. An id of 0 or less hides
     * the center line in getView.
     */
    public class DoctorListItem{
        private Doctor doctor;
        private long centerId;

        public DoctorListItem(long centerId, Doctor doctor){
            this.centerId = centerId;
            this.doctor = doctor;
        }

        public long getCenterId() {
            return centerId;
        }

        public Doctor getDoctor() {
            return doctor;
        }
    }

    /**
     * Null means no doctor is selected. The selected and pending doctor/center pairs decide the
     * status mark drawn in getView. The setters only store values, so rows change on their next
     * bind.
     */
    Long selectedDoctorId = null;
    Long pendingDoctorId = null;
    Long selectedCenterId = null;
    Long pendingCenterId = null;

    List<DoctorListItem> items = new ArrayList<>();
    /**
     * Guards the swap of items between the filter's worker-thread search and its UI-thread
     * publish.
     */
    final Object lock = new Object();


    public DoctorsAdapter(Long selectedDoctorId,Long selectedCenterId,Long pendingDoctorId,Long pendingCenterId){
        this.selectedDoctorId = selectedDoctorId;
        this.pendingDoctorId = pendingDoctorId;
        this.selectedCenterId = selectedCenterId;
        this.pendingCenterId = pendingCenterId;
    }

    /**
     * Builds the id array passed to the doctor search: the selected id first, then the pending id
     * when it differs. For example, selected 5 and pending 7 give [5, 7]. Both 5 give [5]. Only
     * pending 7 gives [7]. Neither gives an empty array.
     */
    private long[] getPriorityArray(){
        long[] result;
        if(this.selectedDoctorId != null && this.pendingDoctorId != null) {
            if(!this.pendingDoctorId.equals(this.selectedDoctorId)) {
                result = new long[2];
                result[1] = this.pendingDoctorId;
            }
            else{
                result = new long[1];
            }
            result[0] = this.selectedDoctorId;
        }
        else if(this.selectedDoctorId != null){
            result = new long[1];
            result[0] = this.selectedDoctorId;
        }
        else if(this.pendingDoctorId != null){
            result = new long[1];
            result[0] = this.pendingDoctorId;
        }
        else result = new long[0];

        return result;
    }

    @Override
    public int getCount() {
        // Null-safe count. items starts as an empty list and is only replaced by non-empty filter
        // results.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public DoctorListItem getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the filtered list changes.
        return i;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    /**
     * Shared by the photo tasks of all rows. It is set once the offline toast has run and reset
     * when a download is tried while online. This holds back further offline toasts until the
     * device is back online.
     */
    private boolean noInternetToastDisplayed = false;
    @Override
    public View getView(final int i, View convertView, final ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        final DoctorViewHolder viewHolder;
        // A recycled row keeps its holder in the tag. New rows are inflated and given a fresh
        // holder.
        if (convertView != null) {
            viewHolder = (DoctorViewHolder)convertView.getTag();
        } else {
            convertView = View.inflate(viewGroup.getContext(), R.layout.item_doctor, null);
            viewHolder = new DoctorViewHolder(convertView);
            convertView.setTag(viewHolder);
        }



        final DoctorListItem item = this.getItem(i);

        viewHolder.name.setText(item.getDoctor().getFullNameWithTitle());


        int darkGrey = viewGroup.getContext().getResources().getColor(R.color.dark_grey);
        int colorAccent = viewGroup.getContext().getResources().getColor(R.color.color_accent_prod);

        // Pending is checked first, so a row matching both the pending and the selected pair shows
        // as pending. A match needs both the doctor id and the row's center id, so the same doctor
        // listed at another center stays unmarked.
        if(hasPendingDoctor() && pendingDoctorId != null && pendingDoctorId == item.getDoctor().getId() && pendingCenterId != null && pendingCenterId == item.getCenterId()) {
            viewHolder.status.setImageDrawable(viewGroup.getContext().getResources().getDrawable(R.drawable.ic_check_box_outline_blank_white_24dp));
            viewHolder.name.setTextColor(darkGrey);
            viewHolder.status.setColorFilter(darkGrey);
            viewHolder.txtPending.setVisibility(View.VISIBLE);
        }
        else if(hasDoctor() && selectedDoctorId != null && selectedDoctorId == item.getDoctor().getId() && selectedCenterId != null && selectedCenterId == item.getCenterId()) {
            viewHolder.status.setImageDrawable(viewGroup.getContext().getResources().getDrawable(R.drawable.ic_check_box_white_24dp));
            viewHolder.name.setTextColor(darkGrey);
            viewHolder.status.setColorFilter(colorAccent);
            viewHolder.txtPending.setVisibility(View.GONE);
        }
        else {
            // Neither pair matches, so the row gets no mark and a black name. txtPending is set on
            // every path because a recycled view keeps the previous row's state.
            viewHolder.status.setImageResource(android.R.color.transparent);
            viewHolder.name.setTextColor(viewGroup.getContext().getResources().getColor(R.color.black));
            viewHolder.txtPending.setVisibility(View.GONE);
        }

        // Rows with a positive center id show the center name. When the id is not found, they fall
        // back to the private-center label. center2 is always hidden, since each row carries one
        // center.
        if(item.getCenterId() > 0){
            viewHolder.center1.setVisibility(View.VISIBLE);
            MedicalCenter medicalCenter = MedicalCenterDS.getInstance().findById(item.getCenterId());
            if(medicalCenter != null){
                viewHolder.center1.setText(medicalCenter.name);
            }
            else viewHolder.center1.setText(R.string.private_center);
        }
        else viewHolder.center1.setVisibility(View.GONE);
        viewHolder.center2.setVisibility(View.GONE);

        // Cancelling the task of the item previously bound to this reused view keeps its photo
        // from landing here, because a cancelled AsyncTask skips onPostExecute.
        if(viewHolder.imageLoader != null)
            viewHolder.imageLoader.cancel(true);
        if(item.getDoctor().getPhoto() != null) {
            final ImageView imageView = viewHolder.image;
            final String notSelectedImagePath = Paths.getDoctorPhotoPath(context, item.getDoctor());

            viewHolder.imageLoader = new AsyncTask<Void, Void, Bitmap>() {
                // Holds the result of getDimension, which is in pixels. It serves both as the
                // resize target when saving and as the corner radius.
                int sizeInDp;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Kept hidden until onPostExecute fades in either the photo or the default
                    // picture.
                    imageView.setVisibility(View.INVISIBLE);
                    sizeInDp = (int) context.getResources().getDimension(R.dimen.doctor_icon_size);
                }


                @Override
                protected Bitmap doInBackground(Void... params) {
                    if (notSelectedImagePath != null) {
                        if (context != null) {
                            // The photo is cached on disk at a per-doctor path, and only a missing
                            // file triggers a download.
                            boolean fileSaved = Utils.fileExists(notSelectedImagePath);
                            if (!fileSaved) {
                                if (Utils.isOnline(context)) {
                                    noInternetToastDisplayed = false;
                                    try {
                                        // Downloads the file named by the doctor's photo field and
                                        // writes it to the cache path. The saved copy is then
                                        // shrunk in place to the icon size.
                                        fileSaved = Utils.saveStreamToFile(WSUtils.getFileStream(WSUtils.GET_FILE + item.getDoctor().getPhoto()), notSelectedImagePath);
                                        if (fileSaved) {
                                            Utils.resizeAndSaveImage(notSelectedImagePath, notSelectedImagePath, sizeInDp);
                                        }
                                    } catch (WSException ex) {
                                        LogEntry entry = new LogEntry();
                                        entry.type = "Exception";
                                        entry.data = ex;
                                        if (RemoteConfig.remoteLoggingEnabled) {
                                            RemoteLog.write(entry);
                                        }
                                        LogDS.getInstance().write(entry);
                                    }
                                } else {
                                    if (!noInternetToastDisplayed) {
                                        // The toast must run on the UI thread, so it is posted
                                        // through the Activity. With any other kind of context no
                                        // toast is shown.
                                        if(context instanceof Activity) {
                                            Activity activity = (Activity) context;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, R.string.info_no_internet_connection, Toast.LENGTH_SHORT).show();
                                                    noInternetToastDisplayed = true;
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            // Skips decoding when getView has already cancelled this task for a
                            // newer item.
                            if (isCancelled()) return null;
                            if (fileSaved) {
                                return BitmapFactory.decodeFile(notSelectedImagePath);
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // A null bitmap leads to deleting the cache file, so the next bind downloads
                    // it again. The default doctor picture is then faded in over 300 ms.
                    if (bitmap == null) {
                        if (notSelectedImagePath != null) {
                            new File(notSelectedImagePath).delete();
                        }
                        imageView.setAlpha(0f);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.drawable.doctor);
                        imageView.animate().alpha(1f).setDuration(300);
                    }
                    else {
                        if (imageView != null) {
                            // Draws the photo with corners rounded by the icon size before fading
                            // it in from transparent.
                            RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                            round.setCornerRadius(sizeInDp);
                            imageView.setAlpha(0f);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(round);
                            imageView.animate().alpha(1f).setDuration(300);
                        }
                    }
                }
            };
            viewHolder.imageLoader.execute();
        }
        else {
            // Without a photo the default picture is shown at once. Alpha is reset because a
            // reused view may have been left at 0 by an earlier fade.
            viewHolder.image.setAlpha(1f);
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.image.setImageResource(R.drawable.doctor);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if(this.filter == null) {
            this.filter = new Filter() {
                @Override
                protected FilterResults performFiltering(final CharSequence charSequence) {
                    final FilterResults results = new FilterResults();
                    // Queries of two characters or fewer return count 0, which publishResults
                    // treats as clearing the list.
                    if (charSequence.length() > 2) {

                        synchronized (lock) {
                            final List<DoctorListItem> matchValues = new ArrayList<DoctorListItem>();
                            // Each doctor found yields a row for center1 and, when center2 is
                            // positive, a second row. For example, a doctor at centers 3 and 4
                            // appears twice.
                            List<Doctor> doctorsFound = DoctorsDS.getInstance().findByQuery(charSequence.toString().toLowerCase(), getPriorityArray(),null);
                            for (Doctor doctor : doctorsFound){
                                matchValues.add(new DoctorListItem(doctor.getCenter1Id(),doctor));
                                if(doctor.getCenter2Id() > 0) {
                                    matchValues.add(new DoctorListItem(doctor.getCenter2Id(),doctor));
                                }
                            }

                            // Doctors of centers matched by the query are added next, one row per
                            // center, unless the doctor already has any row in the list. A doctor
                            // already listed under center 3 is not added again for a matching
                            // center 4.
                            List<MedicalCenter> centersFound = MedicalCenterDS.getInstance().findByQuery(charSequence.toString().toLowerCase());
                            if(centersFound.size() > 0 ) {
                                for (MedicalCenter center : centersFound){
                                    List<Doctor> doctorsFromCenter = DoctorsDS.getInstance().findByMedicalCenter(center.id);
                                    if(doctorsFromCenter.size() > 0){
                                        for (Doctor doctor : doctorsFromCenter){
                                            if(!isAleardyInList(matchValues,doctor)){
                                                matchValues.add(new DoctorListItem(center.id,doctor));
                                            }
                                        }
                                    }
                                }
                            }


                            results.values = matchValues;
                            results.count = matchValues.size();
                        }
                    } else {
                        results.count = 0;
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread. A non-empty result replaces items under the lock
                    // before the views refresh. An empty one clears the current list and
                    // invalidates the adapter.
                    if (filterResults.count > 0) {
                        synchronized (lock) {
                            items = (List<DoctorListItem>) filterResults.values;
                        }
                        notifyDataSetChanged();
                    } else {
                        items.clear();
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return this.filter;
    }

    /**
     * Linear scan by doctor id that ignores the center, so any row for the doctor counts.
     */
    public boolean isAleardyInList(List<DoctorListItem> doctorListItems, Doctor doctor){
        for (DoctorListItem doctorListItem : doctorListItems){
            if(doctorListItem.getDoctor().getId() == doctor.getId()){
                return true;
            }
        }
        return false;
    }



    public Long getSelectedDoctorId() {
        return selectedDoctorId;
    }

    public void setSelectedDoctorId(Long selectedDoctorId) {
        this.selectedDoctorId = selectedDoctorId;
    }

    public Long getPendingDoctorId() {
        return pendingDoctorId;
    }

    public void setPendingDoctorId(Long pendingDoctorId) {
        this.pendingDoctorId = pendingDoctorId;
    }

    public Long getSelectedCenterId() {
        return selectedCenterId;
    }

    public void setSelectedCenterId(Long selectedCenterId) {
        this.selectedCenterId = selectedCenterId;
    }

    public Long getPendingCenterId() {
        return pendingCenterId;
    }

    public void setPendingCenterId(Long pendingCenterId) {
        this.pendingCenterId = pendingCenterId;
    }

    /**
     * Only tests the doctor id for null. getView also compares the pending center id.
     */
    public boolean hasPendingDoctor(){
        return this.pendingDoctorId != null;
    }

    public boolean hasDoctor(){
        return this.selectedDoctorId != null;
    }
}
