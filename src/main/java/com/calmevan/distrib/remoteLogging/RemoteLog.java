package com.calmevan.distrib.remoteLogging;

import android.util.Log;

import com.calmevan.distrib.Config;
import com.calmevan.distrib.Platform;
import com.calmevan.distrib.Settings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ro.calmevan.wistim.gson.GsonThrowableSerializer;

/**
 * Sends log entries to the distrib server, next to the remote configuration: POST
 * api/RemoteLog?apiKey=...&platform=200&version=3-6-1 with the JSON body
 * {"type": "...", "date": "yyyy-MM-dd HH:mm:ss", "data": ...}. Logging must never disturb the
 * app, so every failure is swallowed and nothing is returned.
 */
public class RemoteLog {
    /**
     * Tag for the Log.e calls below, which only run when Settings.debug is on.
     */
    private static String TAG = RemoteLog.class.getSimpleName();

    /**
     * Parameter names are the query keys the server expects, as for api/RemoteConfig; the reply
     * body is not read.
     */
    interface WebService {
        @POST("api/RemoteLog")
        Call<Void> write(@Query("apiKey") String apiKey,
                         @Query("platform") int platform,
                         @Query("version") String version,
                         @Body JsonObject logEntry);
    }

    /**
     * The request is queued on OkHttp's own threads, so it may be called from the main thread and
     * from catch blocks anywhere; it returns at once.
     */
    public static void write(LogEntry logEntry) {
        try {
            // Refused quietly when the distrib API is not configured, as RemoteConfig.update does.
            if (logEntry == null || !Config.isValid()) { return; }

            // Same query values as GetAsyncTask: the platform is always Android (200) and version
            // "1.2.3" is sent as "1-2-3".
            int platformId = Platform.Android.getId();
            String ver = Config.version.replace('.', '-');
            String apiKey = Config.apiKey;

            // Throwables of any class go through the app's serializer (cause, message,
            // stackTrace), since Gson cannot reflect on their private fields.
            Gson gson = new GsonBuilder()
                    .setDateFormat(Settings.dateTimeFormat)
                    .registerTypeHierarchyAdapter(Throwable.class, new GsonThrowableSerializer())
                    .create();

            // The body is built by hand rather than by serialising LogEntry, so each field gets
            // its own handling: the date goes through the configured format and the data through
            // toJson's fallback.
            JsonObject body = new JsonObject();
            body.addProperty("type", logEntry.type);
            body.add("date", gson.toJsonTree(logEntry.date));
            body.add("data", toJson(gson, logEntry.data));

            // A new client and Retrofit instance are built on every call; nothing is kept between
            // entries.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(Settings.connectTimeout, Settings.connectTimeoutUnit)
                    .readTimeout(Settings.readTimeout, Settings.readTimeoutUnit)
                    .build();

            // Retrofit requires the base URL to end with "/" for the relative path
            // "api/RemoteLog" to resolve.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Config.server)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            WebService service = retrofit.create(WebService.class);
            // enqueue returns at once and the callbacks run later, so the outer catch only sees
            // failures that happen while the request is being built.
            service.write(apiKey, platformId, ver, body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // A non-2xx reply is not retried; the entry is dropped either way.
                    if (Settings.debug && !response.isSuccessful()) {
                        Log.e(TAG, "Failed to write remote log. " + response.code() + " - " + response.message());
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (Settings.debug) Log.e(TAG, t.getMessage(), t);
                }
            });
        } catch (Exception ex) {
            // Covers setup errors, such as a malformed Config.server that baseUrl rejects.
            if (Settings.debug) Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Data that Gson cannot serialise (a JDK class it may not reflect on, such as File) is sent as
     * its text, so the entry still arrives.
     */
    private static JsonElement toJson(Gson gson, Object data) {
        try {
            // A null data becomes JsonNull here rather than failing.
            return gson.toJsonTree(data);
        } catch (Exception ex) {
            return new JsonPrimitive(String.valueOf(data));
        }
    }
}
