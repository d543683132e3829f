/*
 * Shows the medicaments for one day, taken from the "day" argument in milliseconds. Each resume,
 * and each local sync-complete broadcast while resumed, runs loadTreatment. It reads that day's
 * medicaments from MedicamentV3DS, attaches a fresh adapter, tints the validate button by
 * validation state and disables it for later days. If any item is unseen and the device is online,
 * it posts a see-treatment request; on success it marks the day seen locally and notifies the
 * listener through the handler. Validate, add-alarm and row taps with alternatives go to the
 * Listener set by setListener. onCreateView must run before loadTreatment, because it assigns
 * listViewTreatment.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentDetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.AlternativeMedicament;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.MedicamentV3DS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.SeeTreatmentService;
import ro.calmevan.wistim.services.requests.SeeTreatmentRequest;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

public class TreatmentDayFragment extends Fragment {

    private static final String TAG = "TreatmentDayFragment";

    private TreatmentDayAdapter adapter;

    @BindColor(R.color.color_accent_prod)
    public int colorAccent;

    @BindColor(R.color.color_dark_red)
    public int colorDarkRed;

    /**
     * Android components
     */
    private ListView listViewTreatment;
    private Button btnValidate;

    private Date date;

    /**
     * Neither flag is reset at the start of loadTreatment, so values carry over from earlier
     * loads; once any load finds a validated item, isValidated stays true.
     */
    private boolean isAllMedicamentsSeen = true;
    private boolean isValidated = false;

    /**
     * Manage binding
     */
    private Unbinder unbinder = null;

    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;

    private Listener listener;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler handler;

    public TreatmentDayFragment() {
        // An empty Bundle keeps getArguments non-null in onCreate; the creator puts "day" into it,
        // and a missing key yields 0.
        setArguments(new Bundle());
        handler = new Handler();
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        long dateLong = bundle.getLong("day");

        date = new Date(dateLong);

        // Reloads the day's data whenever a sync completes while the fragment is resumed.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTreatment();
            }
        };
        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);

        loadTreatment();
    }

    private void loadTreatment(){

        // The date is formatted with WSUtils' formatter to form the data-store key.
        String dateTxt = WSUtils.newDateFormatter().format(date);

        List<MedicamentV3> allMedicaments = MedicamentV3DS.getInstance().findByDate(dateTxt);

        // A new adapter is built on each load, replacing the one attached in onCreateView.
        adapter = new TreatmentDayAdapter(getActivity());
        listViewTreatment.setAdapter(adapter);

        adapter.setItems(allMedicaments);

        setHasOptionsMenu(true);

        Date now = new Date();
        // True when the day's instant is later than now; the button is then disabled and drawn at
        // half opacity, while an earlier time today leaves it enabled.
        boolean showValidateButton = date.after(now);

        for(MedicamentV3 medicamentV3 : allMedicaments){
            isAllMedicamentsSeen = isAllMedicamentsSeen && medicamentV3.isSeen();
            isValidated = isValidated || medicamentV3.isValidated();
        }

        updateButtonStatus(isValidated);

        if(this.btnValidate != null){
            this.btnValidate.setEnabled(!showValidateButton);
            this.btnValidate.setAlpha(showValidateButton ? 0.5f : 1f);
        }

        // The network request runs only when some item is unseen and the device is online.
        if(!isAllMedicamentsSeen && Utils.isOnline(getContext())){

            SeeTreatmentService seeTreatmentService = RetrofitClient.getClient().create(SeeTreatmentService.class);
            SeeTreatmentRequest seeTreatmentRequest = new SeeTreatmentRequest(WistimApp.connection.getToken(), date);
            CompletableFuture<ResponseBody> seeTreatmentRequestCompletableFuture = seeTreatmentService.seeTreatment(seeTreatmentRequest);

            // whenComplete runs on the thread that completes the future; a failure is logged, and
            // otherwise the store is updated before the listener call is posted through the
            // handler.
            seeTreatmentRequestCompletableFuture.whenComplete((responseBody, throwable) -> {

                if(seeTreatmentRequestCompletableFuture.isCompletedExceptionally()){
                    Exception exc = (Exception) throwable;

                    LogEntry logEntry = new LogEntry();
                    logEntry.type = "Exception";
                    logEntry.data = exc;
                    if(RemoteConfig.remoteLoggingEnabled){
                        RemoteLog.write(logEntry);
                    }
                    LogDS.getInstance().write(logEntry);

                }else{

                    MedicamentV3DS.getInstance().setTreatmentSeen(date);

                    handler.post(() -> {
                        if(listener != null) listener.onSeeTreatment(date);
                    });

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the toolbar title from the day in the app locale, as day number, full month name
        // and four-digit year.
        SimpleDateFormat titleSdf = new SimpleDateFormat("d MMMM yyyy", WistimApp.locale);

        ((WistimActivity)getActivity()).setToolbarTitle(titleSdf.format(date), R.drawable.ic_traitement_transparent);

        final View view = inflater.inflate(R.layout.traitement_day_layout, container, false);

        // Binding fills colorAccent and colorDarkRed, which updateButtonStatus needs before it
        // tints anything.
        unbinder = ButterKnife.bind(this, view);

        listViewTreatment = (ListView) view.findViewById(R.id.lst_traitement);
        listViewTreatment.setEmptyView(View.inflate(getActivity(), R.layout.treatment_child_2_item_empty, null));
        // On first creation the adapter may still be null; onResume then calls loadTreatment,
        // which attaches the real one.
        listViewTreatment.setAdapter(adapter);
        // A medicament that has alternatives shows them on a tap of its row.
        listViewTreatment.setOnItemClickListener((parent, row, position, id) -> {
            // Alternatives are forwarded as a list copy only when the map is non-empty and a
            // listener is set.
            Map<String, AlternativeMedicament> alternatives = ((MedicamentV3) parent.getItemAtPosition(position)).getAlternatives();
            if (listener != null && alternatives != null && !alternatives.isEmpty()) {
                listener.showAlternativeTreatment(new ArrayList<>(alternatives.values()));
            }
        });

        btnValidate = (Button) view.findViewById(R.id.btn_validate_treatment);
        btnValidate.setTypeface(Utils.getFontOpenSans(getContext()));
        btnValidate.setOnClickListener((View clickedView) -> {

            if(listener != null) listener.onValidateTreatment(date);

        });

        // Applies the tint for the current isValidated value to the newly created button.
        updateButtonStatus(isValidated);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so broadcasts are ignored while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Unbind to ButterKnife
        unbinder.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_treatment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if(itemId == R.id.action_add_alarm){

            if(listener != null) listener.onAddAlarm(date);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the button background with colorAccent when true and colorDarkRed when false, using
     * SRC_OVER; it does nothing before the view exists.
     */
    private void updateButtonStatus(boolean state){
        if(this.btnValidate != null){
            Drawable drawable = this.btnValidate.getBackground();

            int actionColor = state ? colorAccent : colorDarkRed;
            drawable.setColorFilter(actionColor, PorterDuff.Mode.SRC_OVER);
        }
    }

    /**
     * onSeeTreatment arrives through the handler after a successful request, while the other
     * callbacks come from taps on the button, menu and list.
     */
    public interface Listener{
        void onAddAlarm(Date date);
        void onValidateTreatment(Date date);
        void onSeeTreatment(Date date);

        void showAlternativeTreatment(List<AlternativeMedicament> allTags);
    }
}
