package ro.calmevan.wistim.hipay;

/**
 * The outcome of a payment on HiPay's payment page, as the page hands it back, which
 * ConfirmSubscriptionTask sends to the server to confirm the order.
 */
public class SubscriptionInfo {
    /**
     * The id of the order BeginSubscriptionTask started, read back from the "orderid" parameter.
     */
    public String orderId;
    /**
     * The transaction's state as HiPay names it, e.g. "completed" or "declined".
     */
    public String status;
    public String cardToken;
    public String cardHolder;
    public String cardBrand;
    /**
     * The masked card number.
     */
    public String cardPan;
    public String cardExpiryMonth;
    public String cardExpiryYear;
    public String cardCountry;
    /**
     * Read from the page's "reference" parameter.
     */
    public String transactionReference;
}
