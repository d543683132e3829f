/*
 * Page fragment for the account credentials. It inflates a layout holding a ProfileConnexionPage
 * and passes that page the navigation listener and position. It delegates validation to the page,
 * writes the email and a hashed secret into the profile, and fills the page from an existing
 * profile.
 */
package ro.calmevan.wistim.profile_ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.utils.Security;

public class ProfileConnexionFragment extends ProfileBaseFragment {
    private ProfileConnexionPage mConnexionPage;

    /**
     * The argument keys are the ones ProfileBaseFragment.onCreate reads back.
     */
    public static ProfileConnexionFragment newInstance(int position, Profile profile) {
        final ProfileConnexionFragment fragment = new ProfileConnexionFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelable("profile", profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.profile_connexion_fragment, container, false);
        mConnexionPage = (ProfileConnexionPage) rootView.findViewById(R.id.connexion_page);
        // The page receives the listener's value at this moment. A listener set on the fragment
        // after onCreateView does not reach the page.
        mConnexionPage.setNavigationListener(mNavigationListener, mPosition);
        return rootView;
    }

    @Override
    protected void updateProfile(Profile profile) {
        profile.getPatient().setEmail(mConnexionPage.getEmail());
        // The profile stores the result of Security.getMD5 applied to the page's secret, not the
        // typed text.
        profile.setSecret(Security.getMD5(mConnexionPage.getSecret()));
    }

    protected void initializeProfile(Profile profile){
        mConnexionPage.setEmail(profile.getPatient().getEmail());
        // The password field gets a fixed mask, and the page's mSecret becomes that same mask.
        mConnexionPage.setSecret("****");
        initialized=true;
    }

    protected boolean validateInput(){
        return mConnexionPage.validateInput();
    }
}
