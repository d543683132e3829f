/*
 * Patient identity and lifestyle profile. It starts empty (with a fresh Address) or comes from
 * either constructor, and the setters fill it in afterwards. getFullName prefers a marital name
 * that differs from the last name and puts it before the first name; getAge counts whole years
 * from the birthday to today. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and nullable numbers, enums and the date go through
 * readValue/writeValue so their nulls survive.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * Parcelled through writeToParcel, including birthday and the lifestyle fields.
 */
public class Person implements Parcelable {
    private String firstName;
    private String lastName;
    /**
     * Defaults to empty so getFullName falls back to lastName until a marital name is set.
     */
    private String maritalName = "";
    private String email;
    private Date birthday;
    private Sex sex;
    private String profession;
    private String phoneNumber;
    private String photoPath;
    private Address address;
    /**
     * Stays null until set; getSocialSecurityNumber turns that null into "".
     */
    private String ssn;
    /**
     * Boxed so an unknown weight, height or BMI can stay null; only the full constructor fills
     * them.
     */
    private Integer weight;
    private Double height;
    private Double bmi;
    /**
     * Lifestyle answers default to NONE, but the parcel constructor overwrites them with whatever
     * was written, null included.
     */
    private ESmoking tabac = ESmoking.NONE;
    private EAlcohol alcohol = EAlcohol.NONE;
    private ESporting sport = ESporting.NONE;
    private boolean toxicConsume;
    private boolean toxicCannabis;
    private String toxicOther;

    /**
     * Only this constructor creates an Address; the others keep the caller's, which may be null.
     */
    public Person() {
        address = new Address();
    }

