/*
 * Background task that fetches the list of subscription plans from the server and turns them into
 * SubscriptionPlan objects. doInBackground posts only the user's tokens. parseResponse reads the
 * server time and builds one plan per entry of the abons_ array. It then recomputes every plan's
 * price from the price of the plan with id 1. Any failure, including a parse failure, is wrapped
 * again as a POST-type WSException and sent to the remote log when enabled; nothing is written to
 * the local log.
 */
package ro.calmevan.wistim.hipay;

import android.os.AsyncTask;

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
import ro.calmevan.wistim.data_model.SubscriptionPlan;

public class GetSubscriptionPlansTask extends AsyncTask<Void, Void, WSResponse<List<SubscriptionPlan>>> {
    private static final String TAG = "GetSubscriptionPlansTask";
    private String userToken;
    private SimpleDateFormat dtf = WSUtils.newDateTimeFormatter();

    public GetSubscriptionPlansTask(String userToken) {
        this.userToken = userToken;
    }

    @Override
    protected WSResponse<List<SubscriptionPlan>> doInBackground(Void... params) {
        WSResponse<List<SubscriptionPlan>> result;
        try {
            JSONObject tokenJson = WSUtils.getTokenJson(userToken);
            String response = WSUtils.postData(tokenJson, WSUtils.GET_SUBSCRIPTION_PLANS);
            result = parseResponse(response);
        } catch (WSException e) {
            // The caught exception, whatever its own type, becomes the cause of a new POST-type
            // WSException, so callers see POST even for an empty or malformed reply.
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


    private WSResponse<List<SubscriptionPlan>> parseResponse(String response) throws WSException {
        WSResponse<List<SubscriptionPlan>> result;
        if (response.isEmpty()) {
            throw new WSException("Unexpected empty response.", WSException.Type.PARSE_EXCEPTION);
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String serverTime = jsonResponse.getString("server_time_");
            Date serverDate = dtf.parse(serverTime);
            result = new WSResponse<>(serverDate.getTime());
            JSONArray jsonArray = jsonResponse.getJSONArray("abons_");
            int count = jsonArray.length();
            List<SubscriptionPlan> pricesList = new ArrayList<>(count);
            double singleMonthPrice = 0;
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SubscriptionPlan sp = new SubscriptionPlan();
                sp.id = jsonObject.getInt("id");
                sp.name = jsonObject.getString("libelle");
                sp.description = jsonObject.getString("details");
                sp.period = jsonObject.getInt("periode");
                sp.price = jsonObject.getDouble("price");
                // promoPrice keeps the price sent by the server, because price itself is
                // overwritten in the second loop.
                sp.promoPrice = sp.price;
                // active holds only when the server sends exactly 1, and recurring holds only for
                // plans with a period of 1.
                sp.active = jsonObject.getInt("active") == 1;
                sp.recurring = sp.period == 1;
                if (sp.id == 1) {
                    // If several entries have id 1, the last one wins. If none does,
                    // singleMonthPrice stays 0 and every plan's price becomes 0.
                    singleMonthPrice = sp.price;
                }
                pricesList.add(sp);
            }
            // Full price of each plan is the price of plan 1 times its period
            for (SubscriptionPlan sp : pricesList) {
                // Example: plan 1 is sent at 10 and a plan with period 6 is sent at 50. The latter
                // ends with promoPrice 50 and price 60.
                sp.price = sp.period * singleMonthPrice;
            }
            result.setObject(pricesList);
        } catch (Exception e) {
            throw new WSException(e, WSException.Type.JSON_RESPONSE);
        }
        return result;
    }
}
