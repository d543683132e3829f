package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_sets.StimulationsDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.StimulationsSummaryService;
import ro.calmevan.wistim.services.requests.StimulationSummaryRequest;
import ro.calmevan.wistim.utils.Utils;

/**
 * Shows the HTML summary of one past stimulation (treatment cycle) opened from the history. The
 * summary comes with the intent when it is stored locally; otherwise it is fetched from the
 * server once and stored, so the row opens offline afterwards.
 */
public class ViewStimulationActivity extends BaseActivity {
    private static final String TAG = "ViewStimulationActivity";
    private static final String EXTRA_STIMULATION_ID = "StimulationId";
    private static final String EXTRA_STIMULATION_SUMMARY = "StimulationSummary";

    Toolbar toolbar;
    ImageButton btnBack;
    WebView webView;

    /**
     * Created on the main thread; the request completes on a worker thread and posts its result
     * here.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_stimulation);

        //region Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.txt_title);
        textView.setTypeface(Utils.getFontOpenSansSemibold(this));
        textView.setText(getString(R.string.historique).toUpperCase());
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_historique_transparent, 0, 0, 0);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener((v) -> finish());
        //endregion

        webView = (WebView) findViewById(R.id.webView);

        // 0 when the extra is missing.
        long stimulationId = getIntent().getLongExtra(EXTRA_STIMULATION_ID, 0);
        String summary = getIntent().getStringExtra(EXTRA_STIMULATION_SUMMARY);
        // The extra is the one read when the history list was built; a summary fetched since then
        // is only in the store.
        if (TextUtils.isEmpty(summary)) {
            summary = StimulationsDS.getInstance().getStimulationSummary(stimulationId);
        }

        if (!TextUtils.isEmpty(summary)) {
            showSummary(summary);
        } else {
            loadSummary(stimulationId);
        }
    }

    /**
     * The server's base address resolves the relative links and images of the summary.
     */
    private void showSummary(String summary) {
        // UTF-8 is given explicitly so accented text in the summary shows correctly.
        webView.loadDataWithBaseURL(WSUtils.SERVER_ADDRESS, summary, "text/html", "UTF-8", null);
    }

    /**
     * Asks the server for the summary and stores it before showing it. A failed or empty answer
     * leaves the page blank and shows the generic failure alert.
     */
    private void loadSummary(final long stimulationId) {
        final ProgressDialog dialog = new ProgressDialog(this);
        // Back cannot dismiss it; it is dismissed only when the answer is posted to the main
        // thread.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        // The request carries the current session token and the id of the stimulation to
        // summarize.
        StimulationSummaryRequest request = new StimulationSummaryRequest(WistimApp.connection.getToken(), stimulationId);
        RetrofitClient.getClient()
                .create(StimulationsSummaryService.class)
                .getStimulationSummary(request.getAsJsonString())
                .whenComplete((summary, ex) -> {
                    // An error and an empty body are both treated as not received.
                    boolean received = ex == null && !TextUtils.isEmpty(summary);
                    if (received) {
                        // Stored on the worker thread, before the post, so the next opening finds
                        // it locally even if this activity is gone by then.
                        StimulationsDS.getInstance().setStimulationSummary(stimulationId, summary);
                    } else if (ex != null) {
                        Log.e(TAG, "Failed to get the stimulation summary", ex);
                    }
                    // The dialog and the WebView are touched only on the main thread.
                    handler.post(() -> {
                        // The user may have left while the request ran; the dialog and views are
                        // gone with the activity.
                        if (isDestroyed()) {
                            return;
                        }
                        // Dismissed first, so the alert or the page is not covered by the dialog.
                        dialog.dismiss();
                        if (received) {
                            showSummary(summary);
                        } else {
                            showGenericOperationFailedAlert();
                        }
                    });
                });
    }
}
