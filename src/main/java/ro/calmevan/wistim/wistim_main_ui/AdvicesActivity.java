package ro.calmevan.wistim.wistim_main_ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.Date;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.RendezVous;
import ro.calmevan.wistim.data_sets.RendezVousDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.MarkAdviceAsReadService;
import ro.calmevan.wistim.services.requests.MarkAdviceAsReadRequest;

/**
 * Shows the instructions ("consignes") the medical team wrote for one appointment, read from the
 * local store, and tells the server they were read the first time they are opened.
 */
public class AdvicesActivity extends BaseActivity {
    private static final String TAG = "AdvicesActivity";
    /**
     * Callers must put the appointment id under this key.
     */
    private static final String EXTRA_RENDEZVOUS_ID = "RendezvousId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advices);

        TextView title = findViewById(R.id.txt_title);
        title.setText(getString(R.string.lbl_advices).toUpperCase());
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // A missing extra gives 0, which goes through the same lookup and null check.
        long rendezVousId = getIntent().getLongExtra(EXTRA_RENDEZVOUS_ID, 0);
        RendezVous rendezVous = RendezVousDS.getInstance().findById(rendezVousId);
        // A sync may have replaced the appointments since the caller looked it up.
        if (rendezVous == null) {
            finish();
            return;
        }

        // The server sends the advices as plain text or HTML; the callers open this screen only
        // when there are some.
        TextView txtAdvices = findViewById(R.id.txt_advices);
        // Plain text goes through the HTML parser too, so its line breaks show as spaces.
        txtAdvices.setText(HtmlCompat.fromHtml(rendezVous.getAdvices(), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Advices already read keep their first read date.
        if (rendezVous.getAdvicesReadDate() == null) {
            // A failed mark leaves the read date null, so the next opening tries again.
            markAdvicesAsRead(rendezVousId);
        }
    }

    /**
     * Tells the server the advices were read, then stores the read date locally so the treatment
     * screen shows them as read before the next sync. The date is stored in the date-time format
     * RendezVousDS parses this column with. A failure is only logged; the advices stay unread.
     */
    private void markAdvicesAsRead(long rendezVousId) {
        MarkAdviceAsReadService service = RetrofitClient.getClient().create(MarkAdviceAsReadService.class);
        // Requires a logged-in session, since WistimApp.connection is dereferenced.
        MarkAdviceAsReadRequest request = new MarkAdviceAsReadRequest(WistimApp.connection.getToken(), rendezVousId);

        service.markAdviceAsRead(request)
                .thenAccept(response -> RendezVousDS.getInstance().updateAdvicesReadDate(rendezVousId,
                        WSUtils.newDateTimeFormatter().format(new Date())))
                .exceptionally(e -> {
                    Log.e(TAG, "Failed to mark the advices as read", e);
                    return null;
                });
    }
}
