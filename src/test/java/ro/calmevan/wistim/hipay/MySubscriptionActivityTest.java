/*
 * Drives the subscription screen end to end under Robolectric against the backend held by the
 * class rule. One account logs in, and accepting the treatment button's dialog leads to the
 * subscription screen, where the test reads the plans and pays twice through pay(): first while
 * the backend declines, then after acceptPayments(EMAIL, true). Both times it checks the screen's
 * text and the backend's order and subscription records. pay() picks a plan, waits for the payment
 * WebView, rebuilds a return address from the loaded URL and hands it to the WebView's client as a
 * redirect. The steps must run in this order, because each one reads records that the earlier ones
 * left in the shared backend.
 */
package ro.calmevan.wistim.hipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentDetails.TreatmentDayFragment;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * The subscription screen as the treatment's subscription check opens it: the stand-in's plans, a
 * payment its billing declines, one it accepts once the test lets it, and the cancellation from
 * the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MySubscriptionActivityTest {

    /**
     * The account key for every backend call and for the login; the backend lives for the whole
     * class, so no other test here may reuse it.
     */
    private static final String EMAIL = "ines@example.com";

    /**
     * Created once for the class, so the account added in the test stays in its backend from the
     * first step to the last.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void aPatientSubscribesOnceThePaymentGoesThroughThenCancels() {
        // The password given here is the one logIn must use below.
        standIns.backend.addAccount(EMAIL, "secret12", "Inès", "Roux", "1991-06-12");
        // The account gets a linked doctor before logging in; the two numbers are passed as the
        // backend takes them.
        standIns.backend.linkDoctor(EMAIL, 101, 1);
        // The main activity is kept, because after paying the test clicks its treatment button
        // again to see the treatment open.
        WistimActivity main = StandIns.logIn(EMAIL, "secret12", false);
        // Without a subscription the treatment button shows a dialog, and its positive button is
        // what starts the subscription screen.
        main.findViewById(R.id.btn_see_treatment).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric only records the intent; startedActivity returns the one recorded for
        // MySubscriptionActivity, and setup() runs it through create, start and resume.
        MySubscriptionActivity screen = Robolectric.buildActivity(MySubscriptionActivity.class,
                StandIns.startedActivity(MySubscriptionActivity.class)).setup().get();
        TextView current = screen.findViewById(R.id.txt_current_subscription);
        ListView plans = screen.findViewById(R.id.list_plans);
        // The plans come from the backend, so the list is read only once an adapter is attached.
        StandIns.waitFor(() -> plans.getAdapter() != null);
        // Three plans; position 1 is the one that pay() buys below.
        assertEquals(3, plans.getCount());
        // A row is the subscription_plan format filled with name, price and description; the 13.99
        // here is the amount pay() expects in the payment URL.
        assertEquals(screen.getString(R.string.subscription_plan, "3 months", 13.99, "Full access for three months"),
                plans.getItemAtPosition(1));
        // Before any payment the status line reads no_subscription.
        assertEquals(screen.getString(R.string.no_subscription), current.getText().toString());

        // The redirect says "completed", yet the screen reports failure, because the backend has
        // not yet been told to accept this account's payments.
        assertEquals(screen.getString(R.string.subscription_payment_failed), pay(screen, 1));
        // The declined attempt is still stored, as the account's first order.
        assertEquals("declined", standIns.backend.getOrders(EMAIL).get(0).get("status").getAsString());
        // A declined payment leaves the status line as it was.
        assertEquals(screen.getString(R.string.no_subscription), current.getText().toString());

        // From here the backend accepts this account's payments.
        standIns.backend.acceptPayments(EMAIL, true);
        // Same plan and same redirect as the failed attempt; only the backend's answer differs.
        assertEquals(screen.getString(R.string.subscription_confirmed), pay(screen, 1));
        // The cancel button shows once the active subscription is displayed, so waiting on it
        // makes the status text below current.
        StandIns.waitFor(() -> screen.findViewById(R.id.btn_cancel_subscription).getVisibility() == View.VISIBLE);
        // Only the start is compared; the end date that follows is not checked.
        assertTrue(current.getText().toString().startsWith("Your subscription is active until"));
        // The backend's first subscription record for the account is now active.
        assertEquals("active", standIns.backend.getSubscriptions(EMAIL).get(0).get("status").getAsString());
        // The main screen's treatment now opens.
        main.findViewById(R.id.btn_see_treatment).performClick();
        // Runs the main looper so the fragment change started by the click is committed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Where the first click gave a subscription dialog, the treatment fragment now fills the
        // content area.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TreatmentDayFragment);

        // Later, the subscriber opens the screen from the main menu and cancels.
        shadowOf(main).clickMenuItem(R.id.action_my_subscription);
        // As before, the intent that the menu item started is built into a second screen; the
        // first one is left alone.
        MySubscriptionActivity mine = Robolectric.buildActivity(MySubscriptionActivity.class,
                StandIns.startedActivity(MySubscriptionActivity.class)).setup().get();
        // The status view of this second screen, read once the cancellation is done.
        TextView shown = mine.findViewById(R.id.txt_current_subscription);
        // The cancel button shows only after this screen has loaded the active subscription.
        StandIns.waitFor(() -> mine.findViewById(R.id.btn_cancel_subscription).getVisibility() == View.VISIBLE);
        // Cancelling asks for confirmation, and the dialog's positive button gives it.
        mine.findViewById(R.id.btn_cancel_subscription).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The status text goes back to no_subscription when the cancellation has gone through.
        StandIns.waitFor(() -> mine.getString(R.string.no_subscription).equals(shown.getText().toString()));
        // The record stays first in the list with its status changed, so index 0 still finds it.
        assertEquals("canceled", standIns.backend.getSubscriptions(EMAIL).get(0).get("status").getAsString());
    }

    /**
     * Subscribes to the plan; HiPay's page, which loads nothing here, sends the payer back to the
     * return address with the order, as it does once it has the card. Returns the screen's answer.
     */
    private static String pay(MySubscriptionActivity screen, int plan) {
        ((ListView) screen.findViewById(R.id.list_plans)).performItemClick(null, plan, plan);
        // The list click only selects; the subscribe button then starts the payment for the
        // selected plan.
        screen.findViewById(R.id.btn_subscribe).performClick();
        // The payment page opens inside the screen's own WebView.
        WebView page = screen.findViewById(R.id.payment_page);
        // The WebView is shown only once the order exists, so its URL is read after this wait.
        StandIns.waitFor(() -> page.getVisibility() == View.VISIBLE);
        // Robolectric's WebView records the last URL it was asked to load, and the order's details
        // are its query parameters.
        Uri order = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // Plan 1's price from the list, 13.99, must be the amount sent.
        assertEquals("13.99", order.getQueryParameter("amount"));
        // The return address is accept_url with the order id and state=completed appended, so it
        // ends in "?orderid=<id>&state=completed", or "&orderid=..." if accept_url already has a
        // query.
        String back = Uri.parse(order.getQueryParameter("accept_url")).buildUpon()
                .appendQueryParameter("orderid", order.getQueryParameter("orderid"))
                .appendQueryParameter("state", "completed").build().toString();
        // Calling the screen's WebViewClient directly plays the page's redirect to the return
        // address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
        // The screen answers in an AlertDialog after checking with the backend, so the test waits
        // until one is showing.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The answer dialog that the wait above found showing.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissed so that on the next call the wait does not find this dialog still showing and
        // return its old message.
        alert.dismiss();
        // The text in the dialog's standard message view is the screen's answer.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}
