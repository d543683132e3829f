/*
 * Background task that asks the server to cancel a subscription, sending its id under the
 * order_id_ key together with the user's tokens. parseResponse builds an empty WSResponse and does
 * not look at the reply text, so the outcome depends on whether posting throws. Service errors are
 * logged locally and, when enabled, remotely, then returned inside the WSResponse.
 */
package ro.calmevan.wistim.hipay;

import android.os.AsyncTask;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import org.json.JSONException;
import org.json.JSONObject;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSResponse;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_sets.LogDS;

public class CancelSubscriptionTask extends AsyncTask<Void, Void, WSResponse<Void>> {
    private static final String TAG = "CancelSubscriptionTask";
    private long subscriptionId;
    private String userToken;

    public CancelSubscriptionTask(String userToken, long subscriptionId) {
        this.userToken = userToken;
        this.subscriptionId = subscriptionId;
    }

    @Override
    protected WSResponse<Void> doInBackground(Void... params) {
        WSResponse<Void> response;
        try {
            JSONObject tokensJson = WSUtils.getTokenJson(userToken);
            tokensJson.put("order_id_", subscriptionId);
            String result = WSUtils.postData(tokensJson, WSUtils.CANCEL_SUBSCRIPTION);
            response = parseResponse(result);
        } catch (WSException e) {
            // The exception is logged before it is wrapped, so it is recorded even if the caller
            // never inspects the returned response.
            LogEntry entry = new LogEntry();
            entry.type = "Exception";
            entry.data = e;
            if(RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(entry);
            }
            LogDS.getInstance().write(entry);
            response = new WSResponse<>(e);
        } catch (JSONException e) {
            // JSON errors while building the request become a POST-type WSException and are not
            // logged.
            response = new WSResponse<>(new WSException(e, WSException.Type.POST));
        }
        return response;
    }

    private WSResponse<Void> parseResponse(String result) throws WSException {
        return new WSResponse<>();
    }
}
