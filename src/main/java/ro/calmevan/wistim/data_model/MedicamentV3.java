/*
 * Medication record that Gson fills from underscore-prefixed keys. Validation and seen dates stay
 * as text, and their presence alone marks the record validated or seen. The country is kept as its
 * raw string and converted through MedicamentProvenienceCountry in both directions. Parcelling
 * carries only id, taking day, name, dose and the photo and video URLs, so country, both dates and
 * alternatives come back null after a parcel round trip.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import ro.calmevan.wistim.wistim_main_ui.Treatment.MedicamentProvenienceCountry;

public class MedicamentV3 implements Parcelable {
    @SerializedName("_id")
    private long id;
    @SerializedName("_country")
    private String provenienceCoutry;
    @SerializedName("_jour")
    private String takingDay;
    @SerializedName("_date_valide")
    private String validationDate;
    @SerializedName("_date_seen")
    private String seenDate;
    @SerializedName("_med_libelle")
    private String name;
    @SerializedName("_dose")
    private String dose;
    @SerializedName("_med_photo")
    private String photoUrl;
    @SerializedName("_med_video")
    private String videoUrl;
    @SerializedName("_alternatives")
    private Map<String, AlternativeMedicament> alternatives;

    public MedicamentV3() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTakingDay() {
        return takingDay;
    }

    public void setTakingDay(String takingDay) {
        this.takingDay = takingDay;
    }

    public String getValidationDate() {
        return validationDate;
    }

    public void setValidationDate(String validationDate) {
        this.validationDate = validationDate;
    }

    public String getSeenDate() {
        return seenDate;
    }

    public void setSeenDate(String seenDate) {
        this.seenDate = seenDate;
    }

    /**
     * Only null counts as not validated; an empty string still returns true.
     */
    public boolean isValidated() {
        return (this.validationDate != null);
    }

    /**
     * Same rule as isValidated: any non-null seen-date string, empty included, means seen.
     */
    public boolean isSeen() {
        return (this.seenDate != null);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDose() {
        return dose;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Map<String, AlternativeMedicament> getAlternatives() {
        return alternatives;
    }

    public void setAlternatives(Map<String, AlternativeMedicament> alternatives) {
        this.alternatives = alternatives;
    }

    /**
     * Converts the stored raw string on each call rather than caching an enum value.
     */
    public MedicamentProvenienceCountry getProvenienceCoutry() {
        return MedicamentProvenienceCountry.fromRawValue(provenienceCoutry);
    }

    /**
     * Calls getRawValue on the argument, so passing null throws a NullPointerException.
     */
    public void setProvenienceCoutry(MedicamentProvenienceCountry provenienceCoutry) {
        this.provenienceCoutry = provenienceCoutry.getRawValue();
    }

    /**
     * Reads must follow writeToParcel's order exactly (id, taking day, name, dose, photo, video);
     * a mismatch on either side shifts every later field.
     */
    protected MedicamentV3(Parcel in) {
        id = in.readLong();
        takingDay = in.readString();
        name = in.readString();
        dose = in.readString();
        photoUrl = in.readString();
        videoUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six fields; anything added here must also be read, in the same position, in the
     * parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(takingDay);
        dest.writeString(name);
        dest.writeString(dose);
        dest.writeString(photoUrl);
        dest.writeString(videoUrl);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MedicamentV3> CREATOR = new Parcelable.Creator<MedicamentV3>() {
        @Override
        public MedicamentV3 createFromParcel(Parcel in) {
            return new MedicamentV3(in);
        }

        @Override
        public MedicamentV3[] newArray(int size) {
            return new MedicamentV3[size];
        }
    };
}
