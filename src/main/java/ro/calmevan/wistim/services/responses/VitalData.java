/*
 * Holds lifestyle and body measurements for a patient and an optional partner, mapped to JSON keys
 * by Gson, and can also be built from a Profile. The constructor copies enum choices as their
 * getIndex values and boolean flags as 1 or 0. The unprefixed fields come from the profile's
 * patient and the male-prefixed ones from its conjoint; sexual activity is a single profile-level
 * value with no male counterpart. Getters return the stored values unchanged.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;

public class VitalData {
    /**
     * Enum-backed choices are stored as the integer from getIndex, not as the enum itself.
     */
    @SerializedName("_f_sportive")
    int sport;
    @SerializedName("_sexuelle")
    int  sexualActivity;
    @SerializedName("_f_fumeur")
    int tobacco;
    @SerializedName("_f_alcool")
    int alcohol;
    /**
     * 1 when the matching Person flag is true, otherwise 0; the cannabis field follows the same
     * rule.
     */
    @SerializedName("_f_toxique")
    int toxicConsume;
    @SerializedName("_f_cannabis")
    int toxicCannabis;
    @SerializedName("_f_drugs")
    String toxicOther;
    @SerializedName("_f_taille")
    double height;
    @SerializedName("_f_poids")
    int weight;
    @SerializedName("_f_bmi")
    double bmi;

    /**
     * The male-prefixed fields stay at 0, 0.0 or null when the profile has no conjoint.
     */
    @SerializedName("_m_sportive")
    int maleSport;
    @SerializedName("_m_fumeur")
    int maleTobacco;
    @SerializedName("_m_alcool")
    int maleAlcohol;
    @SerializedName("_m_toxique")
    int maleToxicConsume;
    @SerializedName("_m_cannabis")
    int maleToxicCannabis;
    @SerializedName("_m_drugs")
    String maleToxicOther;
    @SerializedName("_m_taille")
    double maleHeight;
    @SerializedName("_m_poids")
    int maleWeight;
    @SerializedName("_m_bmi")
    double maleBmi;

    /**
     * profile, its patient and every enum getter result must be non-null, or a
     * NullPointerException is thrown.
     */
    public VitalData(Profile profile){
        // Taken from the profile rather than a Person, so only one value exists for the pair.
        sexualActivity = profile.getSexualActivity().getIndex();
        Person person;

        person = profile.getPatient();
        sport = person.getSport().getIndex();
        tobacco = person.getTobacco().getIndex();
        alcohol = person.getAlcohol().getIndex();
        // Booleans become 1 for true and 0 for false.
        toxicConsume = person.isToxicConsume()? 1 : 0;
        toxicCannabis = person.isToxicCannabis() ? 1 : 0;
        toxicOther = person.getToxicOther();
        height = person.getHeight();
        weight = person.getWeight();
        bmi  = person.getBMI();

        // A null conjoint skips this block, leaving every male field at its default.
        person = profile.getConjoint();
        if(person != null) {
            maleSport = person.getSport().getIndex();
            maleTobacco = person.getTobacco().getIndex();
            maleAlcohol = person.getAlcohol().getIndex();
            maleToxicConsume = person.isToxicConsume() ? 1 : 0;
            maleToxicCannabis = person.isToxicCannabis() ? 1 : 0;
            maleToxicOther = person.getToxicOther();
            maleHeight = person.getHeight();
            maleWeight = person.getWeight();
            maleBmi  = person.getBMI();
        }
    }

    public int getSport() {
        return sport;
    }

    public int getSexualActivity() {
        return sexualActivity;
    }

    public int getTobacco() {
        return tobacco;
    }

    public int getAlcohol() {
        return alcohol;
    }

    public int getToxicConsume() {
        return toxicConsume;
    }

    public String getToxicOther() {
        return toxicOther;
    }

    public int getToxicCannabis(){
        return toxicCannabis;
    }

    public double getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public int getMaleSport() {
        return maleSport;
    }

    public int getMaleTobacco() {
        return maleTobacco;
    }

    public int getMaleAlcohol() {
        return maleAlcohol;
    }

    public int getMaleToxicConsume() {
        return maleToxicConsume;
    }

    public String getMaleToxicOther() {
        return maleToxicOther;
    }

    public int getMaleToxicCannabis(){
        return maleToxicCannabis;
    }

    public double getMaleHeight() {
        return maleHeight;
    }

    public int getMaleWeight() {
        return maleWeight;
    }

    public double getMaleBmi() {
        return maleBmi;
    }
}
