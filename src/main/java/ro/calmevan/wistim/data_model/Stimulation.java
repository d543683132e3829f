/*
 * Holds one treatment period as received from the web service in JSON through Gson annotations,
 * and passes it between Android components as a Parcelable. Each date arrives as a string field
 * and is parsed into its Date twin on the first getter call, and that Date is then cached.
 * writeToParcel and the Parcel constructor must handle the same values in the same order. Only the
 * Date forms of the dates go into the parcel, so the date strings, deletedAsInteger and
 * medicalTests are not carried across.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.asyncTasks.WSUtils;

/**
 * A stimulation represents a period of treatment
 */
public class Stimulation implements Parcelable{

    @SerializedName("_id")
    private long id;

    @SerializedName("_id_account")
    private long patientId;
    @SerializedName("_id_doc")
    private long doctorId;
    /**
     * Raw start date text from JSON; getStartDate parses it into startDate. A Date set directly
     * takes precedence, because the string is only read while startDate is null.
     */
    @SerializedName("_date_debut")
    private String startDateUTC;
    private Date startDate;
    @SerializedName("_date_fin")
    private String endDateUTC;
    private Date endDate;
    @SerializedName("_date_valide")
    private String validationDateUTC;
    private Date validationDate;
    @SerializedName("_date_ponction")
    private String mainOperationDateUTC;
    private Date mainOperationDate;
    @SerializedName("_date_s1")
    private String dateS1UTC;
    private Date dateS1;
    /**
     * Type of assisted reproduction medicine
     */
    @SerializedName("_amp")
    private String typeAMP;
    @SerializedName("_rang")
    private String rank;
    /**
     * Treatment protocol
     */
    @SerializedName("_protocole")
    private String protocol;
    /**
     * Dose
     */
    @SerializedName("_dose_initial")
    private String initialDose;
    /**
     * Archived?
     */
    @SerializedName("_archived")
    private Stimulation.Status status;

    /**
     * Number of embryos
     */
    @SerializedName("_nb_embryons")
    private Integer embryoCount;

    /**
     * Summary
     */
    private String summary;

    /**
     * Test / Examen result
     */

    @SerializedName("_result")
    private String result;
    /**
     * Is the stimulation deleted?
     */
    private boolean deleted = false;

    /**
     * Deleted flag as sent by the server, where 1 means deleted; isDeleted combines it with the
     * local deleted field.
     */
    @SerializedName("_deleted")
    private int deletedAsInteger;

    /**
     * The medical tests of the stimulation.
     */
    private List<RendezVous> medicalTests;

    /**
     * Stimulation post stop date
     */
    @SerializedName("_post_date_stop")
    private String postStopDateUTC;

    private Date postStopDate;

    /**
     * Leaves every field at its default; Gson then fills the annotated fields from the JSON.
     */
    public Stimulation(){

    }

