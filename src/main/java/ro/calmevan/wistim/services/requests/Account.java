/*
 * Flattens a Profile into the flat key set the account endpoints expect: the patient's details
 * fill the _f_ keys and the conjoint's details fill the _m_ keys. The constructor copies values
 * one field at a time, formats birthdays with the shared WSUtils date formatter and sends sex as
 * its id. Any source value that is null leaves its field null, and Gson omits null fields by
 * default, so those keys are simply absent from the JSON.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Address;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;

public class Account {
    @SerializedName("_f_prenom")
    String firstName;
    @SerializedName("_f_nom")
    String lastName;
    @SerializedName("_f_mail")
    String email;
    @SerializedName("_f_telephone")
    String phoneNumber;
    @SerializedName("_f_profession")
    String profession;
    @SerializedName("_f_nom_marital")
    String maritalName;
    @SerializedName("_f_date_naissance")
    String birthday;
    @SerializedName("_f_sex")
    String sex;
    @SerializedName("_f_rue_numero")
    String number;
    @SerializedName("_f_rue")
    String street;
    @SerializedName("_f_code_postal")
    String postalCode;
    @SerializedName("_f_ville")
    String city;
    @SerializedName("_f_pays")
    String country;
    @SerializedName("_m_prenom")
    String maleFirstName;
    @SerializedName("_m_nom")
    String maleLastName;
    @SerializedName("_m_mail")
    String maleEmail;
    @SerializedName("_m_telephone")
    String malePhoneNumber;
    @SerializedName("_m_profession")
    String maleProfession;
    @SerializedName("_m_date_naissance")
    String maleBirthday;
    @SerializedName("_m_sex")
    String partnerSex;
    @SerializedName("_m_rue_numero")
    String maleNumber;
    @SerializedName("_m_rue")
    String maleStreet;
    @SerializedName("_m_code_postal")
    String malePostalCode;
    @SerializedName("_m_ville")
    String maleCity;
    @SerializedName("_m_pays")
    String maleCountry;
    @SerializedName("_m_nss")
    String maleSocialSecurityNumber;

    /**
     * Requires a profile whose patient is non-null, since the patient getters are called
     * unconditionally. The conjoint and both addresses may be null.
     */
    public Account (Profile profile) {
        final Person patient = profile.getPatient();
        // One formatter instance serves both birthdays, so the patient and conjoint dates come out
        // in the same pattern.
        final SimpleDateFormat dateFormatter = WSUtils.newDateFormatter();

        firstName = patient.getFirstName();
        lastName = patient.getLastName();
        email = patient.getEmail();
        phoneNumber = patient.getPhoneNumber();
        profession = patient.getProfession();
        maritalName = patient.getMaritalName();
        // Birthday and sex are guarded because formatting a null date, or reading the id of a null
        // sex, would throw.
        if (patient.getBirthday() != null)
            birthday = dateFormatter.format(patient.getBirthday());
        if (patient.getSex() != null)
            sex = profile.getPatient().getSex().getId();
        // Without an address, the five patient address fields stay null and are left out of the
        // JSON.
        Address address = patient.getAddress();
        if (address != null) {
            number = address.getNumber();
            street = address.getStreet();
            postalCode = address.getPostalCode();
            city = address.getCity();
            country = address.getCountry();
        }
        // A missing conjoint leaves every _m_ field null, so a single-person profile sends only
        // the _f_ keys.
        Person conjoint = profile.getConjoint();
        if (conjoint != null) {
            maleFirstName = conjoint.getFirstName();
            maleLastName = conjoint.getLastName();
            maleEmail = conjoint.getEmail();
            malePhoneNumber = conjoint.getPhoneNumber();
            maleProfession = conjoint.getProfession();
            // This local shadows the birthday field, which keeps the patient's formatted date.
            Date birthday = conjoint.getBirthday();
            if (birthday != null)
                maleBirthday = dateFormatter.format(birthday);
            if (conjoint.getSex() != null)
                partnerSex = conjoint.getSex().getId();
            // The address variable is reused and now points at the conjoint's address.
            address = conjoint.getAddress();
            if (address != null) {
                maleNumber = address.getNumber();
                maleStreet = address.getStreet();
                malePostalCode = address.getPostalCode();
                maleCity = address.getCity();
                maleCountry = address.getCountry();
            }
        }
    }
}
