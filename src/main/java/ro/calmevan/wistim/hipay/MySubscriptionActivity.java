package ro.calmevan.wistim.hipay;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSResponse;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.data_model.SubscriptionPlan;
import ro.calmevan.wistim.data_sets.SubscriptionDS;
import ro.calmevan.wistim.data_sets.SubscriptionPlansDS;
import ro.calmevan.wistim.utils.AlertUtils;

/**
 * The subscription screen: the current subscription, which can be cancelled, or else the plans to
 * subscribe to. Subscribing starts an order on the server, hands it to HiPay's payment page, and
 * sends the page's outcome to the server, which confirms the subscription only for a payment that
 * went through. Every change is read back from the server into SubscriptionDS, where the
 * subscription checks of the other screens look.
 */
public class MySubscriptionActivity extends BaseActivity {
    /**
     * The plans are priced in euros.
     */
    private static final String CURRENCY = "EUR";
    /**
     * Where the payment page sends the payer back, whatever the outcome; the page's web view stops
     * there and reads the outcome from the query.
     */
    private static final String PAYMENT_RETURN_PATH = "hipay/payment-return";

    private TextView txtCurrentSubscription;
    private Button btnCancelSubscription;
    private View layoutPlans;
    private ListView listPlans;
    private WebView paymentPage;
    private ProgressDialog progressDialog;
    /**
     * The active plans, in the order the list shows them.
     */
    private List<SubscriptionPlan> plans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_subscription);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        txtCurrentSubscription = findViewById(R.id.txt_current_subscription);
        btnCancelSubscription = findViewById(R.id.btn_cancel_subscription);
        btnCancelSubscription.setOnClickListener(v -> confirmCancelSubscription());
        layoutPlans = findViewById(R.id.layout_plans);
        listPlans = findViewById(R.id.list_plans);
        findViewById(R.id.btn_subscribe).setOnClickListener(v -> subscribe());
        paymentPage = findViewById(R.id.payment_page);
        // The client is set before any page loads, so the return address is always caught by
        // PaymentPageClient.
        paymentPage.getSettings().setJavaScriptEnabled(true);
        paymentPage.setWebViewClient(new PaymentPageClient());

        // The stored subscription shows until the server's answer replaces it.
        showCurrentSubscription();
        // Both requests run at once. Each callback updates only its own views, so the order they
        // finish in does not matter.
        loadPlans();
        loadSubscription();
    }

    private void showProgress() {
        // Each call makes a new dialog and the field keeps only the latest. A callback's dismiss
        // acts on whichever dialog was shown last.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    /**
     * An active subscription (Unconfirmed counts, as in the other screens' checks) shows with its
     * cancel button; otherwise the plans show.
     */
    private void showCurrentSubscription() {
        Subscription current = SubscriptionDS.getInstance().getCurrent();
        boolean active = Subscription.userHasActiveSubscription();
        if (!active) {
            txtCurrentSubscription.setText(R.string.no_subscription);
        } else if (current.getEndDate() == null) {
            txtCurrentSubscription.setText(R.string.subscription_active);
        } else {
            String endDate = DateFormat.getDateInstance(DateFormat.LONG, WistimApp.locale)
                    .format(current.getEndDate());
            txtCurrentSubscription.setText(getString(R.string.subscription_active_until, endDate));
        }
        btnCancelSubscription.setVisibility(active ? View.VISIBLE : View.GONE);
        layoutPlans.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    /**
     * The plans are stored in SubscriptionPlansDS and the active ones are listed, at the price the
     * plan is sold at (promoPrice; price is the plan's months at the one-month price).
     */
    private void loadPlans() {
        new GetSubscriptionPlansTask(WistimApp.connection.getToken()) {
            @Override
            protected void onPostExecute(WSResponse<List<SubscriptionPlan>> response) {
                if (!response.isSuccess()) {
                    showGenericOperationFailedAlert();
                    return;
                }
                // The data set receives the whole list, inactive plans included. Only the active
                // ones reach the screen.
                SubscriptionPlansDS.getInstance().synchronize(response.getObject());

                plans.clear();
                List<String> labels = new ArrayList<>();
                for (SubscriptionPlan plan : response.getObject()) {
                    if (plan.active) {
                        // plans and labels grow together, so a list position is also an index into
                        // plans.
                        plans.add(plan);
                        labels.add(getString(R.string.subscription_plan, plan.name, plan.promoPrice, plan.description));
                    }
                }
                listPlans.setAdapter(new ArrayAdapter<>(MySubscriptionActivity.this,
                        android.R.layout.simple_list_item_single_choice, labels));
            }
        }.execute();
    }

    /**
     * Reads the subscriptions back into SubscriptionDS. A failure keeps the stored one shown.
     */
    private void loadSubscription() {
        new GetSubscriptionTask(WistimApp.connection.getToken()) {
            @Override
            protected void onPostExecute(WSResponse<List<Subscription>> response) {
                if (response.isSuccess()) {
                    SubscriptionDS.getInstance().synchronize(response.getObject());
                    showCurrentSubscription();
                }
            }
        }.execute();
    }

    /**
     * Starts an order for the chosen plan; nothing happens while no plan is chosen.
     */
    private void subscribe() {
        int position = listPlans.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            return;
        }
        showProgress();
        // The checked position indexes plans, which loadPlans filled in the list's order.
        new BeginSubscriptionTask(WistimApp.connection.getToken(), plans.get(position).id) {
            @Override
            protected void onPostExecute(WSResponse<SubscriptionOrderInfo> response) {
                // The dialog is dismissed before any alert, so the alert is not left behind it.
                progressDialog.dismiss();
                if (!response.isSuccess()) {
                    showGenericOperationFailedAlert();
                    return;
                }
                openPaymentPage(response.getObject());
            }
        }.execute();
    }

    /**
     * Hands the order to HiPay's payment page: its id, amount, currency and the server's signature
     * of them, with the address to come back to after the payment, declined or cancelled.
     */
    private void openPaymentPage(SubscriptionOrderInfo order) {
        // One address serves accept, decline and cancel alike. The "state" query parameter carries
        // the outcome, and the server decides on it.
        String returnUrl = WSUtils.SERVER_ADDRESS + PAYMENT_RETURN_PATH;
        Uri page = Uri.parse(getString(R.string.hipay_payment_page_url))
                .buildUpon()
                .appendQueryParameter("orderid", order.orderId)
                .appendQueryParameter("amount", String.format(Locale.ROOT, "%.2f", order.amount))
                .appendQueryParameter("currency", CURRENCY)
                .appendQueryParameter("signature", order.signature)
                .appendQueryParameter("accept_url", returnUrl)
                .appendQueryParameter("decline_url", returnUrl)
                .appendQueryParameter("cancel_url", returnUrl)
                .build();
        paymentPage.setVisibility(View.VISIBLE);
        paymentPage.loadUrl(page.toString());
    }

    /**
     * Sends the payment page's outcome, as HiPay names its parameters, to the server; the server
     * refuses it unless the payment went through, and the subscription is then read back.
     */
    private void confirmPayment(Uri outcome) {
        SubscriptionInfo info = new SubscriptionInfo();
        info.orderId = outcome.getQueryParameter("orderid");
        info.status = outcome.getQueryParameter("state");
        info.cardToken = outcome.getQueryParameter("cardtoken");
        info.cardHolder = outcome.getQueryParameter("cardholder");
        info.cardBrand = outcome.getQueryParameter("cardbrand");
        info.cardPan = outcome.getQueryParameter("cardpan");
        info.cardExpiryMonth = outcome.getQueryParameter("cardexpirymonth");
        info.cardExpiryYear = outcome.getQueryParameter("cardexpiryyear");
        info.cardCountry = outcome.getQueryParameter("cardcountry");
        info.transactionReference = outcome.getQueryParameter("reference");

        showProgress();
        new ConfirmSubscriptionTask(WistimApp.connection.getToken(), info) {
            @Override
            protected void onPostExecute(WSResponse<Void> response) {
                progressDialog.dismiss();
                if (!response.isSuccess()) {
                    AlertUtils.displayAlert(MySubscriptionActivity.this, R.string.subscription_payment_failed, (dialog, which) -> dialog.dismiss());
                    return;
                }
                AlertUtils.displayAlert(MySubscriptionActivity.this, R.string.subscription_confirmed, (dialog, which) -> dialog.dismiss());
                // Reading back lets showCurrentSubscription swap the plans for the new
                // subscription.
                loadSubscription();
            }
        }.execute();
    }

    private void confirmCancelSubscription() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_subscription_question)
                .setPositiveButton(R.string.yes, (dialog, which) -> cancelSubscription())
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void cancelSubscription() {
        showProgress();
        // The id is the stored current subscription's, read when the user confirms.
        new CancelSubscriptionTask(WistimApp.connection.getToken(), SubscriptionDS.getInstance().getCurrent().getId()) {
            @Override
            protected void onPostExecute(WSResponse<Void> response) {
                progressDialog.dismiss();
                if (!response.isSuccess()) {
                    showGenericOperationFailedAlert();
                    return;
                }
                loadSubscription();
            }
        }.execute();
    }

    /**
     * Lets the payment page run until it sends the payer back to the return address, then closes
     * it and confirms the payment.
     */
    private class PaymentPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A prefix match, because the page appends the outcome as a query. Returning false
            // lets the web view load the address itself.
            if (!url.startsWith(WSUtils.SERVER_ADDRESS + PAYMENT_RETURN_PATH)) {
                return false;
            }
            paymentPage.setVisibility(View.GONE);
            // Returning true keeps the return address from loading. The outcome is taken only from
            // its URL.
            confirmPayment(Uri.parse(url));
            return true;
        }
    }
}
