/*
 * Part of the stand-ins for the app's two servers (its backend and the distrib server), which
 * can't be had here: one HTTP exchange as the stand-ins read and answer it.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps one com.sun.net.httpserver exchange: the normalised path, the query, the headers and the
 * body read as text, JSON or multipart parts, and the ways the app expects an answer (a JSON
 * object, raw bytes, an HTML page, or an error whose text the app shows).
 */
final class StubExchange {

    /**
     * Nulls are written, so a key the app reads by name (hipay's subscription fields, has-doctor's
     * doctor_) is present even when empty; HTML escaping is off so advice texts stay readable.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpExchange exchange;
    private final String path;
    private final Map<String, String> query;
    private byte[] body;
    private Map<String, Part> parts;

    StubExchange(HttpExchange exchange) {
        this.exchange = exchange;
        this.path = normalise(exchange.getRequestURI().getRawPath());
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
    }

    /**
     * The path without leading, trailing or doubled slashes: the app builds some URLs as base +
     * "/..." ("//cgu/rgpd", "//history/mobileshow"), and files as "file/?path=".
     */
    static String normalise(String rawPath) {
        String p = rawPath == null ? "" : rawPath.replaceAll("/{2,}", "/");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Splits on "&" and decodes each value. The app appends file paths to "file/?path=" without
     * encoding them, so a value is taken as it comes when it can't be decoded.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
                // kept raw
            }
            result.put(name, value);
        }
        return result;
    }

    String method() {
        return exchange.getRequestMethod();
    }

    String path() {
        return path;
    }

    String query(String name) {
        return query.get(name);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = readAll(exchange.getRequestBody());
        }
        return body;
    }

    String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /**
     * The body as a JSON object; an empty body reads as an empty object, since a DELETE or a
     * header-only call may send none.
     */
    JsonObject json() throws IOException {
        String text = bodyText().trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = GSON.fromJson(text, JsonElement.class);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException ignored) {
            // answered below
        }
        throw new ApiError(400, "malformed request body");
    }

    /**
     * The parts of a multipart/form-data body by name, in the order sent.
     */
    Map<String, Part> parts() throws IOException {
        if (parts == null) {
            String contentType = header("Content-Type");
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
                throw new ApiError(400, "multipart/form-data expected");
            }
            String boundary = null;
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) {
                    boundary = param.substring("boundary=".length()).replace("\"", "");
                }
            }
            if (boundary == null) {
                throw new ApiError(400, "multipart boundary missing");
            }
            parts = Part.parse(body(), boundary);
        }
        return parts;
    }

    /**
     * A multipart text part, or null. Retrofit sends a String @Part through the scalars converter
     * as plain text; quotes are dropped too, in case it ever goes through Gson as a JSON string.
     */
    String textPart(String name) throws IOException {
        Part part = parts().get(name);
        if (part == null) {
            return null;
        }
        String text = new String(part.content, StandardCharsets.UTF_8).trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    void sendJson(JsonElement json) throws IOException {
        send(200, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    void sendHtml(String html) throws IOException {
        send(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An empty 200 answer, for the mobi/ calls the app declares as returning Void.
     */
    void sendEmpty() throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /**
     * The error body is the bare text: the app's call adapter fails the future with
     * "HTTP <code> API ERR: <body>", and screens look for "API ERR: <text>" in it.
     */
    void sendError(ApiError error) throws IOException {
        send(error.status, "text/plain; charset=UTF-8", error.getMessage().getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A refusal the app reads: the status and the text it shows after "API ERR: ".
     */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One part of a multipart/form-data body: its name, file name (null for a text part), content
     * type and bytes.
     */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] content;

        private Part(String name, String fileName, String contentType, byte[] content) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.content = content;
        }

        /**
         * Cuts the body at each "--boundary" line; each piece is its headers, a blank line and
         * the content, whose trailing CRLF belongs to the delimiter.
         */
        static Map<String, Part> parse(byte[] body, String boundary) {
            Map<String, Part> result = new LinkedHashMap<>();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length;
                if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                    break;
                }
                headersStart += 2;
                int next = indexOf(body, delimiter, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                int contentStart = headersEnd + 4;
                int contentEnd = Math.max(contentStart, next - 2);
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);

                String name = null;
                String fileName = null;
                String contentType = null;
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = attribute(line, "name");
                        fileName = attribute(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        contentType = line.substring("content-type:".length()).trim();
                    }
                }
                if (name != null) {
                    result.put(name, new Part(name, fileName, contentType, content));
                }
                start = next;
            }
            return Collections.unmodifiableMap(result);
        }

        private static String attribute(String header, String attribute) {
            for (String piece : header.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(attribute + "=")) {
                    return piece.substring(attribute.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
