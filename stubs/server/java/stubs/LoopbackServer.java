/*
 * Part of the stand-ins for the app's two servers (its backend and the distrib server), which
 * can't be had here: what both share, an HTTP server on a free port of the loopback interface.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts, names and stops one stand-in; each answers its calls in dispatch.
 */
abstract class LoopbackServer {

    static {
        // Each answer goes out at once: with Nagle's algorithm, which the JDK's server keeps by
        // default, a body written after its headers can wait for the app's ACK, and calls stall.
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final String threadName;
    private HttpServer server;
    private ExecutorService executor;

    LoopbackServer(String threadName) {
        this.threadName = threadName;
    }

    /** Answers one call. */
    abstract void dispatch(HttpExchange http) throws IOException;

    /**
     * Listens on a free port of 127.0.0.1; does nothing when already started.
     */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /**
     * The base URL, ending in "/" as the app's addresses do: "http://127.0.0.1:port/".
     */
    public synchronized String url() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops listening. Tests call it when done: the JDK server's dispatcher thread is not a daemon
     * and would keep the JVM running.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }
}
