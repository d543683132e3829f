/*
 * Models one lab-test visit: a date held both as a Date and as text, two ovary measurements, and
 * endometrial, hormone, bHCG and ultrasound results. Gson fills the annotated fields from JSON;
 * the ovaries arrive as plain string maps, and their getters wrap them in OvaryTest objects on
 * first use. Each nested result class can also be built from its own JSON string through fromJson,
 * which logs the error and returns null on empty or malformed input. getJson writes a result back
 * in the shape fromJson reads.
 */
package ro.calmevan.wistim.data_model;

import android.text.TextUtils;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_sets.LogDS;

public class LabTest {
    private static final String TAG = "LabTest";
    /**
     * date and strDate are independent; setting one does not update the other.
     */
    Date date;
    String strDate;
    /**
     * Raw map that Gson fills from the JSON key; getLeftOvary turns it into leftOvary on its first
     * call.
     */
    @SerializedName("_ovaire_gauche")
    Map<String, String> leftOvaryAsMap = null;
    @SerializedName("_ovaire_droit")
    Map<String, String> rightOvaryAsMap = null;
    @SerializedName("_endometre")
    EndometrialTest endometrial;
    @SerializedName("_oestradiol")
    HormonalTest estradiol;
    @SerializedName("_lh")
    HormonalTest lh;
    @SerializedName("_progesterone")
    HormonalTest progesterone;
    @SerializedName("_bhcg")
    BHCGTest bhcg;
    @SerializedName("_echo")
    EcographyTest ecography;
    /**
     * Wrapped forms of the two ovary maps; a value set here wins, because the getters build from
     * the maps only while these are null.
     */
    OvaryTest leftOvary;
    OvaryTest rightOvary;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStringDate() {
        return strDate;
    }

    public void setStringDate(String date) {
        this.strDate = date;
    }

    /**
     * Builds the OvaryTest once and reuses it. The wrapper holds the same map object, so a change
     * made through one shows in the other. Returns null when neither the wrapper nor the map is
     * set.
     */
    public OvaryTest getLeftOvary() {
        if (leftOvary == null && leftOvaryAsMap != null)
            leftOvary = new OvaryTest(leftOvaryAsMap);
        return leftOvary;
    }

    public void setLeftOvary(OvaryTest leftOvary) {
        this.leftOvary = leftOvary;
    }

    public OvaryTest getRightOvary() {
        if (rightOvary == null && rightOvaryAsMap != null)
            rightOvary = new OvaryTest(rightOvaryAsMap);
        return rightOvary;
    }

    public void setRightOvary(OvaryTest rightOvary) {
        this.rightOvary = rightOvary;
    }

    public EndometrialTest getEndometrial() {
        return endometrial;
    }

    public void setEndometrial(EndometrialTest endometrial) {
        this.endometrial = endometrial;
    }

    public HormonalTest getEstradiol() {
        return estradiol;
    }

    public void setEstradiol(HormonalTest estradiol) {
        this.estradiol = estradiol;
    }

    public HormonalTest getLh() {
        return lh;
    }

    public void setLh(HormonalTest lh) {
        this.lh = lh;
    }

    public HormonalTest getProgesterone() {
        return progesterone;
    }

    public void setProgesterone(HormonalTest progesterone) {
        this.progesterone = progesterone;
    }

    public BHCGTest getBhcg() {
        return bhcg;
    }

    public void setBhcg(BHCGTest bhcg) {
        this.bhcg = bhcg;
    }

    public EcographyTest getEcography() {
        return ecography;
    }

    public void setEcography(EcographyTest ecography) {
        this.ecography = ecography;
    }

    /**
     * Holds one ovary's measurements as an ordered map of string values; json keeps the source
     * text only when the object is built through fromJson.
     */
    public static class OvaryTest {
        Map<String, String> values;
        String json;

        public OvaryTest(Map<String, String> values_) {
            values = values_;
        }

