/*
 * Period record for a patient, built either by Gson from server keys or through the constructors.
 * The local id and the server id are separate fields, and serverId stays null until assigned. The
 * date arrives as text and is parsed into date only when getDate is first called, using the
 * WSUtils formatter. Validation is stored as an int, so 0 means false and any other value means
 * true.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class Period {
    /**
     * Local id with no annotation, so Gson would map it from a plain "id" key; the server's "_id"
     * goes to serverId.
     */
    private long id;

    @SerializedName("_id_dossier")
    private long patientId;

    @SerializedName("_date")
    private String stringDate;
    private Date date;

    @SerializedName("_valide")
    private int validated;

    private boolean isEstimated;

    private boolean isDeleted;

    @SerializedName("_id")
    private Long serverId;

    public Period() {
        this.id = 0;
        this.isDeleted = false;
        this.isEstimated = false;
    }

    /**
     * Used only by newInstance; serverId stays null and validated stays 0.
     */
    private Period(long patientId, Date date) {
        this.id = 0;
        this.isDeleted = false;
        this.isEstimated = false;
        this.patientId = patientId;
        this.date = date;
    }

    public Period(long id, long patientId, Date date, boolean validated, boolean isEstimated) {
        this.id = id;
        this.serverId = null;
        this.patientId = patientId;
        this.date = date;
        this.validated = validated ? 1 : 0;
        this.isEstimated = isEstimated;
        this.isDeleted = false;
    }

    public static Period newInstance(long patientId, Date date) {
        return new Period(patientId, date);
    }

    public long getId() {
        return this.id;
    }

    public long getPatientId() {
        return this.patientId;
    }

    /**
     * A value set through setDate takes precedence over stringDate. On a ParseException the stack
     * trace is printed, date stays null and the next call parses again.
     */
    public Date getDate() {
        if (date == null && stringDate != null) {
            try {
                date = WSUtils.newDateFormatter().parse(stringDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public boolean isValidated() {
        return (this.validated != 0);
    }

    public boolean isEstimated() {
        return this.isEstimated;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    /**
     * Does not update stringDate, so getStringDate can disagree with getDate afterwards.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Takes the raw int; isValidated treats any non-zero value, such as 2 or -1, as validated.
     */
    public void setValidated(int validated) {
        this.validated = validated;
    }

    public void setEstimated(boolean isEstimated) {
        this.isEstimated = isEstimated;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getStringDate() {
        return stringDate;
    }

    public void setStringDate(String stringDate) {
        this.stringDate = stringDate;
    }
}
