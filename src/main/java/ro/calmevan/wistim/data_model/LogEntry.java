/*
 * Converts log records (a date, a type and a raw data text) into org.json structures. Each entry
 * formats its date with the shared pattern and embeds its data as a nested object when the text
 * parses as a JSON object, otherwise as a plain string. The static helpers map a collection to an
 * array, then to indented text.
 */
package ro.calmevan.wistim.data_model;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogEntry {

    /**
     * The pattern and locale are fixed here, so every entry in one export renders dates the same
     * way.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public Date date;
    public String type;
    public String data;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("date", dateFormat.format(date));
            json.put("type", type);
            try {
                // Text that is not a JSON object, such as "abc" or "[1,2]", makes the constructor
                // throw, so the raw string is stored instead.
                JSONObject jsonObject = new JSONObject(data);
                json.put("data", jsonObject);
            } catch (Exception ignore) {
                json.put("data", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONArray toJson(Collection<LogEntry> logEntries) {
        JSONArray json = new JSONArray();
        for (LogEntry entry : logEntries) {
            json.put(entry.toJson());
        }
        return json;
    }

    public static String toJsonString(Collection<LogEntry> logEntries) {
        String jsonString;
        JSONArray json = toJson(logEntries);
        try {
            // Four-space indentation; if that throws, the compact form is used.
            jsonString = json.toString(4);
        } catch (Exception e) {
            jsonString = json.toString();
        }
        return jsonString;
    }
}