        /**
         * Expects an outer object with a "values" object inside, such as
         * {"values":{"a":"12","b":"15"}}. Each inner key is copied in the order the iterator
         * yields it into a LinkedHashMap, so getValue sees that order.
         */
        private OvaryTest(String json_) throws JSONException {
            json = json_;
            values = new LinkedHashMap<>(10);
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("values");
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, jsonObject.getString(key));
            }
        }

        /**
         * Empty input and a JSON error both give null. The error is always stored locally through
         * LogDS, and is also sent remotely when the remote-logging flag is on.
         */
        public static OvaryTest fromJson(String json) {
            if (TextUtils.isEmpty(json))
                return null;
            try {
                return new OvaryTest(json);
            } catch (JSONException jsonException) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = jsonException;
                if (RemoteConfig.remoteLoggingEnabled)
                    RemoteLog.write(logEntry);
                LogDS.getInstance().write(logEntry);
                return null;
            }
        }

        /**
         * Gson writes the map under "values" together with the json field, which is the shape the
         * private constructor reads back.
         */
        public String getJson() {
            Gson gson = new Gson();
            return gson.toJson(this, OvaryTest.class);
        }

        public Map<String, String> getValues() {
            return values;
        }

        /**
         * Pairs consecutive entries as two sizes: even positions get "mm X " and odd ones a line
         * break. Values 12, 15, 10, 8 give "12mm X 15", a CRLF, then "10mm X 8"; an odd count ends
         * in "10mm X" after trim. Keys are ignored, and only their order matters.
         */
        public String getValue() {
            if (values == null || values.isEmpty())
                return null;
            int i = 0;
            String value = "";
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (i % 2 == 0)
                    value += entry.getValue() + "mm X ";
                else
                    value += entry.getValue() + "\r\n";
                i++;
            }
            return value.trim();
        }
    }

    public static class EndometrialTest {
        String json;

        @SerializedName("x")
        String value;

        @SerializedName("comment")
        String comment;

        /**
         * Used only by the constructor; Gson skips static fields, so these never appear in getJson
         * output.
         */
        private static final String VALUE = "x";
        private static final String COMMENT = "comment";

        /**
         * Both "x" and "comment" are required: getString throws on a missing key, and fromJson
         * then returns null.
         */
        private EndometrialTest(String json_) throws JSONException {
            json = json_;
            JSONObject jsonObject = new JSONObject(json);
            value = jsonObject.getString(VALUE);
            comment = jsonObject.getString(COMMENT);
        }

        public static EndometrialTest fromJson(String json) {
            if (TextUtils.isEmpty(json))
                return null;
            try {
                return new EndometrialTest(json);
            } catch (JSONException jsonException) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = jsonException;
                if (RemoteConfig.remoteLoggingEnabled)
                    RemoteLog.write(logEntry);
                LogDS.getInstance().write(logEntry);
                return null;
            }
        }

        /**
         * The serialised names "x" and "comment" match the keys the constructor reads, so the
         * output round-trips through fromJson; the json field is written too.
         */
        public String getJson() {
            Gson gson = new Gson();
            return gson.toJson(this, EndometrialTest.class);
        }

        public String getValue() {
            return value;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * One hormone reading, stored as the string under key "x"; estradiol, LH and progesterone all
     * use this class.
     */
    public static class HormonalTest {
        String json;

        @SerializedName("x")
        String value;

        private static final String VALUE = "x";

        private HormonalTest(String json_) throws JSONException {
            json = json_;
            JSONObject jsonObject = new JSONObject(json);
            value = jsonObject.getString(VALUE);
        }

        public static HormonalTest fromJson(String json) {
            if (TextUtils.isEmpty(json))
                return null;
            try {
                return new HormonalTest(json);
            } catch (JSONException jsonException) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = jsonException;
                if (RemoteConfig.remoteLoggingEnabled)
                    RemoteLog.write(logEntry);
                LogDS.getInstance().write(logEntry);
                return null;
            }
        }

        public String getJson() {
            Gson gson = new Gson();
            return gson.toJson(this, HormonalTest.class);
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Unlike the other results, the bHCG reading sits under the key "value", both when parsed and
     * when written by Gson.
     */
    public static class BHCGTest {
        String json;

        @SerializedName("value")
        String value;

        private static final String VALUE = "value";

        private BHCGTest(String json_) throws JSONException {
            json = json_;
            JSONObject jsonObject = new JSONObject(json);
            value = jsonObject.getString(VALUE);
        }

        public static BHCGTest fromJson(String json) {
            if (TextUtils.isEmpty(json))
                return null;
            try {
                return new BHCGTest(json);
            } catch (JSONException jsonException) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = jsonException;
                if (RemoteConfig.remoteLoggingEnabled)
                    RemoteLog.write(logEntry);
                LogDS.getInstance().write(logEntry);
                return null;
            }
        }

        public String getJson() {
            Gson gson = new Gson();
            return gson.toJson(this, BHCGTest.class);
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Ultrasound result that carries only a comment; JSON without "comment" makes fromJson return
     * null.
     */
    public static class EcographyTest {
        String json;

        @SerializedName("comment")
        String comment;

        private static final String COMMENT = "comment";

        private EcographyTest(String json_) throws JSONException {
            json = json_;
            JSONObject jsonObject = new JSONObject(json);
            comment = jsonObject.getString(COMMENT);
        }

        public static EcographyTest fromJson(String json) {
            if (TextUtils.isEmpty(json))
                return null;
            try {
                return new EcographyTest(json);
            } catch (JSONException jsonException) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = jsonException;
                if (RemoteConfig.remoteLoggingEnabled)
                    RemoteLog.write(logEntry);
                LogDS.getInstance().write(logEntry);
                return null;
            }
        }

        public String getJson() {
            Gson gson = new Gson();
            return gson.toJson(this, EcographyTest.class);
        }

        public String getComment() {
            return comment;
        }
    }
}
