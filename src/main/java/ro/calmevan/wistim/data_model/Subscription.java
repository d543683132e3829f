/*
 * Models a user's subscription as received in JSON through Gson, where type, status and dates
 * arrive as strings. The getters turn those strings into enums and Dates on the first call and
 * cache the result. The setters store typed values directly, and these then take precedence over
 * the strings. userHasActiveSubscription reads the current subscription from SubscriptionDS and
 * checks its status.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_sets.SubscriptionDS;

public class Subscription {
    /**
     * Boxed so that a missing id stays null; getId reports that case as 0.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("planId")
    private long planId;
    @SerializedName("dossier_id")
    private long profileId;
    @SerializedName("type")
    private String typeStr;
    private Type subscriptionType;
    @SerializedName("debut")
    private String startDateStr;
    private Date startDate;
    @SerializedName("fin")
    private String endDateStr;
    private Date endDate;
    @SerializedName("status")
    private String statusStr;
    private Status subscriptionStatus;

    /**
     * Not mapped from JSON; it is set only through setStatusDate.
     */
    private Date statusDate;

    public long getProfileId(){ return profileId; }

    public void setProfileId(long profileId ) {
        this.profileId = profileId;
    }

    public long getId() {
        return id == null ? 0 : id;
    }

    public void setId(long id){ this.id = id; }

    /**
     * Parses typeStr once, case-insensitively; an unknown value leaves the type null, and the
     * string is parsed again on the next call.
     */
    public Type getType() {
        if (subscriptionType == null && typeStr != null){
            subscriptionType = parseSubscriptionType(typeStr);
        }

        return subscriptionType;
    }

    public void setType(Type type) {
        this.subscriptionType = type;
    }

    public Long getPlanId(){ return planId; }

    public void setPlanId(Long planId) { this.planId = planId;}

    public Date getStartDate() {
        if (startDate == null && startDateStr != null){
            try {
                startDate = WSUtils.newDateFormatter().parse(startDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        if (endDate == null && endDateStr != null){
            try {
                endDate = WSUtils.newDateFormatter().parse(endDateStr);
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
     * Parses statusStr once, case-insensitively; an unrecognised value leaves the status null, and
     * the string is parsed again on the next call.
     */
    public Status getStatus() {
        if (subscriptionStatus == null && statusStr != null){
            subscriptionStatus = parseSubscriptionStatus(statusStr);
        }
        return subscriptionStatus;
    }

    public void setStatus(Status status) {
        this.subscriptionStatus = status;
    }

    public Date getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(Date status) {
        this.statusDate = status;
    }

    /**
     * valueOf(int) indexes values() by code, so the codes must match declaration order; for
     * example 1 gives Paid, and 2 gives null.
     */
    public enum Type {
        Free(0),
        Paid(1);

        public int code;

        Type (int code) {
            this.code = code;
        }

        public static Type valueOf(int code) {
            if (code >= 0 && code <= Type.values().length - 1) {
                return Type.values()[code];
            } else {
                return null;
            }
        }
    }

    /**
     * valueOf(int) indexes values() by code, so the codes must stay 0 to 4 in declaration order;
     * for example 3 gives Expired, while 5 or -1 give null.
     */
    public enum Status {
        Pending(0),
        Active(1),
        Canceled(2),
        Expired(3),
        Unconfirmed(4);

        public int code;

        Status (int code) {
            this.code = code;
        }

        public static Status valueOf(int code) {
            if (code >= 0 && code <= Status.values().length - 1) {
                return Status.values()[code];
            } else {
                return null;
            }
        }
    }

    private Type parseSubscriptionType(String type) {
        String lowerType = type.toLowerCase();

        switch (lowerType) {
            case "paid":
                return Type.Paid;
            case "free":
                return Type.Free;
            default:
                return null;
        }
    }

    /**
     * Matches the lowercased text. Only pending, active, expired and canceled are recognised, so
     * any other text, "unconfirmed" included, yields null.
     */
    private Status parseSubscriptionStatus(String status) {
        String lowerStatus = status.toLowerCase();

        switch (lowerStatus) {
            case "pending":
                return  Status.Pending;
            case "active":
                return  Status.Active;
            case "expired":
                return  Status.Expired;
            case "canceled":
                return  Status.Canceled;
            default:
                return  null;
        }
    }

    /**
     * Returns false when SubscriptionDS has no current subscription; Unconfirmed counts as active
     * alongside Active.
     */
    public static boolean userHasActiveSubscription() {
        Subscription current = SubscriptionDS.getInstance().getCurrent();

        return current != null &&
                (current.getStatus() == Status.Active || current.getStatus() == Status.Unconfirmed);
    }

}
