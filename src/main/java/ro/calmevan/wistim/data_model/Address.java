package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person's postal address. Not mapped by Gson: it is filled from the PatientResponse getters and
 * from the profile table, and parcelled with its Person.
 */
public class Address implements Parcelable {
    /**
     * Any field may be null. The empty constructor leaves them so, and writeString and readString
     * carry null through a parcel.
     */
    private String number;
    private String street;
    private String postalCode;
    private String city;
    private String country;

    /**
     * Every field starts null, so a new Person has an address to fill in place.
     */
    public Address() {
    }

    /**
     * The arguments come in the same order as the fields and the parcel: number, street, postal
     * code, city, country.
     */
    public Address(String number, String street, String postalCode, String city, String country) {
        this.number = number;
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    // Parcelable

    /**
     * Reads the fields in the order writeToParcel writes them; the two must change together.
     */
    protected Address(Parcel in) {
        number = in.readString();
        street = in.readString();
        postalCode = in.readString();
        city = in.readString();
        country = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(street);
        dest.writeString(postalCode);
        dest.writeString(city);
        dest.writeString(country);
    }

    /**
     * It must be public, static and named CREATOR, because Android finds it by reflection; the
     * annotation only silences the unused warning.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
