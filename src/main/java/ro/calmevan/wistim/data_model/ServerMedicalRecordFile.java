/*
 * Describes a medical record file as Gson reads it from the server, with int flags shown as
 * booleans. The date string is parsed on first use with the date-time formatter. When no label is
 * given, it is built from the date with the plain date formatter.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class ServerMedicalRecordFile {
    @SerializedName("_id")
    private long id;
    @SerializedName("_libelle")
    private String label = "";
    @SerializedName("_id_account")
    private long accountId;
    @SerializedName("_id_exam")
    private int categoryId;
    @SerializedName("_file")
    private String name;
    @SerializedName("_date")
    private String strDate = "";
    private Date date;
    /**
     * The deleted, received, sending and sent flags are stored as ints to match the JSON; the
     * getters treat any non-zero value as true.
     */
    @SerializedName("_deleted")
    private int deleted;
    @SerializedName("received")
    private int received;
    @SerializedName("_sending")
    private int sending;
    @SerializedName("_sent")
    private int sent;
    @SerializedName("_exam_date")
    private Date examDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * An empty or null label, or the literal text "null", is replaced by the formatted date and
     * cached. This reads the date field directly, so the fallback applies only after date has been
     * set or parsed through getDate.
     */
    public String getLabel() {
        if ((label == null || label.isEmpty() || label.equals("null")) && date != null) {
            final SimpleDateFormat sdf = WSUtils.newDateFormatter();
            label = sdf.format(date);
        }

        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parses only a non-empty string, and keeps the result. On a parse error the date stays null
     * and later calls retry.
     */
    public Date getDate() {
        if (date == null && strDate != null && !strDate.isEmpty()) {
            final SimpleDateFormat sdf = WSUtils.newDateTimeFormatter();
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isDeleted() {
        return deleted != 0;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted ? 1 : 0;
    }

    public boolean isReceived() {
        return received != 0;
    }

    public void setReceived(boolean received) {
        this.received = received ? 1 : 0;
    }

    public boolean isSending() {
        return sending != 0;
    }

    public void setSending(boolean sending) {
        this.sending = sending ? 1 : 0;
    }

    public boolean isSent() {
        return sent != 0;
    }

    public void setSent(boolean sent) {
        this.sent = sent ? 1 : 0;
    }

    public Date getExamDate() {
        return examDate;
    }

    public void setExamDate(Date examDate) {
        this.examDate = examDate;
    }
}
