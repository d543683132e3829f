/*
 * Holds one user's care profile: patient, partner (conjoint), doctor, pending and current doctor
 * and center ids, consent flags and whether vital data is present. Server data enters through
 * fillProfileInfoFromServerResponse, which copies a PatientResponse and a VitalData into the
 * existing patient and conjoint Person objects and returns the same instance. The profile can also
 * travel between Android components as a Parcelable. Only the id, the three people and the three
 * ids go into the parcel. On the reading side the other fields keep their initial values.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.services.responses.PatientResponse;
import ro.calmevan.wistim.services.responses.VitalData;

public class Profile implements Parcelable {

    private long id;
    private ESexualActivity sexualActivity = ESexualActivity.LESS_THAN_1_TIME_MONTH;
    private String secret;

    private boolean vitalDataIsPresent = false;
    private Person patient;
    private Person conjoint;
    private Doctor doctor;

    private Long pendingDoctorId;
    private Long pendingCenterId;

    private Long centerId;

    private boolean acceptedTermsAndConditions;
    private boolean acceptedNewsletter;
    private boolean acceptedGdpr;

    /**
     * The no-argument constructor is the only one that starts with empty patient and conjoint
     * objects and sets the vital-data flag to true; the other constructors leave it at the field
     * default of false.
     */
    public Profile() {
        patient = new Person();
        conjoint = new Person();
        doctor = null;
        vitalDataIsPresent = true;
    }

    /**
     * The secret, the consent flags and the three ids stay at their defaults (null or false) here.
     */
    public Profile(long id, ESexualActivity sexualActivity, Person patient, Person conjoint, Doctor doctor) {
        this.id = id;
        this.sexualActivity = sexualActivity;
        this.patient = patient;
        this.conjoint = conjoint;
        this.doctor = doctor;
    }

    /**
     * Reads in exactly the order writeToParcel writes. An id that was null before writing comes
     * back as 0, not null. Sexual activity returns to LESS_THAN_1_TIME_MONTH, and the vital-data
     * flag, consent flags and secret keep their field defaults.
     */
    protected Profile(Parcel in) {
        id = in.readLong();
        patient = in.readParcelable(Person.class.getClassLoader());
        conjoint = in.readParcelable(Person.class.getClassLoader());
        doctor = in.readParcelable(Doctor.class.getClassLoader());
        pendingDoctorId = in.readLong();
        pendingCenterId = in.readLong();
        centerId = in.readLong();
    }

    public Profile(long id, ESexualActivity sexualActivity, Person patient, Person conjoint) {
        this(id, sexualActivity, patient, conjoint, null);
    }

    /**
     * Only the conjoint is checked, never the patient: it needs a non-empty first name, a
     * non-empty last name and a birthday. For example, a conjoint with both names but a null
     * birthday gives false.
     */
    public boolean isProfileWiReady() {
        if (conjoint == null) {
            return false;
        }

        final String firstName = conjoint.getFirstName();
        final String name = conjoint.getLastName();
        final Date birthday = conjoint.getBirthday();

        return firstName != null && !firstName.isEmpty() && name != null && !name.isEmpty() && birthday != null;
    }

    /**
     * Only GDPR and terms acceptance are required; the newsletter flag plays no part.
     */
    public boolean hasAcceptedMandatoryTermsAndConditions() {
        return acceptedGdpr && acceptedTermsAndConditions;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ESexualActivity getSexualActivity() {
        return sexualActivity;
    }

    public Person getPatient() {
        return patient;
    }

    public Person getConjoint() {
        return conjoint;
    }

    public Long getPendingDoctorId() {
        return pendingDoctorId;
    }

    public void setPendingDoctorId(Long pendingDoctorId) {
        this.pendingDoctorId = pendingDoctorId;
    }

    public Long getPendingCenterId() {
        return pendingCenterId;
    }

    public void setPendingCenterId(Long pendingCenterId) {
        this.pendingCenterId = pendingCenterId;
    }

    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setSexualActivity(ESexualActivity sexualActivity) {
        this.sexualActivity = sexualActivity;
    }

    public void setPatient(Person patient) {
        this.patient = patient;
    }

    public void setConjoint(Person conjoint) {
        this.conjoint = conjoint;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public boolean hasVitalData() {
        return vitalDataIsPresent;
    }

    public void setHasVitalData(boolean vitalDataIsPresent) {
        this.vitalDataIsPresent = vitalDataIsPresent;
    }

    public boolean getAcceptedTermsAndConditions() {
        return acceptedTermsAndConditions;
    }

    public void setAcceptedTermsAndConditions(boolean acceptedTermsAndConditions) {
        this.acceptedTermsAndConditions = acceptedTermsAndConditions;
    }

    public boolean getAcceptedNewsletter() {
        return acceptedNewsletter;
    }

    public void setAcceptedNewsletter(boolean acceptedNewsletter) {
        this.acceptedNewsletter = acceptedNewsletter;
    }

    public boolean getAcceptedGdpr() {
        return acceptedGdpr;
    }

    public void setAcceptedGdpr(boolean acceptedGdpr) {
        this.acceptedGdpr = acceptedGdpr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with the Parcel constructor, because fields are read back
     * by position, not by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(patient, flags);
        dest.writeParcelable(conjoint, flags);
        dest.writeParcelable(doctor, flags);
        // All three ids are always written so the reading side stays aligned; null becomes 0
        dest.writeLong(pendingDoctorId != null ? pendingDoctorId : 0L);
        dest.writeLong(pendingCenterId != null ? pendingCenterId : 0L);
        dest.writeLong(centerId != null ? centerId : 0L);
    }

    /**
     * Changes this profile in place and returns it so calls can be chained. When a response is
     * given, patient and conjoint must be non-null, because they are filled rather than replaced.
     * A null response leaves identity and consent untouched. A null VitalData only clears the flag
     * and leaves the earlier per-person vital fields and sexual activity as they were.
     */
    public Profile fillProfileInfoFromServerResponse(PatientResponse patientResponse, VitalData vitalData) {
        if (patientResponse != null) {
            fillPatientProfileData(patient, patientResponse);
            fillConjointProfileData(conjoint, patientResponse);
            setAcceptedNewsletter(patientResponse.getAcceeptNewsletter());
            setAcceptedTermsAndConditions(patientResponse.getAcceptTermsAndConditions());
            setAcceptedGdpr(patientResponse.getAcceptRgpd());
        }
        if (vitalData != null) {
            setHasVitalData(true);
            fillPatientVitalData(patient, vitalData);
            fillConjointVitalData(conjoint, vitalData);
            setSexualActivity(ESexualActivity.get(vitalData.getSexualActivity()));
        } else {
            setHasVitalData(false);
        }

        return this;
    }

    /**
     * If the birthday fails to parse, the trace is printed and the person keeps the birthday they
     * already had. The address is taken from the person and edited in place, so the Person must
     * already hold an Address object.
     */
    private void fillPatientProfileData(Person person, PatientResponse response) {
        person.setFirstName(response.getFirstName());
        person.setLastName(response.getLastName());
        person.setMaritalName(response.getMaritalName());
        person.setEmail(response.getEmail());
        final SimpleDateFormat sdf = WSUtils.newDateFormatter();
        try {
            person.setBirthday(sdf.parse(response.getBirthday()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        person.setSex(Sex.fromId(response.getSex()));
        person.setProfession(response.getProfession());
        person.setPhoneNumber(response.getPhoneNumber());
        person.setPhotoPath(response.getPhoto());

        final Address personAddress = person.getAddress();
        personAddress.setNumber(response.getNumber());
        personAddress.setStreet(response.getStreet());
        personAddress.setPostalCode(response.getPostalCode());
        personAddress.setCity(response.getCity());
        personAddress.setCountry(response.getCountry());
    }

    /**
     * The conjoint is filled from the male-prefixed response fields, and its sex from the partner
     * sex code. A null birthday clears the stored one. A malformed birthday keeps the old value.
     */
    private void fillConjointProfileData(Person person, PatientResponse response) {
        person.setFirstName(response.getMaleFirstName());
        person.setLastName(response.getMaleLastName());
        person.setEmail(response.getMaleEmail());
        SimpleDateFormat sdf = WSUtils.newDateFormatter();
        try {
            if (response.getMaleBirthday() == null) {
                person.setBirthday(null);
            } else {
                person.setBirthday(sdf.parse(response.getMaleBirthday()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        person.setSex(Sex.fromId(response.getPartnerSex()));
        person.setProfession(response.getMaleProfession());
        person.setPhoneNumber(response.getMalePhone());
        person.setPhotoPath(response.getMalePhoto());

        final Address conjointAddress = person.getAddress();
        conjointAddress.setNumber(response.getMaleNumber());
        conjointAddress.setStreet(response.getMaleStreet());
        conjointAddress.setPostalCode(response.getMalePostalCode());
        conjointAddress.setCity(response.getMaleCity());
        conjointAddress.setCountry(response.getMaleCountry());
    }

    /**
     * Integer codes become enums through each enum's get lookup. The toxic flags are true only for
     * exactly 1, so 0, 2 or -1 all read as false.
     */
    private void fillPatientVitalData(Person person, VitalData vitalData) {
        person.setSport(ESporting.get(vitalData.getSport()));
        person.setTobacco(ESmoking.get(vitalData.getTobacco()));
        person.setAlcohol(EAlcohol.get(vitalData.getAlcohol()));
        person.setToxicConsume(vitalData.getToxicConsume() == 1);
        person.setToxicOther(vitalData.getToxicOther());
        person.setToxicCannabis(vitalData.getToxicCannabis() == 1);
        person.setHeight(vitalData.getHeight());
        person.setWeight(vitalData.getWeight());
        person.setBMI(vitalData.getBmi());
    }

    /**
     * Same conversion as for the patient, but it reads the male-prefixed VitalData fields.
     */
    private void fillConjointVitalData(Person person, VitalData vitalData) {
        person.setSport(ESporting.get(vitalData.getMaleSport()));
        person.setTobacco(ESmoking.get(vitalData.getMaleTobacco()));
        person.setAlcohol(EAlcohol.get(vitalData.getMaleAlcohol()));
        person.setToxicConsume(vitalData.getMaleToxicConsume() == 1);
        person.setToxicOther(vitalData.getMaleToxicOther());
        person.setToxicCannabis(vitalData.getToxicCannabis() == 1);
        person.setHeight(vitalData.getMaleHeight());
        person.setWeight(vitalData.getMaleWeight());
        person.setBMI(vitalData.getMaleBmi());
    }

    /**
     * Android calls this factory to rebuild profiles, one at a time through the Parcel constructor
     * or as empty arrays of a given size.
     */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
