package ro.calmevan.wistim.profile_ui;

public interface PhotoRequestActionListener {
    /**
     * Index into ProfilePhotos.profilePhotoUpdated; PATIENT and PARTNER must stay 0 and 1.
     */
    public static final int PATIENT = 0; //aka user
    public static final int PARTNER = 1; //aka conjoint

    public static final int CHOOSE_FROM_GALLERY = 0;
    public static final int CREATE_WITH_CAMERA = 1;

    /**
     * person is PATIENT or PARTNER; actionToBePerformed is CHOOSE_FROM_GALLERY or
     * CREATE_WITH_CAMERA.
     */
    void onGetPhotoRequest(int person, int actionToBePerformed);// For Patient or Partner
}