    /**
     * Rebuilds an instance from a parcel made by writeToParcel, reading values in exactly that
     * order; a change to one side must be mirrored in the other, or every later field is read from
     * the wrong position.
     */
    public Stimulation(Parcel in){
        super();
        id = in.readLong();
        patientId = in.readLong();
        doctorId = in.readLong();
        // The start date is written as a plain long with no null marker, so here it is always
        // turned into a Date.
        startDate = new Date(in.readLong());
        // Optional dates are written with writeValue, which records a type marker, so a null
        // written on the other side comes back as null here instead of as an epoch Date.
        Long tempEndDate = (Long) in.readValue(Long.class.getClassLoader());
        if (tempEndDate != null)
            endDate = new Date(tempEndDate);
        else
            endDate = null;
        Long tempValidationDate = (Long) in.readValue(Long.class.getClassLoader());
        if (tempValidationDate != null)
            validationDate = new Date(tempValidationDate);
        else
            validationDate = null;
        Long tempMainOperationDate = (Long) in.readValue(Long.class.getClassLoader());
        if (tempMainOperationDate != null)
            mainOperationDate = new Date(tempMainOperationDate);
        else
            mainOperationDate = null;
        Long tempDateS1 = (Long) in.readValue(Long.class.getClassLoader());
        if (tempDateS1 != null)
            dateS1 = new Date(tempDateS1);
        else
            dateS1 = null;
        typeAMP = in.readString();
        rank = in.readString();
        protocol = in.readString();
        initialDose = in.readString();
        // Status travels as its index; an index matching neither constant gives a null status.
        status = Status.get(in.readInt());
        embryoCount = in.readInt();
        summary = in.readString();
        result = in.readString();
        // Any positive int counts as deleted; writeToParcel writes 1 or 0.
        deleted = (in.readInt() > 0);
        Long tempPostStopDate = (Long) in.readValue(Long.class.getClassLoader());
        if ( tempPostStopDate != null)
            postStopDate = new Date(tempPostStopDate);
        else
            postStopDate = null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPatientId() {
        return patientId;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public long getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(long doctorId) {
        this.doctorId = doctorId;
    }

    /**
     * Parses startDateUTC on the first call and caches the Date. If parsing fails, the stack trace
     * is printed, null is returned and the parse is tried again on the next call. Calling
     * setStartDate(null) also makes the next call parse the string again.
     */
    public Date getStartDate() {
        if (startDate == null && startDateUTC != null){
            try {
                startDate = WSUtils.newDateFormatter().parse(startDateUTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Same lazy parse-and-cache as getStartDate, here for endDateUTC.
     */
    public Date getEndDate() {
        if (endDate == null && endDateUTC != null){
            try {
                endDate = WSUtils.newDateFormatter().parse(endDateUTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Same lazy parse-and-cache as getStartDate, here for validationDateUTC.
     */
    public Date getValidationDate() {
        if (validationDate == null && validationDateUTC != null){
            try {
               validationDate = WSUtils.newDateFormatter().parse(validationDateUTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return validationDate;
    }

    public void setValidationDate(Date validationDate) {
        this.validationDate = validationDate;
    }

    /**
     * Same lazy parse-and-cache as getStartDate, here for mainOperationDateUTC.
     */
    public Date getMainOperationDate() {
        if (mainOperationDate == null && mainOperationDateUTC != null){
            try {
                mainOperationDate = WSUtils.newDateFormatter().parse(mainOperationDateUTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return mainOperationDate;
    }

    public void setMainOperationDate(Date mainOperationDate) {
        this.mainOperationDate = mainOperationDate;
    }

    /**
     * Same lazy parse-and-cache as getStartDate, here for dateS1UTC.
     */
    public Date getDateS1() {
        if (dateS1 == null && dateS1UTC != null){
            try {
                dateS1 = WSUtils.newDateFormatter().parse(dateS1UTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return dateS1;
    }

    public void setDateS1(Date dateS1) {
        this.dateS1 = dateS1;
    }

    public String getTypeAMP() {
        return typeAMP;
    }

    public void setTypeAMP(String typeAMP) {
        this.typeAMP = typeAMP;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getInitialDose() {
        return initialDose;
    }

    public void setInitialDose(String initialDose) {
        this.initialDose = initialDose;
    }

    public Integer getEmbryoCount() {
        return embryoCount;
    }

    public void setEmbryoCount(Integer embryoCount) {
        this.embryoCount = embryoCount;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * True if either the local flag was set through setDeleted or the JSON sent 1, so
     * setDeleted(false) does not clear a server-side 1.
     */
    public boolean isDeleted() {
        return deleted || deletedAsInteger == 1;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Same lazy parse-and-cache as getStartDate, here for postStopDateUTC.
     */
    public Date getPostStopDate() {
        if (postStopDate == null && postStopDateUTC != null){
            try {
                postStopDate = WSUtils.newDateFormatter().parse(postStopDateUTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return postStopDate;
    }

    public void setPostStopDate(Date postStopDate) {
        this.postStopDate = postStopDate;
    }

    /**
     * Gson maps the JSON values "1" and "2" to these constants through their SerializedName;
     * m_index holds the same number for parcelling.
     */
    public enum Status {
        @SerializedName("1")
        IN_PROGRESS(1),
        @SerializedName("2")
        ARCHIVED(2);

        int m_index;

        Status(int idx) {
            m_index = idx;
        }

        public int getIndex() {
            return m_index;
        }

        /**
         * Linear search over the constants by index; for example 2 gives ARCHIVED, and 0 gives
         * null.
         */
        public static Status get(int i) {
            for (Status t : Status.values())
                if (t.getIndex() == i)
                    return t;
            return null;
        }
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeLong(id);
        out.writeLong(patientId);
        out.writeLong(doctorId);
        // Calling the getters instead of reading the fields forces any date string not yet parsed
        // to be parsed first, so an instance just built by Gson still parcels its dates. Once a
        // getter returns non-null, its field is set, so the direct field reads below match.
        out.writeLong(getStartDate().getTime());
        if (getEndDate() != null)
            out.writeValue(endDate.getTime());
        else
            out.writeValue(null);
        if (getValidationDate() != null)
            out.writeValue(validationDate.getTime());
        else
            out.writeValue(null);
        if (getMainOperationDate() != null)
            out.writeValue(mainOperationDate.getTime());
        else
            out.writeValue(null);
        if (getDateS1() != null)
            out.writeValue(dateS1.getTime());
        else
            out.writeValue(null);
        out.writeString(typeAMP);
        out.writeString(rank);
        out.writeString(protocol);
        out.writeString(initialDose);
        // This index is what Status.get reads back in the Parcel constructor.
        out.writeInt(status.getIndex());
        out.writeInt(embryoCount);
        out.writeString(summary);
        out.writeString(result);
        out.writeInt((deleted)? 1 : 0 );
        if (getPostStopDate() != null){
            out.writeValue(postStopDate.getTime());
        }else{
            out.writeValue(null);
        }
    }
    /**
     * Android uses this to recreate Stimulation objects and arrays from parcels; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<Stimulation> CREATOR = new Creator<Stimulation>() {
        public Stimulation createFromParcel(Parcel in) {
            return new Stimulation(in);
        }

        public Stimulation[] newArray(int size) {
            return new Stimulation[size];
        }
    };

}
