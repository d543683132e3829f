package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A doctor as sent by the server (doctor lists, the patient's own doctor) and as stored by
 * DoctorsDS. Parcelable because a Profile parcels its doctor.
 */
public class Doctor implements Parcelable {
    /**
     * The keys are the server's JSON names and must stay exactly as they are; only the Java names
     * may change freely.
     */
    @SerializedName("_id")
    private long id;
    @SerializedName("_titre")
    private String title;
    @SerializedName("_prenom")
    private String firstName;
    @SerializedName("_nom")
    private String lastName;
    /**
     * The e-mail, phone and reference columns are NOT NULL in the doctors table, so they start
     * empty rather than null for a doctor whose JSON leaves the key out.
     */
    @SerializedName("_mail")
    private String emailAddress = "";
    @SerializedName("_telephone")
    private String phoneNumber = "";
    @SerializedName("_rpps")
    private String referenceNumber = "";
    /**
     * May be null when the JSON leaves the key out, unlike the three fields above.
     */
    @SerializedName("_photo")
    private String photo;
    /**
     * A doctor works in one or two centres; 0 means no second centre.
     */
    @SerializedName("_centre")
    private long center1Id;
    /**
     * Also 0 when the key is missing, because Gson leaves an absent long at its default.
     */
    @SerializedName("_centre2")
    private long center2Id;

    public Doctor() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public long getCenter1Id() {
        return center1Id;
    }

    public void setCenter1Id(long center1Id) {
        this.center1Id = center1Id;
    }

    public long getCenter2Id() {
        return center2Id;
    }

    public void setCenter2Id(long center2Id) {
        this.center2Id = center2Id;
    }

    /**
     * "title first last", e.g. "Dr Marie Dupont"; missing or empty parts are left out so no
     * double spaces appear.
     */
    public String getFullNameWithTitle() {
        StringBuilder fullName = new StringBuilder();
        for (String part : new String[] { title, firstName, lastName }) {
            // Parts are trimmed before joining, so " Dr " and "Marie" give "Dr Marie", and a title
            // alone gives just the title.
            if (part != null && !part.trim().isEmpty()) {
                if (fullName.length() > 0) {
                    fullName.append(' ');
                }
                fullName.append(part.trim());
            }
        }
        return fullName.toString();
    }

    // Parcelable

    /**
     * Reads the fields in the order writeToParcel writes them; the two must change together.
     */
    protected Doctor(Parcel in) {
        id = in.readLong();
        title = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        // A null set through setEmailAddress is written and read back as null; the empty default
        // only covers Gson.
        emailAddress = in.readString();
        phoneNumber = in.readString();
        referenceNumber = in.readString();
        photo = in.readString();
        // The ids are read with readLong to match writeLong; a read of another width would shift
        // every field after it.
        center1Id = in.readLong();
        center2Id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(emailAddress);
        dest.writeString(phoneNumber);
        dest.writeString(referenceNumber);
        dest.writeString(photo);
        dest.writeLong(center1Id);
        dest.writeLong(center2Id);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Doctor> CREATOR = new Parcelable.Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel in) {
            return new Doctor(in);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };
}
