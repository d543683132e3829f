package ro.calmevan.wistim.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets the services/ interfaces return java9 CompletableFuture (streamsupport), which Retrofit's
 * own adapters do not know: they only produce java.util futures. Supports CompletableFuture<T>,
 * completed with the body (null for Void), and CompletableFuture<Response<T>>, completed with the
 * whole response whatever its status.
 */
public final class CompletableFutureCallAdapterFactory extends CallAdapter.Factory {

    public static CompletableFutureCallAdapterFactory create() {
        return new CompletableFutureCallAdapterFactory();
    }

    private CompletableFutureCallAdapterFactory() { }

    /**
     * Returns null for any other return type, so Retrofit tries its next adapter.
     */
    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Compares with the java9 class only, so java.util.concurrent.CompletableFuture return
        // types fall through to other adapters.
        if (getRawType(returnType) != CompletableFuture.class) {
            return null;
        }
        // A raw CompletableFuture fails when Retrofit builds this method's adapter, not when the
        // call runs.
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("CompletableFuture return type must be parameterized"
                    + " as CompletableFuture<Foo> or CompletableFuture<? extends Foo>");
        }
        // The upper bound turns CompletableFuture<? extends Foo> into Foo.
        Type innerType = getParameterUpperBound(0, (ParameterizedType) returnType);

        if (getRawType(innerType) != Response.class) {
            // Anything but Response, Void included, completes with the body.
            return new BodyCallAdapter<>(innerType);
        }

        if (!(innerType instanceof ParameterizedType)) {
            throw new IllegalStateException("Response must be parameterized"
                    + " as Response<Foo> or Response<? extends Foo>");
        }
        Type responseType = getParameterUpperBound(0, (ParameterizedType) innerType);
        return new ResponseCallAdapter<>(responseType);
    }

    /**
     * A non-2xx reply fails the future with "HTTP <code> API ERR: <error body>", since
     * ThrowableUtils.extractServerMessageFromThrowable shows the text after "API ERR: " and some
     * screens look for a given server text after it. Callbacks run on OkHttp's threads.
     */
    private static final class BodyCallAdapter<R> implements CallAdapter<R, CompletableFuture<R>> {
        private final Type responseType;

        BodyCallAdapter(Type responseType) {
            this.responseType = responseType;
        }

        @Override
        public Type responseType() {
            return responseType;
        }

        @Override
        public CompletableFuture<R> adapt(final Call<R> call) {
            final CompletableFuture<R> future = new CallCancelCompletableFuture<>(call);
            call.enqueue(new Callback<R>() {
                @Override
                public void onResponse(Call<R> call, Response<R> response) {
                    if (response.isSuccessful()) {
                        // The body is null for Void and for 204 or 205 replies.
                        future.complete(response.body());
                    } else {
                        // A plain Exception; the status code exists only in the message text.
                        future.completeExceptionally(new Exception("HTTP " + response.code()
                                + " API ERR: " + errorBodyText(response)));
                    }
                }

                @Override
                public void onFailure(Call<R> call, Throwable t) {
                    // Transport errors, and errors converting the body, both land here.
                    future.completeExceptionally(t);
                }
            });
            return future;
        }

        /**
         * Retrofit has already buffered the error body, so reading it here does not touch the
         * network; an unreadable or missing body gives "".
         */
        private static String errorBodyText(Response<?> response) {
            ResponseBody errorBody = response.errorBody();
            if (errorBody == null) {
                return "";
            }
            try {
                return errorBody.string();
            } catch (IOException e) {
                return "";
            }
        }
    }

    /**
     * Only transport failures fail the future; HTTP errors are left to the caller to read from the
     * response.
     */
    private static final class ResponseCallAdapter<R> implements CallAdapter<R, CompletableFuture<Response<R>>> {
        private final Type responseType;

        ResponseCallAdapter(Type responseType) {
            this.responseType = responseType;
        }

        @Override
        public Type responseType() {
            return responseType;
        }

        @Override
        public CompletableFuture<Response<R>> adapt(final Call<R> call) {
            final CompletableFuture<Response<R>> future = new CallCancelCompletableFuture<>(call);
            call.enqueue(new Callback<R>() {
                @Override
                public void onResponse(Call<R> call, Response<R> response) {
                    // Completed whatever the status, 4xx and 5xx included.
                    future.complete(response);
                }

                @Override
                public void onFailure(Call<R> call, Throwable t) {
                    future.completeExceptionally(t);
                }
            });
            return future;
        }
    }

    /**
     * Cancelling the future cancels the HTTP call too, since nobody will read its result.
     */
    private static final class CallCancelCompletableFuture<T> extends CompletableFuture<T> {
        private final Call<?> call;

        CallCancelCompletableFuture(Call<?> call) {
            this.call = call;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // OkHttp then reports the cancelled call through onFailure; completing a future that
            // is already cancelled has no effect.
            call.cancel();
            return super.cancel(mayInterruptIfRunning);
        }
    }
}
