/*
 * Shows the user's stimulation history as a list under a bold header row, filled from the local
 * StimulationsDS data set. On resume, when the device is online, it fetches stimulations from the
 * server through Retrofit, synchronizes them into StimulationsDS, and posts the outcome through
 * the fragment's Handler to syncDataProgress. syncDataProgress then calls a success or failure
 * callback, and both callbacks reload the list. The syncInProgress flag is shared by onResume,
 * those callbacks and a sync-complete broadcast receiver, so broadcasts are ignored while the
 * fragment's own sync runs. Without an active subscription, rows are shown blurred with their text
 * hidden, and a tap only opens a dialog.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Stimulation;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.data_sets.StimulationsDS;
import ro.calmevan.wistim.interfaces.ActionCallback;
import ro.calmevan.wistim.interfaces.SimpleCallback;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.StimulationsService;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.StimulationsResponse;
import ro.calmevan.wistim.utils.BlurBuilder;
import ro.calmevan.wistim.utils.Utils;

public class HistoryFragment extends Fragment {

    private ListView stimulationsListView;
    private StimulationsAdapter stimulationsAdapter;
    private Typeface fontBold;
    private Typeface font;
    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;
    /**
     * Set true just before syncData starts and cleared in both sync callbacks; while true,
     * onResume starts no second sync and the receiver skips its reload.
     */
    private boolean syncInProgress = false;
    /**
     * Created without a Looper, so it posts to the thread that constructed the fragment; the
     * future's completion handler goes through it so syncDataProgress and the callbacks run there
     * rather than on the thread that completed the request.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the receiver
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A sync started by this fragment will reload the list itself when it finishes, so
                // a broadcast arriving meanwhile is dropped.
                if (syncInProgress) {
                    return;
                }
                loadStimulations();
            }
        };
        // Init intent filter
        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((WistimActivity) getActivity()).setToolbarTitle(R.string.historique, R.drawable.ic_historique_transparent);
        // Kept in fields because StimulationsAdapter.getView applies font to every row;
        // onCreateView runs before onResume, so they are set before any adapter is built.
        fontBold = Utils.getFontOpenSansSemibold(getActivity());
        font = Utils.getFontOpenSans(getActivity());
        View layout = inflater.inflate(R.layout.history_layout, container, false);
        stimulationsListView = layout.findViewById(R.id.lst_stimulations);
        stimulationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checked before the header test, so a user without a subscription gets the dialog
                // even when tapping the header row.
                if (!Subscription.userHasActiveSubscription()) {
                    showSubscribeDialog();
                    return;
                }
                // Position 0 is the header added with addHeaderView, which carries no Stimulation
                // to cast.
                if (position == 0) {
                    return;
                }
                String summary = ((Stimulation) parent.getItemAtPosition(position)).getSummary();
                // A stored summary lets the detail screen open offline; without one it opens only
                // when online, otherwise a toast is shown. The id comes from
                // StimulationsAdapter.getItemId and is the stimulation's id.
                if (!TextUtils.isEmpty(summary) || Utils.isOnline(getContext())) {
                    Intent intent = new Intent(getContext(), ViewStimulationActivity.class);
                    intent.putExtra("StimulationId", id);
                    intent.putExtra("StimulationSummary", summary);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.info_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Because this header is position 0, the row click positions are offset by one from the
        // adapter's list.
        View header = inflater.inflate(R.layout.history_header, null, false);
        stimulationsListView.addHeaderView(header);
        // Only these three header columns get the semibold font; row cells get the regular one in
        // getView.
        int[] idList = {R.id.txt_type_amp, R.id.txt_date, R.id.txt_status};
        for (int id : idList) {
            ((TextView) header.findViewById(id)).setTypeface(fontBold);
        }
        return layout;
    }

    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so only the OK button closes it.
        builder.setCancelable(false);

        builder.setMessage(R.string.dialog_history_subscribe);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds a fresh adapter over everything StimulationsDS currently holds instead of updating
     * the old one; it reads only local data, never the network.
     */
    private void loadStimulations() {
        List<Stimulation> stimulations = StimulationsDS.getInstance().findAll();
        stimulationsAdapter = new StimulationsAdapter(getActivity(), stimulations);
        stimulationsListView.setAdapter(stimulationsAdapter);
    }

    public void onPause() {
        super.onPause();
        // Broadcasts sent while paused are not received, but a running sync still completes and
        // its callbacks guard against a detached fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);
        // Offline, the stored list is shown at once and no sync is tried.
        if (!Utils.isOnline(getContext())) {
            loadStimulations();
            return;
        }
        // A sync already running will reload the list when it finishes, so nothing more is done
        // here.
        if (syncInProgress) {
            return;
        }
        // Set before the request is sent so that another onResume before completion does not start
        // a second request.
        syncInProgress = true;
        syncData(
                new SimpleCallback() {
                    @Override
                    public void callback() {
                        // The fragment may have been detached by the time the request finishes;
                        // the flag is still cleared so a later resume can sync again.
                        if (getContext() != null) {
                            loadStimulations();
                        }
                        syncInProgress = false;
                    }
                },
                new ActionCallback<Throwable>() {
                    @Override
                    public void callback(Throwable arg) {
                        if (getContext() != null) {
                            // On failure the list is still reloaded, so the user sees whatever is
                            // already stored locally.
                            loadStimulations();
                        }
                        syncInProgress = false;
                    }
                });

    }

    private void syncData(SimpleCallback complete, ActionCallback<Throwable> failure) {
        // One-element arrays because lambdas can capture only effectively final locals: b marks
        // that the request finished and e holds its error, if any.
        Throwable[] e = new Throwable[1];
        Boolean[] b = new Boolean[1];
        e[0] = null;
        b[0] = false;
        // Get stimulations from server
        CompletableFuture<StimulationsResponse> stimulations = RetrofitClient.getClient()
                .create(StimulationsService.class)
                .getStimulations(new GenericRequest(WistimApp.connection.getToken()));
        // Runs once when the future completes, normally or exceptionally.
        stimulations.whenComplete((response, ex) -> {
            if (!stimulations.isCompletedExceptionally()) {
                // A null response makes getStimulationList throw; that exception, like one from
                // synchronize, is stored in e[0] so the failure callback fires instead of the
                // success one.
                try {
                    // Stimulations
                    List<Stimulation> stimulationList = response.getStimulationList();
                    // A response with no list leaves StimulationsDS unchanged and still counts as
                    // success.
                    if (stimulationList != null) {
                        StimulationsDS.getInstance().synchronize(stimulationList);
                    }
                } catch (Exception t) {
                    e[0] = t;
                }
                // The flag is set inside the posted runnable here, but before posting in the
                // failure branch; either way it is true when syncDataProgress reads it.
                handler.post(() -> {
                    b[0] = true;
                    syncDataProgress(b, e, complete, failure);
                });
            } else {
                b[0] = true;
                e[0] = ex;
                handler.post(() -> syncDataProgress(b, e, complete, failure));
            }
        });
    }

    /**
     * Written for any number of slots: it waits until every flag in b is true, then passes the
     * first non-null throwable in e to failure, or calls complete if there is none. With b={true},
     * e={null} complete runs; with e={ex} only failure(ex) runs. A null callback is skipped.
     */
    private void syncDataProgress(final Boolean[] b, Throwable[] e, final SimpleCallback complete, final ActionCallback<Throwable> failure) {
        // Check for data sync complete
        boolean complet = true;
        for (boolean r : b) {
            if (!r) {
                complet = false;
                break;
            }
        }
        if (complet) {
            boolean okFirst = true;
            for (Throwable r : e) {
                if (r != null) {
                    okFirst = false;
                    if (failure != null) {
                        failure.callback(r);
                    }
                    break;
                }
            }
            if (okFirst && complete != null) {
                complete.callback();
            }
        }
    }

    /**
     * Uses history_item rows; super.getView inflates or recycles a row and writes the item's
     * toString into txt_type_amp, which getView then overwrites.
     */
    private class StimulationsAdapter extends ArrayAdapter<Stimulation> {

        /**
         * These hold the views of the row getView is currently filling; blurContent and the
         * visibility helpers act on them, so they must run after the lookups in the same getView
         * call.
         */
        private TextView txtTypeAmp;
        private TextView txtDate;
        private TextView txtStatus;
        private ImageView blurImage;

        StimulationsAdapter(@NonNull Context context, @NonNull List<Stimulation> objects) {
            super(context, R.layout.history_item, R.id.txt_type_amp, objects);
        }

        @Override
        public long getItemId(int position) {
            Stimulation stimulation = getItem(position);
            return stimulation.getId();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Stimulation stimulation = getItem(position);
            txtTypeAmp = view.findViewById(R.id.txt_type_amp);
            txtTypeAmp.setTypeface(font);
            // For example, a type of A and a rank of 2 give "A n° 2".
            txtTypeAmp.setText(String.format("%1$s n° %2$s", stimulation.getTypeAMP(), stimulation.getRank()));

            txtDate = view.findViewById(R.id.txt_date);
            txtDate.setTypeface(font);
            // The main operation date is preferred and dateS1 is the fallback; with neither, the
            // text is cleared so a recycled row does not keep an older date.
            Date date = (stimulation.getMainOperationDate() != null ? stimulation.getMainOperationDate() : stimulation.getDateS1());
            if (date != null) {
                txtDate.setText(Utils.DATE_FORMATTER.format(date));
            } else {
                txtDate.setText("");
            }

            txtStatus = view.findViewById(R.id.txt_status);
            txtStatus.setTypeface(font);
            txtStatus.setText(stimulation.getResult());

            blurImage = view.findViewById(R.id.history_item_image_blur_content);
            // Subscription state is read for each row, and both branches set every visibility, so
            // a recycled row never keeps the other state.
            if (!Subscription.userHasActiveSubscription()) {
                blurContent(view);
            } else {
                setItemsVisible();
            }
            return view;
        }

        private void blurContent(View view) {
            // The snapshot is taken after the texts are filled but before they are hidden, so it
            // shows the row's content blurred with radius 10.
            Bitmap blurredBitmap = BlurBuilder.blur(getContext(), view, 10f);
            blurImage.setImageBitmap(blurredBitmap);
            // The blurred image is sized to the row's measured height and full width so that it
            // covers the row.
            blurImage.getLayoutParams().height = view.getMeasuredHeight();
            blurImage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            setItemsInvisible();
        }

        private void setItemsVisible() {
            txtDate.setVisibility(View.VISIBLE);
            txtStatus.setVisibility(View.VISIBLE);
            txtTypeAmp.setVisibility(View.VISIBLE);
            blurImage.setVisibility(View.GONE);
        }

        private void setItemsInvisible() {
            blurImage.setVisibility(View.VISIBLE);

            txtDate.setVisibility(View.GONE);
            txtStatus.setVisibility(View.GONE);
            txtTypeAmp.setVisibility(View.GONE);
        }
    }
}
