/*
 * Background task that asks the server to start a subscription to a chosen plan and returns the
 * order data needed to pay for it. doInBackground adds the plan id to the token JSON, posts it to
 * the begin-subscription endpoint and hands the reply to parseResponse. parseResponse reads the
 * server time plus the order id, signature and amount. Failures end up inside the returned
 * WSResponse instead of being thrown. Service errors are also written to the local log and, when
 * enabled, the remote log.
 */
package ro.calmevan.wistim.hipay;

import android.os.AsyncTask;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSResponse;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_sets.LogDS;

public class BeginSubscriptionTask extends AsyncTask<Void, Void, WSResponse<SubscriptionOrderInfo>> {
    private static final String TAG = "BeginSubscriptionTask";
    private String userToken;
    private long subscriptionPlanId;
    /**
     * Each task owns its formatter, since SimpleDateFormat keeps mutable state between parse
     * calls.
     */
    private SimpleDateFormat dtf = WSUtils.newDateTimeFormatter();

    public BeginSubscriptionTask(String userToken, long subscriptionPlanId) {
        this.userToken = userToken;
        this.subscriptionPlanId = subscriptionPlanId;
    }

    @Override
    protected WSResponse<SubscriptionOrderInfo> doInBackground(Void... params) {
        WSResponse<SubscriptionOrderInfo> result;
        try {
            JSONObject tokensJson = WSUtils.getTokenJson(userToken);
            tokensJson.put("abon_id_", subscriptionPlanId);
            String response = WSUtils.postData(tokensJson, WSUtils.BEGIN_SUBSCRIPTION);
            result = parseResponse(response);
        } catch (WSException e) {
            // Service errors, including those thrown by parseResponse, are always logged locally
            // and logged remotely only when RemoteConfig allows it, before being wrapped.
            LogEntry entry = new LogEntry();
            entry.type = "Exception";
            entry.data = e;
            if(RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(entry);
            }
            LogDS.getInstance().write(entry);
            result = new WSResponse<>(e);
        } catch (JSONException e) {
            // A JSONException raised while building the request, such as from put, is reported as
            // a POST error and is not logged.
            result = new WSResponse<>(new WSException(e, WSException.Type.POST));
        }
        return result;
    }

    private WSResponse<SubscriptionOrderInfo> parseResponse(String response) throws WSException {
        WSResponse<SubscriptionOrderInfo> result;
        // An empty body is thrown as PARSE_EXCEPTION, which doInBackground catches and logs like
        // any service error.
        if(response.isEmpty()){
            throw new WSException("Unexpected empty response.", WSException.Type.PARSE_EXCEPTION);
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String serverTime = jsonObject.getString("server_time_");
            Date serverDate = dtf.parse(serverTime);
            // The response is created with the server time in epoch milliseconds before the order
            // is attached. A missing key or an unparsable time aborts with JSON_RESPONSE, and no
            // partial order is returned.
            result = new WSResponse<>(serverDate.getTime());
            SubscriptionOrderInfo orderInfo = new SubscriptionOrderInfo();
            orderInfo.orderId = jsonObject.getString("order_id_");
            orderInfo.signature = jsonObject.getString("signature_");
            orderInfo.amount = jsonObject.getDouble("amount");
            result.setObject(orderInfo);

        } catch (Exception e) {
            throw new WSException(e, WSException.Type.JSON_RESPONSE);
        }
        return result;
    }
}
