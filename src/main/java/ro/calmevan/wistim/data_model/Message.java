package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

/**
 * A notice from the medical team. Gson fills the server fields; the date string is kept as sent,
 * because the next sync asks for the messages after it, and is parsed into addedOn on first read.
 * seenOn and deletedOn are local-only and stay null until the patient reads or deletes the message.
 */
public class Message {
    @SerializedName("_id")
    private long id;
    @SerializedName("_id_account")
    private long accountId;
    @SerializedName("_date")
    private String strAddedOn;
    /**
     * Has no SerializedName; it is filled only from strAddedOn by getAddedOn, or through
     * setAddedOn.
     */
    private Date addedOn;
    private Date seenOn;
    private Date deletedOn;
    @SerializedName("_id_doc")
    private long doctorId;
    @SerializedName("_docname")
    private String doctorName;
    @SerializedName("_texte_app")
    private String body;
    /**
     * MessageAction maps the wire strings with its own SerializedName values.
     */
    @SerializedName("_action_type")
    private MessageAction action;
    /**
     * A JSON-encoded string whose shape depends on the action; it is parsed only when the action
     * is performed.
     */
    @SerializedName("_action_args")
    private String actionArgs;

    public Message() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getStrAddedOn() {
        return strAddedOn;
    }

    /**
     * Does not reset addedOn. Once a date has been parsed, a new string takes effect only after
     * setAddedOn(null).
     */
    public void setStrAddedOn(String strAddedOn) {
        this.strAddedOn = strAddedOn;
    }

    /**
     * Parses the server string (Paris date-time) on first access. A missing or unparsable string
     * gives null, and the parse is retried next time.
     */
    public Date getAddedOn() {
        if (addedOn == null && strAddedOn != null && !strAddedOn.isEmpty()) {
            try {
                // The parsed value is cached, so later calls return it without parsing again.
                addedOn = WSUtils.newDateTimeFormatter().parse(strAddedOn);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return addedOn;
    }

    public void setAddedOn(Date addedOn) {
        this.addedOn = addedOn;
    }

    public Date getSeenOn() {
        return seenOn;
    }

    public void setSeenOn(Date seenOn) {
        this.seenOn = seenOn;
    }

    public Date getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(Date deletedOn) {
        this.deletedOn = deletedOn;
    }

    public long getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(long doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Null when the server sent no action, or a value MessageAction does not map, since Gson then
     * leaves the enum null.
     */
    public MessageAction getAction() {
        return action;
    }

    public void setAction(MessageAction action) {
        this.action = action;
    }

    public String getActionArgs() {
        return actionArgs;
    }

    public void setActionArgs(String actionArgs) {
        this.actionArgs = actionArgs;
    }
}
