/*
 * A stand-in for the distrib server (com.calmevan.distrib: remote configuration and remote
 * logging, at R.string.distrib_server_url), which can't be had here: a small working server on
 * the loopback interface.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The two calls of com.calmevan.distrib: GET api/RemoteConfig?apiKey=&platform=&version= answers
 * the name/value pairs stored for that app, platform and version as
 * [{"Name": ..., "Value": ...}] (remoteConfig.GetAsyncTask, NameValuePair); POST
 * api/RemoteLog?apiKey=&platform=&version= with {"type", "date", "data"} (remoteLogging.RemoteLog)
 * is kept for a test to read. An app is known once a test has stored a configuration for its
 * apiKey; an unknown apiKey is refused with 404 by both calls.
 */
public final class DistribServer extends LoopbackServer {

    private final Set<String> apiKeys = new HashSet<>();
    /** Pairs by "apiKey/platform/version", version with dashes as the app sends it. */
    private final Map<String, Map<String, String>> configs = new HashMap<>();
    private final List<LogRecord> log = new ArrayList<>();

    public DistribServer() {
        super("distrib-stand-in");
    }

    /**
     * One remote log entry as received: the query's app, platform and version, and the body's
     * type, date (yyyy-MM-dd HH:mm:ss text) and data (a Throwable arrives as
     * {"cause", "message", "stackTrace"}).
     */
    public static final class LogRecord {
        public final String apiKey;
        public final int platform;
        public final String version;
        public final String type;
        public final String date;
        public final JsonElement data;

        LogRecord(String apiKey, int platform, String version, String type, String date, JsonElement data) {
            this.apiKey = apiKey;
            this.platform = platform;
            this.version = version;
            this.type = type;
            this.date = date;
            this.data = data;
        }

        @Override
        public String toString() {
            return type + " " + date + " " + data;
        }
    }

    /**
     * Stores the pairs for an app (apiKey), platform (200 for Android) and version ("3.6.1" or
     * "3-6-1"), replacing what was there; the app then receives them at its next update.
     */
    public synchronized void setConfig(String apiKey, int platform, String version, Map<String, String> pairs) {
        apiKeys.add(apiKey);
        configs.put(key(apiKey, platform, version), new LinkedHashMap<>(pairs));
    }

    /** The log entries received, in order. */
    public synchronized List<LogRecord> getLogEntries() {
        return new ArrayList<>(log);
    }

    private static String key(String apiKey, int platform, String version) {
        return apiKey + "/" + platform + "/" + version.replace('.', '-');
    }

    @Override
    void dispatch(HttpExchange http) throws IOException {
        StubExchange exchange = new StubExchange(http);
        try {
            String call = exchange.method() + " " + exchange.path();
            if (call.equals("GET api/RemoteConfig")) {
                exchange.sendJson(remoteConfig(exchange));
            } else if (call.equals("POST api/RemoteLog")) {
                remoteLog(exchange);
                exchange.sendEmpty();
            } else {
                throw new StubExchange.ApiError(404, "no such call: " + call);
            }
        } catch (StubExchange.ApiError error) {
            exchange.sendError(error);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            exchange.sendError(new StubExchange.ApiError(500, String.valueOf(e)));
        }
    }

    private synchronized JsonArray remoteConfig(StubExchange exchange) {
        String apiKey = knownApiKey(exchange);
        Map<String, String> pairs = configs.get(key(apiKey, platform(exchange), required(exchange, "version")));
        JsonArray answer = new JsonArray();
        if (pairs != null) {
            pairs.forEach((name, value) -> {
                JsonObject pair = new JsonObject();
                pair.addProperty("Name", name);
                pair.addProperty("Value", value);
                answer.add(pair);
            });
        }
        return answer;
    }

    private synchronized void remoteLog(StubExchange exchange) throws IOException {
        String apiKey = knownApiKey(exchange);
        int platform = platform(exchange);
        String version = required(exchange, "version");
        JsonObject body = exchange.json();
        JsonElement type = body.get("type");
        JsonElement date = body.get("date");
        log.add(new LogRecord(apiKey, platform, version,
                type == null || type.isJsonNull() ? null : type.getAsString(),
                date == null || date.isJsonNull() ? null : date.getAsString(),
                body.get("data")));
    }

    private String knownApiKey(StubExchange exchange) {
        String apiKey = required(exchange, "apiKey");
        if (!apiKeys.contains(apiKey)) {
            throw new StubExchange.ApiError(404, "unknown apiKey");
        }
        return apiKey;
    }

    private static int platform(StubExchange exchange) {
        try {
            return Integer.parseInt(required(exchange, "platform"));
        } catch (NumberFormatException e) {
            throw new StubExchange.ApiError(400, "platform must be a number");
        }
    }

    private static String required(StubExchange exchange, String name) {
        String value = exchange.query(name);
        if (value == null || value.isEmpty()) {
            throw new StubExchange.ApiError(400, name + " is missing");
        }
        return value;
    }
}
