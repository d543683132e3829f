/*
 * Fetches the remote configuration on a background thread. doInBackground builds Gson, OkHttp and
 * Retrofit from the current Config and Settings values, calls the WebService endpoint
 * synchronously, and flattens the returned name/value list into a map. Exceptions, including HTTP
 * error statuses, are caught and returned in the Result instead of being thrown.
 */
package com.calmevan.distrib.remoteConfig;

import android.os.AsyncTask;
import android.util.Log;

import com.calmevan.distrib.Config;
import com.calmevan.distrib.Platform;
import com.calmevan.distrib.Settings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GetAsyncTask extends AsyncTask<Void, Void, GetAsyncTask.Result> {
    private static String TAG = GetAsyncTask.class.getSimpleName();

    @Override
    protected GetAsyncTask.Result doInBackground(Void... params) {
        GetAsyncTask.Result res = new GetAsyncTask.Result();

        try {
            int platformId = Platform.Android.getId();
            // Dots become dashes, so version 1.2.3 is sent as 1-2-3; a null version throws here
            // and ends up in the Result's exception.
            String ver = Config.version.replace('.', '-');
            String apiKey = Config.apiKey;

            Gson gson = new GsonBuilder()
                    .setDateFormat(Settings.dateTimeFormat)
                    .create();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(Settings.connectTimeout, Settings.connectTimeoutUnit)
                    .readTimeout(Settings.readTimeout, Settings.readTimeoutUnit)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Config.server)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            WebService service = retrofit.create(WebService.class);

            Call<List<NameValuePair>> call = service.get(apiKey, platformId, ver);
            Response<List<NameValuePair>> r = call.execute();
            if (r.isSuccessful()) {
                List<NameValuePair> pairs = r.body();
                // A null body throws before data is assigned, leaving data null; duplicate names
                // keep the value that comes last in the list.
                res.data = new HashMap<>(pairs.size());
                for (NameValuePair nameValuePair : pairs) {
                    res.data.put(nameValuePair.Name, nameValuePair.Value);
                }
            } else {
                // Non-2xx responses are turned into an exception so they take the same path as
                // network failures.
                throw new Exception("Failed to get remote configuration. " + r.code() + " - " + r.message());
            }
        } catch (Exception ex) {
            res.exception = ex;
            if (Settings.debug) Log.e(TAG, ex.getMessage(), ex);
        }

        return res;
    }

    /**
     * Carries the outcome to onPostExecute; data is null whenever the request failed.
     */
    public static class Result {
        public Map<String, String> data;
        public Exception exception;
    }
}
