/*
 * Builds the registration body from a Profile. The personal data nest under account_ through
 * Account, while the secret and the three consent flags sit at the top level. Account's
 * constructor needs a profile with a non-null patient.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Profile;

public class CreateProfileRequest {
    @SerializedName("account_")
    Account account;
    @SerializedName("_mdp")
    String secret;
    @SerializedName("_pc")
    boolean acceptedNewsletter;
    @SerializedName("_cgu")
    boolean acceptedTermsAndConditions;
    @SerializedName("_rgpd")
    boolean acceptedRgpd;

    public CreateProfileRequest(Profile profile) {
        account = new Account(profile);
        secret = profile.getSecret();
        acceptedNewsletter = profile.getAcceptedNewsletter();
        acceptedRgpd = profile.getAcceptedGdpr();
        acceptedTermsAndConditions = profile.getAcceptedTermsAndConditions();
    }
}
