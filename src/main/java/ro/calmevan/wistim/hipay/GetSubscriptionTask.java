/*
 * Background task that fetches the user's subscriptions from the server and converts each JSON
 * entry into a Subscription. doInBackground posts the user's tokens and passes the reply to
 * parseResponse. parseResponse reads the server time with the date-time formatter and each entry's
 * start and end with the date-only formatter. Two helper methods map the type and status strings
 * to enums. Failures are wrapped as POST-type WSExceptions and sent to the remote log when
 * enabled.
 */
package ro.calmevan.wistim.hipay;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSResponse;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Subscription;

public class GetSubscriptionTask extends AsyncTask<Void, Void, WSResponse<List<Subscription>>> {
    public static final String TAG = "GetSubscriptionTask";
    private String userToken;
    /**
     * df parses each entry's debut and fin values, while dtf parses the reply's server_time_.
     */
    private SimpleDateFormat df = WSUtils.newDateFormatter();
    private SimpleDateFormat dtf = WSUtils.newDateTimeFormatter();

    public GetSubscriptionTask(String userToken) {
        this.userToken = userToken;
    }

    @Override
    protected WSResponse<List<Subscription>> doInBackground(Void... params) {
        WSResponse<List<Subscription>> result;
        try {
            JSONObject tokenJson = WSUtils.getTokenJson(userToken);
            String response = WSUtils.postData(tokenJson, WSUtils.GET_SUBSCRIPTION);
            result = parseResponse(response);

        } catch (WSException e) {
            // Any caught WSException, including JSON_RESPONSE and PARSE_EXCEPTION from
            // parseResponse, becomes the cause of a new POST-type exception. The local log is not
            // written.
            result = new WSResponse<>(new WSException(e, WSException.Type.POST));
            LogEntry entry = new LogEntry();
            entry.type = "Exception";
            entry.data = e;
            if(RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(entry);
            }
        }
        return result;
    }

    private WSResponse<List<Subscription>> parseResponse(String response) throws WSException {
        WSResponse<List<Subscription>> result;
        if(response.isEmpty()){
            throw new WSException("Unexpected empty response.", WSException.Type.PARSE_EXCEPTION);
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String serverTime = jsonResponse.getString("server_time_");
            Date serverDate = dtf.parse(serverTime);
            result = new WSResponse<>(serverDate.getTime());
            JSONArray jsonArray = null;
            int count = 0;
            // isNull is true both for a missing key and for JSON null, so either case yields an
            // empty list instead of an error.
            if (!jsonResponse.isNull("subscription")) {
                jsonArray = jsonResponse.getJSONArray("subscription");
                count = jsonArray.length();
            }
            List<Subscription> subscriptionsList = new ArrayList<>(count);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Subscription sp = new Subscription();
                    // A missing or null id or dossier_id falls back to 0.
                    if (!jsonObject.isNull("id")) {
                        sp.setId(jsonObject.getLong("id"));
                    } else {
                        sp.setId(0L);
                    }
                    if (!jsonObject.isNull("dossier_id")) {
                        sp.setProfileId(jsonObject.getLong("dossier_id"));
                    } else {
                        sp.setProfileId(0L);
                    }
                    // getString throws when type, debut, fin or status is missing, which aborts
                    // the whole list with JSON_RESPONSE.
                    sp.setType(parseSubscriptionType(jsonObject.getString("type")));
                    // A missing or null planId is stored as null, unlike id and dossier_id, which
                    // fall back to 0.
                    sp.setPlanId(jsonObject.isNull("planId") ? null : jsonObject.getLong("planId"));
                    String startDateString = jsonObject.getString("debut");
                    // An empty debut or fin leaves that date unset instead of failing the parse.
                    if (!TextUtils.isEmpty(startDateString)) {
                        sp.setStartDate(df.parse(startDateString));
                    }
                    String endDateString = jsonObject.getString("fin");
                    if (!TextUtils.isEmpty(endDateString)) {
                        sp.setEndDate(df.parse(endDateString));
                    }
                    sp.setStatus(parseSubscriptionStatus(jsonObject.getString("status")));
                    subscriptionsList.add(sp);
                }
            }
            result.setObject(subscriptionsList);
        } catch (Exception e) {
            throw new WSException(e, WSException.Type.JSON_RESPONSE);
        }
        return result;
    }

    private Subscription.Type parseSubscriptionType(String value) {
        // Matching ignores case, so "PAID" and "Paid" both give Paid. Any other value returns
        // null, which is stored on the subscription as is.
        Subscription.Type val = null;
        switch (value.toLowerCase()) {
            case "paid":
                val = Subscription.Type.Paid;
                break;
            case "free":
                val = Subscription.Type.Free;
                break;
        }
        return val;
    }

    private Subscription.Status parseSubscriptionStatus(String value) {
        // Accepts pending, active, expired and canceled in any letter case. Any other value, such
        // as "cancelled" with two l's, gives null.
        Subscription.Status val = null;
        switch (value.toLowerCase()) {
            case "pending":
                val = Subscription.Status.Pending;
                break;
            case "active":
                val = Subscription.Status.Active;
                break;
            case "expired":
                val = Subscription.Status.Expired;
                break;
            case "canceled":
                val = Subscription.Status.Canceled;
                break;
        }
        return val;
    }
}
