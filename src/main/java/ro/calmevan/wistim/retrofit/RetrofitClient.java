/*
 * Builds and holds one shared Retrofit instance for creating the service interfaces. It is built
 * lazily on the first getClient call and rebuilt only on request. Each build points at
 * WSUtils.SERVER_ADDRESS and adds request logging, scalar and then JSON conversion, and
 * future-returning calls.
 */
package ro.calmevan.wistim.retrofit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class RetrofitClient {
    /**
     * Null until the first build; each initialization replaces the whole instance rather than
     * changing it.
     */
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            initializeRetrofit();
        }

        return retrofit;
    }

    /**
     * Builds a new instance even when one already exists, and later getClient calls return it.
     */
    public static void reinitializeRetrofit() {
        initializeRetrofit();
    }

    private static void initializeRetrofit() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Request line and status only; headers and bodies carry passwords and session ids
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .retryOnConnectionFailure(false)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(WSUtils.SERVER_ADDRESS)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CompletableFutureCallAdapterFactory.create())
                .build();
    }

}
