/*
 * Background task that computes the payment signature for an order on the device, from its id,
 * amount and currency. It returns the signature in a WSResponse, or an OPERATION_ERROR response if
 * formatting or hashing throws.
 */
package ro.calmevan.wistim.hipay;

import android.os.AsyncTask;

import java.text.DecimalFormat;

import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSResponse;
import ro.calmevan.wistim.utils.Hash;

public class GetSignatureAsyncTask extends AsyncTask<Void, Void, WSResponse<String>> {
    private String orderId;
    private double amount;
    private String currency;

    public GetSignatureAsyncTask(String orderId, double amount, String currency){
        this.orderId = orderId;
        this.amount = amount;
        this.currency = currency;
    }
    @Override
    protected WSResponse<String> doInBackground(Void... params) {
        WSResponse<String> result = new WSResponse<String>();
        try {
            String signature = generateSignature();
            result.setObject(signature);
        } catch (Exception ex) {
            result = new WSResponse<String>(new WSException(ex, WSException.Type.OPERATION_ERROR));
        }
        return result;
    }

    // SHA1 over order id, amount with two decimals, currency and the merchant secret
    private String generateSignature() throws Exception{
        // The pattern always writes two decimals but drops a zero integer part, so 12.5 becomes
        // "12.50" and 0.5 becomes ".50". The decimal separator follows the device's default
        // locale.
        DecimalFormat df = new DecimalFormat("#.00");
        String amount = df.format(this.amount);
        // The parts are joined with no separator, so order "A1" with 12.5 in "EUR" gives
        // "A112.50EUR" followed by the key.
        String text = orderId + amount + currency + "YOUR_PAYMENT_SECRET_KEY";
        return Hash.SHA1(text);
    }
}