    /**
     * Leaves weight, height, BMI and ssn null, the lifestyle enums NONE and maritalName empty.
     */
    public Person(String firstName, String lastName, String email, Date birthday,
                  Sex sex, String profession, String phoneNumber, String photoPath,
                  Address address) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.birthday = birthday;
        this.sex = sex;
        this.profession = profession;
        this.phoneNumber = phoneNumber;
        this.photoPath = photoPath;
        this.address = address;
    }

    /**
     * Primitive parameters are autoboxed, so weight, height and BMI are never null through this
     * constructor.
     */
    public Person(String firstName, String lastName, String email, Date birthday,
                  Sex sex, String profession, String phoneNumber, String photoPath,
                  Address address, int weight, double height, double bmi,
                  ESmoking tabac, EAlcohol alcohol, ESporting sport,
                  boolean toxicConsume, boolean toxicCannabis,
                  String toxicOther) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.birthday = birthday;
        this.sex = sex;
        this.profession = profession;
        this.phoneNumber = phoneNumber;
        this.photoPath = photoPath;
        this.address = address;
        this.weight = weight;
        this.height = height;
        this.bmi = bmi;
        this.tabac = tabac;
        this.alcohol = alcohol;
        this.sport = sport;
        this.toxicConsume = toxicConsume;
        this.toxicCannabis = toxicCannabis;
        this.toxicOther = toxicOther;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    /**
     * Example: first "Ana", last "Pop", marital "Ionescu" gives "Ionescu Ana". A marital name that
     * is empty or equals "Pop" gives "Pop Ana". An empty first name gives just the chosen last
     * name, and a null first and last name gives null.
     */
    public String getFullName() {
        String lastName = (this.maritalName != null && !this.maritalName.isEmpty() && !this.maritalName.equals(this.lastName)) ? this.maritalName : this.lastName;
        String firstName = this.firstName;

        return ((firstName == null || firstName.isEmpty()) ? lastName : ((lastName == null || lastName.isEmpty()) ? firstName : lastName + " " + firstName));
    }

    public String getEmail() {
        return this.email;
    }

    public String getSocialSecurityNumber() {
        if (ssn == null)
            return "";
        else
            return ssn;
    }

    public Date getBirthday() {
        return this.birthday;
    }

    public Sex getSex() {
        return this.sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public String getProfession() {
        return this.profession;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getPhotoPath() {
        return this.photoPath;
    }

    public Address getAddress() {
        return this.address;
    }

    public Integer getWeight() {
        return weight;
    }

    public Double getHeight() {
        return height;
    }
    public Double getBMI() {
        return bmi;
    }

    public ESmoking getTobacco() {
        return tabac;
    }

    public EAlcohol getAlcohol() {
        return alcohol;
    }

    public ESporting getSport() {
        return sport;
    }

    public boolean isToxicConsume() {
        return toxicConsume;
    }

    public boolean isToxicCannabis() {
        return toxicCannabis;
    }

    public String getToxicOther() {
        return toxicOther;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSocialSecurityNumber(String ssn) {
        this.ssn = ssn;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setWeight(Integer value) {
        weight = value;
    }

    public void setHeight(Double value) {
        height = value;
    }

    public void setBMI(Double value) {
        bmi = value;
    }

    public void setTobacco(ESmoking value) {
        tabac = value;
    }

    public void setAlcohol(EAlcohol value) {
        alcohol = value;
    }

    public void setSport(ESporting value) {
        sport = value;
    }

    public void setToxicConsume(boolean value) {
        toxicConsume = value;
    }

    public void setToxicCannabis(boolean value) {
        toxicCannabis = value;
    }

    public void setToxicOther(String value) {
        toxicOther = value;
    }

    /**
     * Both calendars use the default time zone, and birthday must be set or setTime fails.
     * Example: born 15 June 2000, today 10 June 2024 gives 24 - 1 = 23, and on 15 June it gives
     * 24.
     */
    public int getAge() {
        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(birthday);

        Calendar todayCalendar = Calendar.getInstance();
        int age = todayCalendar.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR);
        // Subtracts a year when this year's birthday is still ahead: an earlier month, or the same
        // month and an earlier day.
        if ((todayCalendar.get(Calendar.MONTH) < birthCalendar.get(Calendar.MONTH)) ||
                (todayCalendar.get(Calendar.MONTH) == birthCalendar.get(Calendar.MONTH) &&
                        todayCalendar.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public String getMaritalName() {
        return maritalName;
    }

    public void setMaritalName(String maritalName) {
        this.maritalName = maritalName;
    }

    // Parcelable

    protected Person(Parcel in) {
        // Sex is read first because writeToParcel writes it first; a written null leaves the field
        // null.
        Object tmpSex = in.readValue(Sex.class.getClassLoader());
        if (tmpSex != null)
            this.sex = (Sex) tmpSex;
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.maritalName = in.readString();
        this.email = in.readString();
        this.profession = in.readString();
        this.phoneNumber = in.readString();
        this.photoPath = in.readString();
        // The address is rebuilt as a Parcelable using Address's own class loader.
        this.address = in.readParcelable(Address.class.getClassLoader());
        this.ssn = in.readString();
        Object weight = in.readValue(Integer.class.getClassLoader());
        if (weight != null)
            this.weight = (Integer) weight;
        Object height = in.readValue(Double.class.getClassLoader());
        if (height != null)
            this.height = (Double) height;
        Object bmi = in.readValue(Double.class.getClassLoader());
        if (bmi != null)
            this.bmi = (Double) bmi;
        // writeValue stores Date and the enums as Serializable values, so readValue returns them,
        // or null, and the casts restore their types.
        this.birthday = (Date) in.readValue(Date.class.getClassLoader());
        this.tabac = (ESmoking) in.readValue(ESmoking.class.getClassLoader());
        this.alcohol = (EAlcohol) in.readValue(EAlcohol.class.getClassLoader());
        this.sport = (ESporting) in.readValue(ESporting.class.getClassLoader());
        // Each boolean travels as one byte, 1 for true and 0 for false.
        this.toxicConsume = in.readByte() != 0;
        this.toxicCannabis = in.readByte() != 0;
        this.toxicOther = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout; any change must be mirrored in Person(Parcel).
        dest.writeValue(this.sex);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.maritalName);
        dest.writeString(this.email);
        dest.writeString(this.profession);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.photoPath);
        dest.writeParcelable(this.address, flags);
        dest.writeString(this.ssn);
        dest.writeValue(this.weight);
        dest.writeValue(this.height);
        dest.writeValue(this.bmi);
        dest.writeValue(this.birthday);
        dest.writeValue(this.tabac);
        dest.writeValue(this.alcohol);
        dest.writeValue(this.sport);
        dest.writeByte((byte) (this.toxicConsume ? 1 : 0));
        dest.writeByte((byte) (this.toxicCannabis ? 1 : 0));
        dest.writeString(this.toxicOther);
    }

    /**
     * Android uses this to rebuild Person instances and arrays from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
