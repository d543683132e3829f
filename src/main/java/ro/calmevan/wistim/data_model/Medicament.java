/*
 * Holds the catalogue fields of one medicament and carries them across a Parcel. writeToParcel
 * writes the eleven fields in a fixed order, the protected Parcel constructor reads them back in
 * that same order, and CREATOR calls that constructor so Android can rebuild single instances and
 * arrays. Outside parcelling, an instance starts empty and is filled through the setters.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A medicament of the generic catalogue, used by the older (V2) treatment, where each Posology
 * points at one. Gson fills it from the catalogue; MedicamentsDS reads it from the medicament
 * table. Parcelable because a Posology parcels its medicament.
 */
public class Medicament implements Parcelable {
    /**
     * Every JSON key starts with an underscore, so each field needs its own SerializedName to be
     * filled.
     */
    @SerializedName("_id")
    private long id;
    @SerializedName("_libelle")
    private String name;
    @SerializedName("_voie")
    private String administration;
    @SerializedName("_dosage")
    private String dosing;
    @SerializedName("_unite")
    private String unit;
    @SerializedName("_unite_bo")
    private String unitBo;
    @SerializedName("_cat_id")
    private long categoryId;
    @SerializedName("_photo")
    private String photo;
    @SerializedName("_mode")
    private String mode;
    @SerializedName("_video")
    private String videoUrl;
    @SerializedName("_youtube")
    private String videoId;

    /**
     * An empty medicament whose fields the setters then fill one by one.
     */
    public Medicament() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAdministration(String administration) {
        this.administration = administration;
    }

    public void setDosing(String dosing) {
        this.dosing = dosing;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnitBo(String unitBo) {
        this.unitBo = unitBo;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    // Parcelable

    /**
     * Reads the fields in the order writeToParcel writes them; the two must change together.
     */
    protected Medicament(Parcel in) {
        // readString gives back null for a string written as null, so unset text fields stay null
        // after the round trip.
        id = in.readLong();
        name = in.readString();
        administration = in.readString();
        dosing = in.readString();
        unit = in.readString();
        unitBo = in.readString();
        // The two longs sit first and seventh in the sequence; reading a string in their place
        // would shift every later field.
        categoryId = in.readLong();
        photo = in.readString();
        mode = in.readString();
        videoUrl = in.readString();
        videoId = in.readString();
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(administration);
        dest.writeString(dosing);
        dest.writeString(unit);
        dest.writeString(unitBo);
        dest.writeLong(categoryId);
        dest.writeString(photo);
        dest.writeString(mode);
        dest.writeString(videoUrl);
        dest.writeString(videoId);
    }

    /**
     * Android looks this field up by name through reflection when unparcelling, which is why the
     * unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Medicament> CREATOR = new Parcelable.Creator<Medicament>() {
        @Override
        public Medicament createFromParcel(Parcel in) {
            return new Medicament(in);
        }

        @Override
        public Medicament[] newArray(int size) {
            // Every slot of the new array starts as null.
            return new Medicament[size];
        }
    };
}
