/*
 * Holds one patient record as Gson parses it from server JSON: identity, address, contact and
 * social-security fields for the person, a parallel male-prefixed set for a partner, photos, sexes
 * and three consent flags. Callers only read it, through one getter per field. The integer consent
 * flags are turned into booleans on read. Most text fields default to an empty string, so a key
 * missing from the JSON reads as "" rather than null.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class PatientResponse {

    /**
     * The three consent flags arrive as integers; their getters below return true only for exactly
     * 1, so 0, 2 or a missing key all read as false.
     */
    @SerializedName("_pc")
    int acceeptNewsletter;
    @SerializedName("_rgpd")
    int acceptRgpd;
    @SerializedName("_cgu")
    int acceptTermsAndConditions;

    /**
     * malePhoto, partnerSex and photo have no default, so each of their getters returns null when
     * its key is absent from the JSON.
     */
    @SerializedName("_m_photo")
    String malePhoto;

    @SerializedName("_m_sex")
    String partnerSex;

    @SerializedName("_f_photo")
    String photo;

    /**
     * The "" initialisers hold because Gson builds the object through the implicit no-arg
     * constructor; they only cover keys that are missing from the JSON.
     */
    @SerializedName("_f_prenom")
    String firstName = "";
    @SerializedName("_f_nom")
    String lastName = "";
    @SerializedName("_f_nom_marital")
    String maritalName = "";
    @SerializedName("_f_date_naissance")
    String birthday = "";
    @SerializedName("_f_rue_numero")
    String number = "";
    @SerializedName("_f_rue")
    String street = "";
    @SerializedName("_f_code_postal")
    String postalCode = "";
    @SerializedName("_f_ville")
    String city = "";
    @SerializedName("_f_pays")
    String country = "";
    @SerializedName("_f_telephone")
    String phoneNumber = "";
    @SerializedName("_f_mail")
    String email = "";
    @SerializedName("_f_nss")
    String socialSecurityNumber = "";
    @SerializedName("_m_prenom")
    String maleFirstName = "";
    @SerializedName("_m_nom")
    String maleLastName = "";
    @SerializedName("_m_date_naissance")
    String maleBirthday = "";
    @SerializedName("_m_rue_numero")
    String maleNumber = "";
    @SerializedName("_m_rue")
    String maleStreet = "";
    @SerializedName("_m_code_postal")
    String malePostalCode = "";
    @SerializedName("_m_ville")
    String maleCity = "";
    @SerializedName("_m_pays")
    String maleCountry = "";
    @SerializedName("_m_telephone")
    String malePhone = "";
    @SerializedName("_m_mail")
    String maleEmail = "";
    @SerializedName("_m_nss")
    String maleSocialSecurityNumber = "";
    /**
     * profession, unlike maleProfession, has no "" default and may be null.
     */
    @SerializedName("_f_profession")
    String profession;
    @SerializedName("_m_profession")
    String maleProfession = "";
    /**
     * sex likewise has no default, so getSex may return null.
     */
    @SerializedName("_f_sex")
    String sex;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMaritalName() {
        return maritalName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNumber() {
        return number;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getSocialSecurityNumber() {
        return socialSecurityNumber;
    }

    public String getProfession() {
        return profession;
    }

    public String getPhoto() {
        return photo;
    }

    public String getMaleFirstName() {
        return maleFirstName;
    }

    public String getMaleLastName() {
        return maleLastName;
    }

    public String getMaleBirthday() {
        return maleBirthday;
    }

    public String getMaleNumber() {
        return maleNumber;
    }

    public String getMaleStreet() {
        return maleStreet;
    }

    public String getMalePostalCode() {
        return malePostalCode;
    }

    public String getMaleCity() {
        return maleCity;
    }

    public String getMaleCountry() {
        return maleCountry;
    }

    public String getMalePhone() {
        return malePhone;
    }

    public String getMaleEmail() {
        return maleEmail;
    }

    public String getMaleSocialSecurityNumber() {
        return maleSocialSecurityNumber;
    }

    public String getMaleProfession() {
        return maleProfession;
    }

    public String getMalePhoto() {
        return malePhoto;
    }

    /**
     * Exact comparison with 1: a value of 2 or -1 yields false, as does a missing key, which
     * leaves the int at 0.
     */
    public boolean getAcceptTermsAndConditions() {
        return acceptTermsAndConditions == 1;
    }

    public boolean getAcceeptNewsletter() {
        return acceeptNewsletter == 1;
    }

    public boolean getAcceptRgpd() {
        return acceptRgpd == 1;
    }

    public String getSex(){
        return sex;
    }

    public String getPartnerSex() {
        return partnerSex;
    }
}
