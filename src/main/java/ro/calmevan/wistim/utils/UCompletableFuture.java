/*
 * Helpers for the java9 CompletableFuture backport. They re-deliver a result on the Android main
 * thread, retry an asynchronous operation for as long as a handler approves, and forward one
 * future's outcome into another, either transformed or mapped to Void or Unit. There is also a
 * delay that completes on the main thread. The only shared state is the main-looper Handler, and
 * each helper completes a separate future instead of the source.
 */
package ro.calmevan.wistim.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.util.Function;

import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class UCompletableFuture {

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread, whichever thread
     * completed the source future.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UCompletableFuture() { }

    public static <T> CompletableFuture<T> onMainThread(CompletableFuture<T> future) {
        CompletableFuture<T> res = new CompletableFuture<>();
        // Success and failure are attached as two separate stages. On failure the thenAccept stage
        // simply fails as well, and only the exceptionally branch posts.
        future.thenAccept((r) -> handler.post(() -> res.complete(r)));
        future.exceptionally((e) -> {
            handler.post(() -> res.completeExceptionally(e));
            return null;
        });
        return res;
    }

    /**
     * Calls body, and after each failure asks handle what to do. A true answer runs body again;
     * false, null or a failing handle fails the result with the body's error. There is no attempt
     * limit, so handle alone decides when to stop.
     */
    public static <T> CompletableFuture<T> withRetry(Function0<CompletableFuture<T>> body,
                                                     Function1<Throwable, CompletableFuture<Boolean>> handle) {
        return withRetry(null, body, handle);
    }

    private static <T> CompletableFuture<T> withRetry(CompletableFuture<T> result,
                                                      Function0<CompletableFuture<T>> body,
                                                      Function1<Throwable, CompletableFuture<Boolean>> handle) {
        if (result == null) {
            result = new CompletableFuture<>();
        }
        // The lambdas need an effectively final copy. Each retry passes this same future down, so
        // the caller observes a single result across all attempts.
        CompletableFuture<T> finalResult = result;
        // The failure arrives through the thenAccept stage, so handle receives a
        // CompletionException that wraps the body's error.
        body.invoke().thenAccept(result::complete).exceptionally((e) -> {
            handle.invoke(e).thenAccept((b) -> {
                if (b != null && b) {
                    withRetry(finalResult, body, handle);
                } else {
                    finalResult.completeExceptionally(e);
                }
            }).exceptionally((e2) -> {
                finalResult.completeExceptionally(e);
                return null;
            });
            return null;
        });
        return result;
    }

    /**
     * Exceptions thrown by transform are caught and fail other, and a failure of the source also
     * fails other.
     */
    public static <I, O> void pipe(CompletableFuture<I> future, CompletableFuture<O> other, Function<I, O> transform) {
        future.thenAccept((res) -> {
            try {
                O r = transform.apply(res);
                other.complete(r);
            } catch (Throwable e) {
                other.completeExceptionally(e);
            }
        }).exceptionally((e) -> {
            other.completeExceptionally(e);
            return null;
        });
    }

    public static <T> void pipe(CompletableFuture<T> future, CompletableFuture<T> other) {
        future.thenAccept(other::complete)
                .exceptionally((e) -> {
                    other.completeExceptionally(e);
                    return null;
                });
    }

    /**
     * Discards the value and completes other with null. pipeUnit does the same with Unit.INSTANCE,
     * for callers typed on Kotlin Unit.
     */
    public static <T> void pipeVoid(CompletableFuture<T> future, CompletableFuture<Void> other) {
        future.thenAccept(res -> other.complete(null))
                .exceptionally((e) -> {
                    other.completeExceptionally(e);
                    return null;
                });
    }

    public static <T> void pipeUnit(CompletableFuture<T> future, CompletableFuture<Unit> other) {
        future.thenAccept(res -> other.complete(Unit.INSTANCE))
                .exceptionally((e) -> {
                    other.completeExceptionally(e);
                    return null;
                });
    }

    /**
     * delayedExecutor runs the supplier once millis have passed, and onMainThread then delivers
     * that value on the UI thread. For example, delay(500) completes with 500 about half a second
     * later.
     */
    public static CompletableFuture<Long> delay(long millis) {
        return onMainThread(CompletableFuture.supplyAsync(() -> millis,
                CompletableFuture.delayedExecutor(millis, TimeUnit.MILLISECONDS)));
    }

}
