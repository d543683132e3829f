/*
 * Background task that reports the outcome of a payment to the server so it can confirm the
 * subscription. doInBackground copies the order id, state, card details and transaction reference
 * from a SubscriptionInfo into the token JSON and posts it. parseResponse reads only the server
 * time back. Errors are returned inside the WSResponse, and unlike the begin and cancel tasks,
 * nothing is logged here.
 */
package ro.calmevan.wistim.hipay;

import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSResponse;
import ro.calmevan.wistim.asyncTasks.WSUtils;

public class ConfirmSubscriptionTask extends AsyncTask<Void, Void, WSResponse<Void>> {
    public static final String TAG = "ConfirmSubscriptionTask";
    /**
     * This field is package-private, so code in the same package can read or replace it after
     * construction. It must be non-null when the task runs, because its fields are read directly.
     */
    SubscriptionInfo info;
    private String userToken;
    private SimpleDateFormat dtf = WSUtils.newDateTimeFormatter();

    public ConfirmSubscriptionTask(String userToken, SubscriptionInfo info) {
        this.userToken = userToken;
        this.info = info;
    }

    @Override
    protected WSResponse<Void> doInBackground(Void... params) {
        WSResponse<Void> result;
        try {
            JSONObject tokensJson = WSUtils.getTokenJson(userToken);
            // org.json's put removes the key when given a null object value, so any info field
            // that is null is left out of the request instead of being sent as null.
            tokensJson.put("order_id_", info.orderId);
            tokensJson.put("state_", info.status);
            tokensJson.put("card_token_", info.cardToken);
            tokensJson.put("card_holder_", info.cardHolder);
            tokensJson.put("card_brand_", info.cardBrand);
            tokensJson.put("card_pan_", info.cardPan);
            tokensJson.put("card_expiry_m_", info.cardExpiryMonth);
            tokensJson.put("card_expiry_y_", info.cardExpiryYear);
            tokensJson.put("card_country_", info.cardCountry);
            tokensJson.put("transaction_reference_", info.transactionReference);
            String response = WSUtils.postData(tokensJson, WSUtils.CONFIRM_SUBSCRIPTION);
            result = parseResponse(response);
        } catch (WSException e) {
            result = new WSResponse<>(e);
        } catch (JSONException e) {
            result = new WSResponse<>(new WSException(e, WSException.Type.POST));
        }
        return result;
    }

    private WSResponse<Void> parseResponse(String result) throws WSException {
        // An empty reply is reported here as POST_EXCEPTION, where the begin, plans and
        // subscription tasks use PARSE_EXCEPTION.
        if (result.isEmpty()) {
            throw new WSException("Unexpected empty response.", WSException.Type.POST_EXCEPTION);
        }
        WSResponse<Void> response;
        try {
            JSONObject jsonObject = new JSONObject(result);
            String serverTime = jsonObject.getString("server_time_");
            Date serverDate = dtf.parse(serverTime);
            // On success the response carries only the server time in epoch milliseconds and no
            // object.
            response = new WSResponse<>(serverDate.getTime());
        } catch (Exception e) {
            throw new WSException(e, WSException.Type.JSON_RESPONSE);
        }
        return response;
    }
}
