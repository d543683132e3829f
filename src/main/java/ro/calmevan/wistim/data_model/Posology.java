/*
 * Dose entry for a stimulation, filled by Gson from underscore keys: ids, three date strings, a
 * medication type id and a combined dose text. Each Date field is parsed from its string on the
 * first getter call, using the WSUtils formatter, and then cached. isSeen and isValidated accept
 * either the parsed Date or a non-empty string. A parcel round trip carries every field, both the
 * strings and the parsed Dates.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class Posology implements Parcelable {
    @SerializedName("_id")
    private long id;
    @SerializedName("_id_tb")
    private long stimulationId;
    /**
     * The date strings default to empty, and the getters treat null and empty alike by skipping
     * the parse.
     */
    @SerializedName("_jour")
    private String strDate = "";
    @SerializedName("_date_valide")
    private String strValidationDate = "";
    @SerializedName("_date_seen")
    private String strDateSeen = "";
    private Date date;
    private Date dateSeen;
    private Date validationDate;
    @SerializedName("_id_med")
    private long medTypeId;
    /**
     * No annotation, so Gson would map dosage and schedule by their field names; neither has a
     * default beyond the empty string.
     */
    private String dosage = "";
    private String schedule = "";
    @SerializedName("_dose")
    private String strDosageAndSchedule;

    /**
     * Package-private; set through setMedicament or read back from a parcel.
     */
    Medicament medicament;

    public Posology() {

    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStimulationId() {
        return this.stimulationId;
    }

    public void setStimulationId(long stimulationId) {
        this.stimulationId = stimulationId;
    }

    /**
     * A date set through setDate wins over strDate. If strDate does not parse, the trace is
     * printed, date stays null and the parse is retried on the next call.
     */
    public Date getDate() {
        if (this.date == null) {
            if (this.strDate != null && !this.strDate.isEmpty()) {
                try {
                    this.date = WSUtils.newDateFormatter().parse(strDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Same lazy parse-and-cache as getDate, from strDateSeen.
     */
    public Date getDateSeen() {
        if (this.dateSeen == null) {
            if (this.strDateSeen != null && !this.strDateSeen.isEmpty()) {
                try {
                    this.dateSeen = WSUtils.newDateFormatter().parse(strDateSeen);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.dateSeen;
    }

    public void setDateSeen(Date dateSeen) {
        this.dateSeen = dateSeen;
    }

    /**
     * Same lazy parse-and-cache as getDate, from strValidationDate.
     */
    public Date getValidationDate() {
        if (this.validationDate == null) {
            if (this.strValidationDate != null && !this.strValidationDate.isEmpty()) {
                try {
                    this.validationDate = WSUtils.newDateFormatter().parse(strValidationDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.validationDate;
    }

    public void setValidationDate(Date validationDate) {
        this.validationDate = validationDate;
    }

    /**
     * Returns "" in place of null so callers can concatenate without checking.
     */
    public String getDosage() {
        return (this.dosage == null) ? "" : this.dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public Medicament getMedicament() {
        return this.medicament;
    }

    public void setMedicament(Medicament medicament) {
        this.medicament = medicament;
    }

    /**
     * True if either form is present: a non-empty strDateSeen that fails to parse still counts as
     * seen while getDateSeen returns null.
     */
    public boolean isSeen() {
        return (this.dateSeen == null && (this.strDateSeen == null || this.strDateSeen.isEmpty())) ? false : true;
    }

    /**
     * Same either-form rule as isSeen, applied to the validation date.
     */
    public boolean isValidated() {
        return (this.validationDate == null && (this.strValidationDate == null || this.strValidationDate.isEmpty())) ? false : true;
    }

    // Parcelable

    protected Posology(Parcel in) {
        // Order mirrors writeToParcel: ids, medicament, dosage, schedule, the three strings, the
        // three Dates, medTypeId, then the combined dose text.
        id = in.readLong();
        stimulationId = in.readLong();
        medicament = in.readParcelable(Medicament.class.getClassLoader());
        dosage = in.readString();
        schedule = in.readString();
        strDate = in.readString();
        strValidationDate = in.readString();
        strDateSeen = in.readString();
        // Dates travel as Serializable, so a null written for an unparsed date comes back as null.
        date = (Date) in.readSerializable();
        dateSeen = (Date) in.readSerializable();
        validationDate = (Date) in.readSerializable();
        medTypeId = in.readLong();
        strDosageAndSchedule = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout; any change must be repeated in
        // Posology(Parcel).
        dest.writeLong(id);
        dest.writeLong(stimulationId);
        dest.writeParcelable(medicament, flags);
        dest.writeString(dosage);
        dest.writeString(schedule);
        dest.writeString(strDate);
        dest.writeString(strValidationDate);
        dest.writeString(strDateSeen);
        dest.writeSerializable(date);
        dest.writeSerializable(dateSeen);
        dest.writeSerializable(validationDate);
        dest.writeLong(medTypeId);
        dest.writeString(strDosageAndSchedule);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Posology> CREATOR = new Parcelable.Creator<Posology>() {
        @Override
        public Posology createFromParcel(Parcel in) {
            return new Posology(in);
        }

        @Override
        public Posology[] newArray(int size) {
            return new Posology[size];
        }
    };

    /**
     * There is no setter; the value comes only from Gson's "_id_med" key or from a parcel.
     */
    public long getMedTypeId() {
        return this.medTypeId;
    }

    public String getStrDosageAndSchedule() {
        return strDosageAndSchedule;
    }

    public void setStrDosageAndSchedule(String strDosageAndSchedule) {
        this.strDosageAndSchedule = strDosageAndSchedule;
    }

    /**
     * Returns the same static CREATOR.
     */
    public static Parcelable.Creator<Posology> getCREATOR() {
        return CREATOR;
    }

    /**
     * Once getDate has cached a Date, a new strDate no longer changes what getDate returns.
     */
    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    public String getStrDate() {
        return this.strDate;
    }
}
