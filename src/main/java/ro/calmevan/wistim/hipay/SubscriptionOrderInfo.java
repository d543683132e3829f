package ro.calmevan.wistim.hipay;

/**
 * An order started on the server for a subscription plan (BeginSubscriptionTask): its id, the
 * server's signature of it and the amount to pay, which the payment page receives.
 */
public class SubscriptionOrderInfo {
    public String orderId;
    public String signature;
    /**
     * Sent to the page with two decimals, e.g. 9.5 as "9.50".
     */
    public double amount;
}
