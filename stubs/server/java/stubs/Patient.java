/*
 * Part of the stand-in for the app's backend, which can't be had here: one patient's account
 * and dossier as the stand-in stores them.
 */
package stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One patient: the account (login e-mail, MD5 of the password, consents), the profile and vital
 * data, the doctor link, and the dossier that the medical team and the patient fill. Entries are
 * kept as JSON objects under the app's own keys, so the answers send them as they are; BackendServer
 * does every change while holding its lock.
 */
final class Patient {
    final long id;
    String email;
    String passwordMd5;
    boolean passwordChangeRequired;
    /** 1 when accepted, as PatientResponse reads them. */
    int termsAccepted = 1;
    int privacyAccepted = 1;
    int newsletterAccepted;

    /** The requests.Account keys (_f_* for the patient, _m_* for the partner). */
    final JsonObject profile = new JsonObject();
    /** responses.VitalData, null until the patient or a test gives it. */
    JsonObject vitals;
    /** Server paths of the photos (file/?path=), null when none. */
    String patientPhotoPath;
    String partnerPhotoPath;

    Long doctorId;
    Long centreId;
    Long pendingDoctorId;
    Long pendingCentreId;

    String sessionLanguage;
    String timeZone;
    JsonObject pushRegistration;
    String pushAlias;
    String treatmentLanguage;

    /** MedicamentV3 intakes, each with its day under "_jour". */
    final List<JsonObject> intakes = new ArrayList<>();
    final List<String> seenTreatmentDays = new ArrayList<>();
    final List<String> validatedTreatmentDays = new ArrayList<>();
    /** RendezVous by id. */
    final Map<Long, JsonObject> appointments = new LinkedHashMap<>();
    /** LabTest by day (yyyy-MM-dd). */
    final Map<String, JsonObject> labTests = new TreeMap<>();
    final List<JsonObject> periods = new ArrayList<>();
    final List<JsonObject> stimulations = new ArrayList<>();
    final List<JsonObject> bhcgResults = new ArrayList<>();
    final List<JsonObject> covidAnswers = new ArrayList<>();

    /** Notices (data_model.Message), oldest first. */
    final List<JsonObject> notices = new ArrayList<>();
    /** The date-time up to which the patient has seen the notices, null before any. */
    String noticesSeenUpTo;

    final List<Chat> chats = new ArrayList<>();

    /** Binder files (ServerMedicalRecordFile) and their bytes by file id. */
    final List<JsonObject> files = new ArrayList<>();
    final Map<Long, byte[]> fileContents = new LinkedHashMap<>();
    final List<Long> deletedFileIds = new ArrayList<>();

    /** hipay subscriptions and orders (by order id); payments are declined unless accepted. */
    final List<JsonObject> subscriptions = new ArrayList<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    boolean paymentsAccepted;

    Patient(long id, String email, String passwordMd5) {
        this.id = id;
        this.email = email;
        this.passwordMd5 = passwordMd5;
        profile.addProperty("_f_mail", email);
    }

    Chat chat(long chatId) {
        for (Chat chat : chats) {
            if (chat.fields.get("id").getAsLong() == chatId) {
                return chat;
            }
        }
        return null;
    }

    JsonObject file(long fileId) {
        return Clinic.byId(files, "_id", fileId);
    }

    /**
     * A discussion with the medical team: its data_model.Chat fields and its messages
     * (data_model.ChatMessage), oldest first.
     */
    static final class Chat {
        final JsonObject fields;
        final List<JsonObject> messages = new ArrayList<>();

        Chat(JsonObject fields) {
            this.fields = fields;
        }
    }
}
