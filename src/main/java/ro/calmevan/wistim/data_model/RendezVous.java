/*
 * Models an appointment as read from JSON through Gson field names. The date strings are parsed
 * lazily into Date objects with the shared formatter from WSUtils. Type gives each appointment
 * kind its own bit, so sets of kinds can be packed into one number, and it also maps the server's
 * short text tokens. Status and Type values are written into a parcel by index or bit value and
 * looked up again when the parcel is read.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.asyncTasks.WSUtils;

public class RendezVous implements Parcelable {
    /**
     * Each constant owns one distinct bit, from 1 to 256. Any combination of types is therefore a
     * plain sum, and the SerializedName tokens are how Gson reads a single type from JSON.
     */
    public enum Type {
        @SerializedName("echo")
        ECHOGRAPHY(1 << 0, R.string.echography),
        @SerializedName("sang")
        BLOOD_TEST(1 << 1, R.string.blood_test),
        @SerializedName("pon")
        MAIN(1 << 2, R.string.main),
        @SerializedName("bhcg")
        BHCG(1 << 3, R.string.blood_test_bhcg),
        @SerializedName("pon2")
        EMBRYO_TRANSFER(1 << 4, R.string.embryo_transfer),
        @SerializedName("sperm")
        SPERM_COLLECTION(1 << 5, R.string.sperm_collection),
        @SerializedName("ans")
        ANESTHESISTE(1 << 6, R.string.anesthetist),
        @SerializedName("cov")
        COVID_SURVEY(1 << 7, R.string.complete_survey_covid),
        @SerializedName("pcr")
        PCR(1 << 8, R.string.pcr);

        private final int value;
        private int string;

        Type(int v, int s) {
            value = v;
            string = s;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches a single bit value only. A combined value such as 3 (echography plus blood test)
         * finds no constant and returns null.
         */
        public static Type get(int value) {
            for (Type type : Type.values()) {
                if (type.getValue() == value)
                    return type;
            }
            return null;
        }

        public int getString() {
            return string;
        }

        /**
         * A type is added when all of its bits are set in the value. For example, 5 gives
         * ECHOGRAPHY (1) and MAIN (4), and 0 gives an empty set.
         */
        public static EnumSet<Type> getSetFromValue(long value) {
            EnumSet<Type> set = EnumSet.noneOf(Type.class);
            for (Type type : Type.values()) {
                long typeValue = type.getValue();
                if ((typeValue & value) == typeValue)
                    set.add(type);
            }

            return set;
        }

        /**
         * Does the reverse of getSetFromValue: for example, {BLOOD_TEST, BHCG} gives 2 | 8 = 10,
         * and an empty set gives 0.
         */
        public static long getValueFromSet(EnumSet<Type> typeSet) {
            long ret = 0;
            for (Type type : typeSet) {
                ret |= type.getValue();
            }
            return ret;
        }

        /**
         * The tokens are split on commas, then lower-cased and trimmed, so "Echo, PCR" gives
         * {ECHOGRAPHY, PCR}. Only echo, sang, pon, bhcg, pon2, sperm and pcr are recognised; any
         * other token is skipped without error. The input string must be non-null.
         */
        public static EnumSet<Type> getSetFromString(String typeString) {
            String[] types = typeString.toLowerCase().split(",");
            EnumSet<Type> set = EnumSet.noneOf(Type.class);
            if (types.length > 0) {
                for (int i = 0; i < types.length; i++) {
                    switch (types[i].trim()) {
                        case "echo":
                            set.add(ECHOGRAPHY);
                            break;
                        case "sang":
                            set.add(BLOOD_TEST);
                            break;
                        case "pon":
                            set.add(MAIN);
                            break;
                        case "bhcg":
                            set.add(BHCG);
                            break;
                        case "pon2":
                            set.add(EMBRYO_TRANSFER);
                            break;
                        case "sperm":
                            set.add(SPERM_COLLECTION);
                            break;
                        case "pcr":
                            set.add(PCR);
                            break;
                    }
                }
            }

            return set;
        }

        /**
         * Unlike the set version, this does not trim its input and recognises a shorter list:
         * echo, sang, pon, bhcg, pon2 and pcr. Anything else gives null.
         */
        public static Type getFromString(String typeString) {
            switch (typeString.toLowerCase()) {
                case "echo":
                    return ECHOGRAPHY;
                case "sang":
                    return BLOOD_TEST;
                case "pon":
                    return MAIN;
                case "bhcg":
                    return BHCG;
                case "pon2":
                    return EMBRYO_TRANSFER;
                case "pcr":
                    return PCR;
            }

            return null;
        }
    }

    public enum Status {
        PLANNED(0),
        REALISED(1);

        private final int index;

        Status(int i) {
            index = i;
        }

        public int getIndex() {
            return index;
        }

        /**
         * The index is what the parcel stores. An unknown index gives null.
         */
        public static Status get(int index) {
            for (Status item : Status.values()) {
                if (item.getIndex() == index)
                    return item;
            }
            return null;
        }
    }

    @SerializedName("_id")
    private long id;
    /**
     * Cache filled from stringDate by getDate; Gson fills only the string form.
     */
    private Date date;
    @SerializedName("_date")
    private String stringDate;
    private Status status = Status.PLANNED;
    @SerializedName("_rv_h")
    private Integer hour;
    @SerializedName("_rv_m")
    private Integer minute;
    @SerializedName("ponction_label_")
    private String name;
    @SerializedName("_type")
    private Type type;
    @SerializedName("_consigne")
    private String advices;
    private Date advicesReadDate;
    @SerializedName("_consigne_lu")
    private String advicesReadStrDate;
    @SerializedName("_covid")
    private int isCovidFlag;
    @SerializedName("_covid_recu")
    private String covidQuestionnaireStrSendDate;
    @SerializedName("_covid_com_id")
    private long covidQuestionnaireId;

    public RendezVous() {
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Parses once and keeps the result. If parsing fails, date stays null and the next call tries
     * again.
     */
    public Date getDate() {
        if (date == null && stringDate != null) {
            try {
                final SimpleDateFormat sdf = WSUtils.newDateFormatter();
                date = sdf.parse(stringDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Integer getHour() {
        return hour;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(Integer minute) {
        this.minute = minute;
    }

    /**
     * Builds a two-digit hour, "h" and two-digit minutes: hour 9 with minute 5 gives "09h05", hour
     * 14 with a null minute gives "14h00", and a null hour gives "" whatever the minute.
     */
    public String getTime() {
        boolean hourNull = hour == null;
        boolean minuteNull = minute == null;
        if (hourNull) return "";

        String h = hour.toString();
        String m = minuteNull ? "00" : minute.toString();
        if (h.length() < 2) h = "0" + h;
        if (m.length() < 2) m = "0" + m;

        return h + "h" + m;
    }

    /**
     * Must read in the same order as writeToParcel. The name, advices, advice-read date and covid
     * fields are not in the parcel and stay at their defaults.
     */
    protected RendezVous(Parcel in) {
        id = in.readLong();
        date = new Date(in.readLong());
        stringDate = in.readString();
        status = Status.get(in.readInt());
        type = Type.get(in.readInt());
        hour = in.readInt();
        minute = in.readInt();
    }

    public String getStringDate() {
        return stringDate;
    }

    public void setStringDate(String stringDate) {
        this.stringDate = stringDate;
    }

    public String getAdvices() {
        return advices;
    }

    public void setAdvices(String advices) {
        this.advices = advices;
    }

    /**
     * Uses the same lazy parse-and-cache rule as getDate, applied to the advice-read string.
     */
    public Date getAdvicesReadDate() {
        if (advicesReadDate == null && advicesReadStrDate != null) {
            try {
                final SimpleDateFormat sdf = WSUtils.newDateFormatter();
                advicesReadDate = sdf.parse(advicesReadStrDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return advicesReadDate;
    }

    public void setAdvicesReadDate(Date advicesReadDate) {
        this.advicesReadDate = advicesReadDate;
    }

    public String getAdvicesReadStringDate() {
        return advicesReadStrDate;
    }

    public void setAdvicesReadStringDate(String advicesReadStrDate) {
        this.advicesReadStrDate = advicesReadStrDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * date, status, type, hour and minute are all dereferenced or unboxed here, so each must be
     * set before the object is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(date.getTime());
        dest.writeString(stringDate);
        dest.writeInt(status.getIndex());
        dest.writeInt(type.getValue());
        dest.writeInt(hour);
        dest.writeInt(minute);
    }

    public static final Creator<RendezVous> CREATOR = new Creator<RendezVous>() {
        @Override
        public RendezVous createFromParcel(Parcel in) {
            return new RendezVous(in);
        }

        @Override
        public RendezVous[] newArray(int size) {
            return new RendezVous[size];
        }
    };

    /**
     * The JSON int flag counts as true for any non-zero value.
     */
    public boolean isCovid() {
        return isCovidFlag != 0;
    }

    public void setIsCovid(boolean covid) {
        this.isCovidFlag = covid ? 1 : 0;
    }

    /**
     * Unlike getDate, nothing is cached: the string is parsed on every call, and a missing or
     * malformed value gives null.
     */
    public Date getCovidQuestionnaireSendDate() {
        if (covidQuestionnaireStrSendDate == null) {
            return null;
        }
        try {
            final SimpleDateFormat sdf = WSUtils.newDateFormatter();
            return sdf.parse(covidQuestionnaireStrSendDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores only the formatted string, using the same formatter the getter parses with, so a date
     * survives a set-then-get at that formatter's precision.
     */
    public void setCovidQuestionnaireSendDate(Date date) {
        final SimpleDateFormat sdf = WSUtils.newDateFormatter();
        this.covidQuestionnaireStrSendDate = sdf.format(date);
    }

    /**
     * The primitive field is boxed, so this never returns null. The setter unboxes its argument,
     * so passing null throws NullPointerException.
     */
    public Long getCovidQuestionnaireId() {
        return covidQuestionnaireId;
    }
    public void setCovidQuestionnaireId(Long id) {
        this.covidQuestionnaireId = id;
    }
}
