/*
 * A stand-in for the app's backend (ro.calmevan.wistim.Environment's servers), which can't be had
 * here: a small working server on the loopback interface that answers the calls the app makes,
 * from stored state.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The app's backend as the app sees it (../shared/reference/api.md): accounts with MD5
 * passwords, sessions by user_sid_ (a JSON body field on api/ calls, a header on mobi/ calls, a
 * multipart text part on uploads), profiles, vital data and photos, the doctor link, the patient's
 * dossier (treatment, appointments and their instructions, lab results, periods, stimulations,
 * notices, chats, the binder, bHCG results and COVID-19 answers), the clinic's data read from
 * clinic.json (Clinic), and billing that answers unpaid.
 * <p>
 * Tests start it in-process on a free loopback port and point the app at {@link #url()}; the
 * public methods below enter what the medical team would (treatment, appointments, results,
 * notices, chat replies, the doctor's acceptance, a subscription) and read back what the app sent.
 * Refusals come back as a 4xx with the bare text as body, which the app's call adapter turns into
 * "API ERR: text".
 */
public final class BackendServer extends LoopbackServer {

    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** What the stand-in signs hipay orders with; the real key is HiPay's and the clinic's. */
    private static final String ORDER_SIGNING_KEY = "stand-in-order-key";
    /** The binder refuses uploads with this text when the patient has no doctor; screens look for it. */
    static final String NO_DOCTOR = "no doctor-patient connection found";

    private final Clinic clinic;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<Patient> patients = new ArrayList<>();
    private final Map<String, Patient> sessions = new HashMap<>();
    private final List<String> passwordResetRequests = new ArrayList<>();
    private long lastId;
    private String lastNoticeTime;

    /**
     * With the clinic file named by the system property wistim.stubs.clinic, else
     * stubs/server/clinic.json under the working directory (the project root).
     */
    public BackendServer() {
        this(loadClinic(null));
    }

    public BackendServer(Path clinicFile) {
        this(loadClinic(clinicFile));
    }

    private BackendServer(Clinic clinic) {
        super("backend-stand-in");
        this.clinic = clinic;
        accountRoutes();
        profileRoutes();
        doctorRoutes();
        treatmentRoutes();
        dossierRoutes();
        noticeAndChatRoutes();
        binderRoutes();
        informationRoutes();
        billingRoutes();
        deviceRoutes();
    }

    private static Clinic loadClinic(Path file) {
        try {
            return file == null ? Clinic.load() : Clinic.load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- routing

    /** One call the app makes, keyed by "METHOD path". */
    private interface Route {
        void handle(StubExchange exchange) throws IOException;
    }

    /** A POST with a JSON body carrying user_sid_, answered with a JSON object. */
    private interface PatientCall {
        JsonObject answer(Patient patient, JsonObject body) throws IOException;
    }

    /** A POST with a JSON body and no session (log-in, sign-up, e-mail checks). */
    private interface OpenCall {
        JsonObject answer(JsonObject body);
    }

    /** A mobi/ call: the session in the user_sid_ header, the JSON body if any, no answer body. */
    private interface DeviceCall {
        void handle(Patient patient, JsonObject body);
    }

    private void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    private void patientCall(String path, PatientCall call) {
        route("POST", path, exchange -> {
            JsonObject body = exchange.json();
            exchange.sendJson(withServerTime(call.answer(session(string(body, "user_sid_")), body)));
        });
    }

    private void openCall(String path, OpenCall call) {
        route("POST", path, exchange -> exchange.sendJson(withServerTime(call.answer(exchange.json()))));
    }

    private void deviceCall(String method, String path, DeviceCall call) {
        route(method, path, exchange -> {
            Patient patient = session(exchange.header("user_sid_"));
            call.handle(patient, exchange.json());
            exchange.sendEmpty();
        });
    }

    /**
     * Every call runs under this server's lock, as do the test methods, so the state is seen
     * whole; an unexpected failure answers 500 with its text and is printed for the test log.
     */
    @Override
    void dispatch(HttpExchange http) throws IOException {
        StubExchange exchange = new StubExchange(http);
        try {
            Route route = routes.get(exchange.method() + " " + exchange.path());
            if (route == null) {
                throw new StubExchange.ApiError(404, "no such call: " + exchange.method() + " /" + exchange.path());
            }
            synchronized (this) {
                route.handle(exchange);
            }
        } catch (StubExchange.ApiError error) {
            exchange.sendError(error);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            exchange.sendError(new StubExchange.ApiError(500, String.valueOf(e)));
        }
    }

    /**
     * Many answers carry server_time_, and the hipay tasks need it (date-time, Paris), so every
     * JSON answer has it.
     */
    private static JsonObject withServerTime(JsonObject answer) {
        if (!answer.has("server_time_")) {
            answer.addProperty("server_time_", nowParis());
        }
        return answer;
    }

    private Patient session(String token) {
        Patient patient = token == null ? null : sessions.get(token);
        if (patient == null) {
            throw new StubExchange.ApiError(401, "your session has expired, please log in again");
        }
        return patient;
    }

    private String openSessionFor(Patient patient) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, patient);
        return token;
    }

    // ---------------------------------------------------------------- account (api.md §1)

    private void accountRoutes() {
        openCall("api/login", body -> {
            Patient patient = patientByEmail(string(body, "login_user_"));
            String md5 = string(body, "login_pass_");
            if (patient == null || md5 == null || !md5.equalsIgnoreCase(patient.passwordMd5)) {
                throw new StubExchange.ApiError(401, "wrong e-mail address or password");
            }
            if (string(body, "mobile_push_alias_") != null) {
                patient.pushAlias = string(body, "mobile_push_alias_");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("user_sid_", openSessionFor(patient));
            return answer;
        });

        openCall("api/new-account", body -> {
            JsonObject account = body.has("account_") && body.get("account_").isJsonObject()
                    ? body.getAsJsonObject("account_") : new JsonObject();
            String email = string(account, "_f_mail");
            String md5 = string(body, "_mdp");
            if (email == null || email.trim().isEmpty() || md5 == null || md5.isEmpty()) {
                throw new StubExchange.ApiError(400, "an e-mail address and a password are needed");
            }
            if (patientByEmail(email) != null) {
                throw new StubExchange.ApiError(409, "this e-mail address is already in use");
            }
            if (!bool(body, "_cgu") || !bool(body, "_rgpd")) {
                throw new StubExchange.ApiError(400, "the terms of use and the privacy policy must be accepted");
            }
            Patient patient = newPatient(email.trim(), md5.toLowerCase(Locale.ROOT));
            copyMembers(account, patient.profile);
            patient.profile.addProperty("_f_mail", patient.email);
            patient.termsAccepted = 1;
            patient.privacyAccepted = 1;
            patient.newsletterAccepted = bool(body, "_pc") ? 1 : 0;
            JsonObject answer = new JsonObject();
            answer.addProperty("user_sid_", openSessionFor(patient));
            return answer;
        });

        openCall("api/index/check-mail", body -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", patientByEmail(string(body, "mail_")) == null);
            return answer;
        });

        openCall("api/forgot-password", body -> {
            Patient patient = patientByEmail(string(body, "f_mail_"));
            if (patient == null) {
                throw new StubExchange.ApiError(404, "no account uses this e-mail address");
            }
            passwordResetRequests.add(patient.email);
            return new JsonObject();
        });

        patientCall("api/change-password", (patient, body) -> {
            setPassword(patient, string(body, "_mdp"));
            return new JsonObject();
        });

        patientCall("api/change-password-verify", (patient, body) -> {
            String current = string(body, "_mdp_current");
            if (current == null || !current.equalsIgnoreCase(patient.passwordMd5)) {
                throw new StubExchange.ApiError(400, "the current password is wrong");
            }
            setPassword(patient, string(body, "_mdp"));
            return new JsonObject();
        });

        patientCall("api/index/is-password-change-required", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("password_change_required", patient.passwordChangeRequired);
            return answer;
        });

        patientCall("api/accept-rgpd-status", (patient, body) -> {
            patient.termsAccepted = bool(body, "_cgu") ? 1 : 0;
            patient.privacyAccepted = bool(body, "_rgpd") ? 1 : 0;
            patient.newsletterAccepted = bool(body, "_pc") ? 1 : 0;
            return new JsonObject();
        });

        // GeneralConditionsActivity loads these in its WebView, as Environment.url + "/cgu/...".
        for (String page : new String[] {"cgupatiente", "rgpd"}) {
            route("GET", "cgu/" + page, exchange -> exchange.sendHtml(clinic.page(page, exchange.query("language"))));
        }
    }

    private static void setPassword(Patient patient, String md5) {
        if (md5 == null || md5.isEmpty()) {
            throw new StubExchange.ApiError(400, "the new password is missing");
        }
        patient.passwordMd5 = md5.toLowerCase(Locale.ROOT);
        patient.passwordChangeRequired = false;
    }

    // ---------------------------------------------------------------- profile (api.md §2)

    private void profileRoutes() {
        patientCall("api/get-user-details", (patient, body) -> {
            JsonObject details = patient.profile.deepCopy();
            details.addProperty("_cgu", patient.termsAccepted);
            details.addProperty("_rgpd", patient.privacyAccepted);
            details.addProperty("_pc", patient.newsletterAccepted);
            details.addProperty("_f_photo", patient.patientPhotoPath);
            details.addProperty("_m_photo", patient.partnerPhotoPath);
            JsonObject answer = new JsonObject();
            answer.add("patient_", details);
            return answer;
        });

        patientCall("api/dossier-get-vital-data", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("vitals_", patient.vitals == null ? null : patient.vitals.deepCopy());
            return answer;
        });

        patientCall("api/update-profile", (patient, body) -> {
            if (!body.has("account_") || !body.get("account_").isJsonObject()) {
                throw new StubExchange.ApiError(400, "the profile is missing");
            }
            JsonObject account = body.getAsJsonObject("account_");
            String email = string(account, "_f_mail");
            if (email != null && !email.equalsIgnoreCase(patient.email)) {
                if (patientByEmail(email) != null) {
                    throw new StubExchange.ApiError(409, "this e-mail address is already in use");
                }
                patient.email = email.trim();
            }
            copyMembers(account, patient.profile);
            return new JsonObject();
        });

        patientCall("api/dossier-update-vital-data", (patient, body) -> {
            if (!body.has("vitals_") || !body.get("vitals_").isJsonObject()) {
                throw new StubExchange.ApiError(400, "the vital data is missing");
            }
            patient.vitals = body.getAsJsonObject("vitals_").deepCopy();
            return new JsonObject();
        });

        route("POST", "api/upload-photo", exchange -> {
            Patient patient = session(exchange.textPart("user_sid_"));
            StubExchange.Part patientPhoto = exchange.parts().get("f_photo_");
            StubExchange.Part partnerPhoto = exchange.parts().get("m_photo_");
            if (patientPhoto == null && partnerPhoto == null) {
                throw new StubExchange.ApiError(400, "no photo was sent");
            }
            if (patientPhoto != null) {
                patient.patientPhotoPath = storePhoto(patient, patient.patientPhotoPath, "f", patientPhoto);
            }
            if (partnerPhoto != null) {
                patient.partnerPhotoPath = storePhoto(patient, patient.partnerPhotoPath, "m", partnerPhoto);
            }
            exchange.sendJson(withServerTime(new JsonObject()));
        });

        route("POST", "api/get-image", exchange -> {
            JsonObject body = exchange.json();
            Patient patient = session(string(body, "user_sid_"));
            JsonObject image = body.has("image_") && body.get("image_").isJsonObject()
                    ? body.getAsJsonObject("image_") : new JsonObject();
            String path = "homme".equals(string(image, "_for")) ? patient.partnerPhotoPath : patient.patientPhotoPath;
            byte[] photo = path == null ? null : clinic.files.get(path);
            if (photo == null) {
                throw new StubExchange.ApiError(404, "no photo");
            }
            exchange.send(200, contentTypeOf(path), photo);
        });

        // Photos, doctors' photos, sheets, their images and attachments, medicament photos. The
        // carousel's width and height are not applied: the file is sent as stored.
        route("GET", "file", exchange -> {
            String path = exchange.query("path");
            byte[] bytes = path == null ? null : clinic.files.get(path);
            if (bytes == null) {
                throw new StubExchange.ApiError(404, "file not found");
            }
            exchange.send(200, contentTypeOf(path), bytes);
        });
    }

    /**
     * Keeps the photo under a new path each time (a counter in it), so a cached old photo is not
     * taken for the new one; the old file goes.
     */
    private String storePhoto(Patient patient, String oldPath, String who, StubExchange.Part part) {
        if (oldPath != null) {
            clinic.files.remove(oldPath);
        }
        String path = "/photos/" + patient.id + "/" + who + nextId() + "-" + safeFileName(part.fileName, "photo.jpg");
        clinic.files.put(path, part.content);
        return path;
    }

    // ---------------------------------------------------------------- doctors and centres (api.md §3)

    private void doctorRoutes() {
        patientCall("api/get-doctors", (patient, body) -> {
            String query = fold(string(body, "search_query_"));
            JsonArray doctors = new JsonArray();
            for (JsonObject doctor : clinic.doctors) {
                String text = fold(string(doctor, "_prenom") + " " + string(doctor, "_nom") + " "
                        + string(doctor, "_nom") + " " + string(doctor, "_prenom") + " " + string(doctor, "_mail"));
                if (query.isEmpty() || text.contains(query)) {
                    doctors.add(Clinic.doctorForApp(doctor));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("doctors_", doctors);
            return answer;
        });

        patientCall("api/has-doctor", (patient, body) -> doctorLink(patient, patient.doctorId));
        patientCall("api/medicrequested", (patient, body) -> doctorLink(patient, patient.pendingDoctorId));

        patientCall("api/select-doctor-v2", (patient, body) -> {
            long doctorId = number(body, "doctor_id_");
            JsonObject doctor = clinic.doctor(doctorId);
            if (doctor == null) {
                throw new StubExchange.ApiError(404, "unknown doctor");
            }
            long centreId = number(body, "centre_id_");
            if (centreId == 0) {
                centreId = number(doctor, "_centre");
            }
            if (centreId != number(doctor, "_centre") && centreId != number(doctor, "_centre2")) {
                throw new StubExchange.ApiError(400, "this doctor does not work in that centre");
            }
            if (doctor.has("accepts_directly") && doctor.get("accepts_directly").getAsBoolean()) {
                link(patient, doctorId, centreId);
            } else {
                patient.pendingDoctorId = doctorId;
                patient.pendingCentreId = centreId;
            }
            // The doctor now in charge: the one asked for when accepted at once, else the former.
            JsonObject answer = new JsonObject();
            answer.add("doctor_", patient.doctorId == null ? null : Clinic.doctorForApp(clinic.doctor(patient.doctorId)));
            answer.addProperty("_selected_centre_id", patient.centreId);
            return answer;
        });

        openCall("api/index/is-ri-witness", body -> {
            JsonObject doctor = clinic.doctor(number(body, "id_doc_"));
            if (doctor == null) {
                throw new StubExchange.ApiError(404, "unknown doctor");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", doctor.has("ri_witness") && doctor.get("ri_witness").getAsBoolean());
            return answer;
        });

        patientCall("api/get-centre", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("centres_", clinic.centres.deepCopy());
            return answer;
        });
    }

    /**
     * has-doctor and medicrequested: the doctor (current or pending), with both centre ids as
     * numbers, 0 when none, since the app unboxes them.
     */
    private JsonObject doctorLink(Patient patient, Long doctorId) {
        JsonObject answer = new JsonObject();
        answer.add("doctor_", doctorId == null ? null : Clinic.doctorForApp(clinic.doctor(doctorId)));
        answer.addProperty("_selected_centre_id", patient.centreId == null ? 0 : patient.centreId);
        answer.addProperty("pending_center_id", patient.pendingCentreId == null ? 0 : patient.pendingCentreId);
        return answer;
    }

    private static void link(Patient patient, long doctorId, long centreId) {
        patient.doctorId = doctorId;
        patient.centreId = centreId;
        patient.pendingDoctorId = null;
        patient.pendingCentreId = null;
    }

    // ---------------------------------------------------------------- treatment (api.md §4)

    private void treatmentRoutes() {
        patientCall("api/index/treatment-get-medicamentsv3", (patient, body) -> {
            patient.treatmentLanguage = string(body, "lang_");
            Map<String, JsonArray> byDay = new TreeMap<>();
            for (JsonObject intake : patient.intakes) {
                byDay.computeIfAbsent(intake.get("_jour").getAsString(), day -> new JsonArray()).add(intake.deepCopy());
            }
            JsonObject medicaments = new JsonObject();
            byDay.forEach(medicaments::add);
            JsonObject answer = new JsonObject();
            answer.add("medicaments_", medicaments);
            return answer;
        });

        patientCall("api/treatment-get-generic-medicament-categories", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("category_list_", array(clinic.medicamentCategories));
            return answer;
        });

        patientCall("api/treatment-get-generic-medicaments", (patient, body) -> {
            JsonArray medicaments = new JsonArray();
            for (JsonObject medicament : clinic.medicaments) {
                medicaments.add(Clinic.medicamentForApp(medicament));
            }
            JsonObject answer = new JsonObject();
            answer.add("medicament_list_", medicaments);
            return answer;
        });

        patientCall("api/seen-treatment", (patient, body) -> {
            markTreatmentDays(patient, body, "_date_seen", patient.seenTreatmentDays);
            return new JsonObject();
        });

        patientCall("api/validate-treatment", (patient, body) -> {
            markTreatmentDays(patient, body, "_date_valide", patient.validatedTreatmentDays);
            return new JsonObject();
        });

        patientCall("api/user-bhcg", (patient, body) -> {
            LocalDate date = parseDate(string(body, "date_"));
            if (date == null) {
                throw new StubExchange.ApiError(400, "the date of the result is missing or wrong");
            }
            if (date.isAfter(LocalDate.now())) {
                throw new StubExchange.ApiError(400, "the date of the result can't be in the future");
            }
            long value = number(body, "value_");
            if (value < 0) {
                throw new StubExchange.ApiError(400, "the value of the result can't be negative");
            }
            JsonObject result = new JsonObject();
            result.addProperty("date_", date.format(DATE));
            result.addProperty("value_", value);
            result.addProperty("received", nowParis());
            patient.bhcgResults.add(result);
            // The team sees it with the day's other results.
            JsonObject bhcg = new JsonObject();
            bhcg.addProperty("value", String.valueOf(value));
            patient.labTests.computeIfAbsent(date.format(DATE), day -> new JsonObject()).add("_bhcg", bhcg);
            return new JsonObject();
        });
    }

    /**
     * seen-treatment and validate-treatment: each day of treatment_ (_date_1, _date_2 ...) is
     * noted, and its intakes get the date-time.
     */
    private static void markTreatmentDays(Patient patient, JsonObject body, String field, List<String> days) {
        JsonObject treatment = body.has("treatment_") && body.get("treatment_").isJsonObject()
                ? body.getAsJsonObject("treatment_") : new JsonObject();
        if (treatment.size() == 0) {
            throw new StubExchange.ApiError(400, "no day given");
        }
        for (Map.Entry<String, JsonElement> entry : treatment.entrySet()) {
            LocalDate date = parseDate(entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
            if (date == null) {
                throw new StubExchange.ApiError(400, "wrong date: " + entry.getValue());
            }
            String day = date.format(DATE);
            if (!days.contains(day)) {
                days.add(day);
            }
            for (JsonObject intake : patient.intakes) {
                if (day.equals(intake.get("_jour").getAsString()) && intake.get(field).isJsonNull()) {
                    intake.addProperty(field, nowParis());
                }
            }
        }
    }

    // ---------------------------------------------------------------- dossier (api.md §5-8, 14)

    private void dossierRoutes() {
        patientCall("api/treatment-get-period", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("periods_", array(patient.periods));
            return answer;
        });

        // Both shapes: period_ {"_date_1": ..., "_date_2": ...} and the older {"_date_to_add": ...}.
        patientCall("api/add-period", (patient, body) -> {
            JsonObject period = body.has("period_") && body.get("period_").isJsonObject()
                    ? body.getAsJsonObject("period_") : new JsonObject();
            if (period.size() == 0) {
                throw new StubExchange.ApiError(400, "no date given");
            }
            for (Map.Entry<String, JsonElement> entry : period.entrySet()) {
                LocalDate date = parseDate(entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
                if (date == null) {
                    throw new StubExchange.ApiError(400, "wrong date: " + entry.getValue());
                }
                addPeriod(patient, date.format(DATE));
            }
            return new JsonObject();
        });

        patientCall("api/treatment-get-tdb", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("tdb_list_", array(patient.stimulations));
            return answer;
        });

        // An absolute path in StimulationsSummaryService: the body is the JSON request as text/html.
        route("POST", "history/mobileshow", exchange -> {
            JsonObject body = exchange.json();
            Patient patient = session(string(body, "user_sid_"));
            JsonObject stimulation = Clinic.byId(patient.stimulations, "_id", number(body, "tdb_id_"));
            if (stimulation == null) {
                throw new StubExchange.ApiError(404, "unknown stimulation");
            }
            exchange.sendHtml(stimulationSummary(patient, stimulation));
        });

        patientCall("api/treatment-get-lab-tests", (patient, body) -> {
            JsonObject labTests = new JsonObject();
            patient.labTests.forEach((day, labTest) -> labTests.add(day, labTest.deepCopy()));
            JsonObject answer = new JsonObject();
            answer.add("lab_tests_", labTests);
            return answer;
        });

        // The whole list, or with "id" only that appointment (TreatmentFragment.getRendezVousById).
        patientCall("api/index/treatment-get-rdvv2", (patient, body) -> {
            JsonObject list = new JsonObject();
            if (body.has("id")) {
                JsonObject appointment = patient.appointments.get(number(body, "id"));
                if (appointment == null) {
                    throw new StubExchange.ApiError(404, "unknown appointment");
                }
                list.add(appointment.get("_id").getAsString(), appointment.deepCopy());
            } else {
                patient.appointments.forEach((id, appointment) -> list.add(String.valueOf(id), appointment.deepCopy()));
            }
            JsonObject answer = new JsonObject();
            answer.add("rdv_list_", list);
            answer.addProperty("ponction_label_", clinic.ponctionLabel);
            return answer;
        });

        patientCall("api/index/consigne-seen", (patient, body) -> {
            JsonObject appointment = patient.appointments.get(number(body, "rdv_id_"));
            if (appointment == null) {
                throw new StubExchange.ApiError(404, "unknown appointment");
            }
            if (appointment.get("_consigne_lu").isJsonNull()) {
                appointment.addProperty("_consigne_lu", today());
            }
            return new JsonObject();
        });

        patientCall("api/covid-quest/get-questions", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("covid_questions_", array(clinic.surveyQuestions));
            return answer;
        });

        patientCall("api/covid-quest/send-answers", (patient, body) -> {
            JsonObject appointment = patient.appointments.get(number(body, "rdvId"));
            if (appointment == null) {
                throw new StubExchange.ApiError(404, "unknown appointment");
            }
            if (!appointment.get("_covid_recu").isJsonNull()) {
                throw new StubExchange.ApiError(409, "the questionnaire was already sent");
            }
            JsonObject answers = new JsonObject();
            long id = nextId();
            answers.addProperty("id", id);
            answers.addProperty("rdvId", appointment.get("_id").getAsLong());
            answers.add("patient_results", surveyResults(body, "patient_results"));
            // The app asks the partner's page only of a patient with a named partner, and sends
            // the partner's answers empty otherwise.
            boolean hasPartner = !stringOr(patient.profile, "_m_prenom", "").isEmpty()
                    || !stringOr(patient.profile, "_m_nom", "").isEmpty();
            answers.add("spouse_results", hasPartner ? surveyResults(body, "spouse_results") : new JsonObject());
            answers.addProperty("received", nowParis());
            patient.covidAnswers.add(answers);
            appointment.addProperty("_covid_recu", today());
            appointment.addProperty("_covid_com_id", id);
            JsonObject answer = new JsonObject();
            answer.addProperty("response", "OK");
            return answer;
        });
    }

    /**
     * One set of answers: an answer (0 or 1) for each of the clinic's questions, by question id.
     */
    private JsonObject surveyResults(JsonObject body, String key) {
        JsonObject results = body.has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key) : null;
        if (results == null) {
            throw new StubExchange.ApiError(400, "the answers are missing");
        }
        for (JsonObject question : clinic.surveyQuestions) {
            JsonElement answer = results.get(question.get("id").getAsString());
            if (answer == null || answer.isJsonNull() || (answer.getAsInt() != 0 && answer.getAsInt() != 1)) {
                throw new StubExchange.ApiError(400, "question " + question.get("id").getAsString() + " is not answered");
            }
        }
        return results.deepCopy();
    }

    /**
     * The cycle's summary as the team's history page shows it: its data, then the treatment,
     * appointments and results that fall between its first and last day.
     */
    private String stimulationSummary(Patient patient, JsonObject stimulation) {
        String start = stringOr(stimulation, "_date_debut", "");
        String end = stringOr(stimulation, "_date_fin", stringOr(stimulation, "_post_date_stop", ""));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        html.append("<h1>").append(escape(stringOr(stimulation, "_protocole", "Stimulation"))).append("</h1><table>");
        String[][] rows = {
                {"AMP", "_amp"}, {"Rank", "_rang"}, {"Start", "_date_debut"}, {"End", "_date_fin"},
                {"Initial dose", "_dose_initial"}, {"Egg retrieval", "_date_ponction"},
                {"Embryos", "_nb_embryons"}, {"Result", "_result"}};
        for (String[] row : rows) {
            String value = stringOr(stimulation, row[1], null);
            if (value != null && !value.isEmpty()) {
                html.append("<tr><th>").append(row[0]).append("</th><td>").append(escape(value)).append("</td></tr>");
            }
        }
        html.append("</table><h2>Treatment</h2><ul>");
        for (JsonObject intake : patient.intakes) {
            String day = intake.get("_jour").getAsString();
            if (within(day, start, end)) {
                html.append("<li>").append(day).append(" ").append(escape(stringOr(intake, "_med_libelle", "")))
                        .append(" ").append(escape(stringOr(intake, "_dose", ""))).append("</li>");
            }
        }
        html.append("</ul><h2>Appointments</h2><ul>");
        for (JsonObject appointment : patient.appointments.values()) {
            String day = appointment.get("_date").getAsString();
            if (within(day, start, end)) {
                html.append("<li>").append(day).append(" ").append(escape(appointment.get("_type").getAsString())).append("</li>");
            }
        }
        html.append("</ul><h2>Results</h2><ul>");
        patient.labTests.forEach((day, labTest) -> {
            if (within(day, start, end)) {
                html.append("<li>").append(day).append(" ").append(escape(StubExchange.GSON.toJson(labTest))).append("</li>");
            }
        });
        return html.append("</ul></body></html>").toString();
    }

    private static boolean within(String day, String start, String end) {
        return (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
    }

    // ---------------------------------------------------------------- notices and chat (api.md §9)

    private void noticeAndChatRoutes() {
        // Incremental: only the notices dated after last_updated_after_, newest first.
        patientCall("api/msg-get-list", (patient, body) -> {
            String after = normaliseDateTime(string(body, "last_updated_after_"));
            JsonArray messages = new JsonArray();
            for (int i = patient.notices.size() - 1; i >= 0; i--) {
                JsonObject notice = patient.notices.get(i);
                if (after == null || notice.get("_date").getAsString().compareTo(after) > 0) {
                    messages.add(notice.deepCopy());
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("messages_", messages);
            return answer;
        });

        patientCall("api/index/msg-seen", (patient, body) -> {
            String upTo = normaliseDateTime(string(body, "date_"));
            if (upTo == null) {
                throw new StubExchange.ApiError(400, "the date is missing or wrong");
            }
            if (patient.noticesSeenUpTo == null || upTo.compareTo(patient.noticesSeenUpTo) > 0) {
                patient.noticesSeenUpTo = upTo;
            }
            return new JsonObject();
        });

        patientCall("api/chat/get-discussions", (patient, body) -> {
            long chatId = number(body, "discussion_id");
            long subjectId = number(body, "id_cat");
            List<Patient.Chat> chats = new ArrayList<>(patient.chats);
            chats.sort(Comparator.comparing((Patient.Chat chat) -> chat.fields.get("send_date").getAsString()).reversed());
            JsonArray discussions = new JsonArray();
            for (Patient.Chat chat : chats) {
                if ((chatId == 0 || number(chat.fields, "id") == chatId)
                        && (subjectId == 0 || number(chat.fields, "id_cat") == subjectId)) {
                    discussions.add(chatForApp(chat));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("discussions", discussions);
            return answer;
        });

        patientCall("api/chat/get-sujets", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("sujets_", array(clinic.chatSubjects));
            return answer;
        });

        // The FAQ grouped by chat subject.
        patientCall("api/chat/get-questions", (patient, body) -> {
            JsonObject questions = new JsonObject();
            for (JsonObject faq : clinic.faq) {
                String subject = faq.get("id_cat").getAsString();
                if (!questions.has(subject)) {
                    questions.add(subject, new JsonArray());
                }
                questions.getAsJsonArray(subject).add(faq.deepCopy());
            }
            JsonObject answer = new JsonObject();
            answer.add("questions_", questions);
            return answer;
        });

        patientCall("api/chat/chat-is-active", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("active_", clinic.chatActive ? 1 : 0);
            return answer;
        });

        patientCall("api/chat/start-discussion", (patient, body) -> {
            if (!clinic.chatActive) {
                throw new StubExchange.ApiError(403, "the chat is closed");
            }
            JsonObject subject = Clinic.byId(clinic.chatSubjects, "id", number(body, "id_cat"));
            if (subject == null || number(subject, "active") != 1) {
                throw new StubExchange.ApiError(400, "unknown subject");
            }
            Patient.Chat chat = startChat(patient, subject);
            JsonObject message = addChatMessage(chat, 2, requireText(body, "message"), null, null);
            JsonObject answer = new JsonObject();
            answer.add("discussion", chatForApp(chat));
            answer.add("message_id", message.get("id"));
            answer.add("id_discussion", chat.fields.get("id"));
            return answer;
        });

        patientCall("api/chat/delete-discussion", (patient, body) -> {
            Patient.Chat chat = chatOf(patient, body);
            if (number(chat.fields, "archived") == 1) {
                throw new StubExchange.ApiError(400, "an archived discussion can't be deleted");
            }
            chat.fields.addProperty("delete_patiente", 1);
            JsonObject answer = new JsonObject();
            answer.add("discussion", chatForApp(chat));
            return answer;
        });

        // "seen" is the id of the last message the app holds; the newer ones come back and count
        // as received.
        patientCall("api/chat/get-messages", (patient, body) -> {
            Patient.Chat chat = chatOf(patient, body);
            JsonObject answer = new JsonObject();
            answer.add("messages", messagesAfter(chat, number(body, "seen")));
            return answer;
        });

        patientCall("api/chat/send-message", (patient, body) -> {
            Patient.Chat chat = chatOf(patient, body);
            if (number(chat.fields, "archived") == 1 || number(chat.fields, "delete_patiente") == 1) {
                throw new StubExchange.ApiError(400, "this discussion is closed");
            }
            addChatMessage(chat, 2, requireText(body, "message"), null, null);
            JsonObject answer = new JsonObject();
            answer.add("messages", messagesAfter(chat, number(body, "last_id")));
            return answer;
        });

        // The team's messages up to last_datetime count as seen.
        patientCall("api/chat/see-discussion", (patient, body) -> {
            Patient.Chat chat = chatOf(patient, body);
            String upTo = normaliseDateTime(string(body, "last_datetime"));
            for (JsonObject message : chat.messages) {
                if (number(message, "sender") == 1 && message.get("seen_date").isJsonNull()
                        && (upTo == null || message.get("send_date").getAsString().compareTo(upTo) <= 0)) {
                    message.addProperty("seen_date", nowUtc());
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("server_time", nowParis());
            return answer;
        });
    }

    private Patient.Chat chatOf(Patient patient, JsonObject body) {
        Patient.Chat chat = patient.chat(number(body, "discussion_id"));
        if (chat == null) {
            throw new StubExchange.ApiError(404, "unknown discussion");
        }
        return chat;
    }

    /**
     * A new discussion on a subject, addressed to the patient's doctor, else to the centre's
     * secretariat.
     */
    private Patient.Chat startChat(Patient patient, JsonObject subject) {
        JsonObject fields = new JsonObject();
        fields.addProperty("id", nextId());
        fields.add("id_cat", subject.get("id"));
        fields.add("sujet", subject.get("sujet"));
        fields.addProperty("archived", 0);
        fields.addProperty("new", 0);
        fields.addProperty("delete_patiente", 0);
        JsonObject doctor = patient.doctorId == null ? null : clinic.doctor(patient.doctorId);
        fields.addProperty("dest_title", doctor != null ? "d" : "sec");
        fields.addProperty("dest_name", doctor != null ? doctorName(doctor) : "Secretariat");
        fields.addProperty("last_message", "");
        fields.addProperty("send_date", nowUtc());
        Patient.Chat chat = new Patient.Chat(fields);
        patient.chats.add(chat);
        return chat;
    }

    /**
     * sender 2 is the patient, 1 the team. Chat dates are UTC: Chat and ChatMessage read them so.
     */
    private JsonObject addChatMessage(Patient.Chat chat, int sender, String text, String title, String name) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId());
        message.add("id_discussion", chat.fields.get("id"));
        message.addProperty("message", text);
        message.addProperty("sender", sender);
        message.addProperty("dest_title", title != null ? title : chat.fields.get("dest_title").getAsString());
        message.addProperty("dest_name", name != null ? name : chat.fields.get("dest_name").getAsString());
        message.addProperty("send_date", nowUtc());
        message.add("seen_date", null);
        message.add("receive_date", null);
        message.addProperty("deleted", 0);
        chat.messages.add(message);
        chat.fields.addProperty("last_message", text);
        chat.fields.add("send_date", message.get("send_date"));
        if (sender == 1) {
            chat.fields.addProperty("dest_title", message.get("dest_title").getAsString());
            chat.fields.addProperty("dest_name", message.get("dest_name").getAsString());
        }
        return message;
    }

    private static JsonArray messagesAfter(Patient.Chat chat, long lastId) {
        JsonArray messages = new JsonArray();
        for (JsonObject message : chat.messages) {
            if (number(message, "id") > lastId) {
                if (number(message, "sender") == 1 && message.get("receive_date").isJsonNull()) {
                    message.addProperty("receive_date", nowUtc());
                }
                messages.add(message.deepCopy());
            }
        }
        return messages;
    }

    /**
     * The discussion as listed: "new" is 1 while a message of the team is not seen.
     */
    private static JsonObject chatForApp(Patient.Chat chat) {
        JsonObject fields = chat.fields.deepCopy();
        int unseen = 0;
        for (JsonObject message : chat.messages) {
            if (number(message, "sender") == 1 && message.get("seen_date").isJsonNull()) {
                unseen = 1;
            }
        }
        fields.addProperty("new", unseen);
        return fields;
    }

    // ---------------------------------------------------------------- binder (api.md §10)

    private void binderRoutes() {
        patientCall("api/classeur-get-file-lists", (patient, body) -> {
            JsonObject classeur = body.has("classeur_") && body.get("classeur_").isJsonObject()
                    ? body.getAsJsonObject("classeur_") : new JsonObject();
            long category = number(classeur, "_category_id");
            JsonArray exams = new JsonArray();
            for (JsonObject file : patient.files) {
                if (number(file, "_id_exam") == category) {
                    exams.add(file.deepCopy());
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("exams_", exams);
            return answer;
        });

        // Each category with its file count and how many of the team's files are not seen yet.
        patientCall("api/classeur-get-categories", (patient, body) -> {
            JsonArray categories = new JsonArray();
            for (JsonObject category : clinic.fileCategories) {
                int total = 0;
                int notSeen = 0;
                for (JsonObject file : patient.files) {
                    if (number(file, "_id_exam") == number(category, "_id") && number(file, "_deleted") == 0) {
                        total++;
                        if (number(file, "received") == 0) {
                            notSeen++;
                        }
                    }
                }
                JsonObject count = category.deepCopy();
                count.addProperty("_not_seen", notSeen);
                count.addProperty("_total", total);
                categories.add(count);
            }
            JsonObject answer = new JsonObject();
            answer.add("categories_", categories);
            return answer;
        });

        patientCall("api/classeur-see-files", (patient, body) -> {
            if (body.has("ids_") && body.get("ids_").isJsonArray()) {
                for (JsonElement id : body.getAsJsonArray("ids_")) {
                    JsonObject file = patient.file(id.getAsLong());
                    if (file != null) {
                        file.addProperty("received", 1);
                    }
                }
            }
            return new JsonObject();
        });

        route("POST", "api/classeur-upload-file", exchange -> {
            Patient patient = session(exchange.textPart("user_sid_"));
            if (patient.doctorId == null) {
                throw new StubExchange.ApiError(403, NO_DOCTOR);
            }
            StubExchange.Part file = exchange.parts().get("_file");
            if (file == null) {
                throw new StubExchange.ApiError(400, "no file was sent");
            }
            long category = parseLong(exchange.textPart("_exam_id"));
            if (Clinic.byId(clinic.fileCategories, "_id", category) == null) {
                throw new StubExchange.ApiError(400, "unknown category");
            }
            String label = exchange.textPart("_file_label_name");
            JsonObject stored = storeFile(patient, (int) category, label == null ? "" : label, file.fileName,
                    file.content, exchange.textPart("_exam_date"), true);
            JsonObject data = new JsonObject();
            data.add("id", stored.get("_id"));
            data.addProperty("image", "/classeur/" + patient.id + "/" + stored.get("_file").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("errors", 0);
            answer.addProperty("error_msg", "");
            answer.add("data", data);
            exchange.sendJson(withServerTime(answer));
        });

        route("POST", "api/classeur-get-file", exchange -> {
            JsonObject body = exchange.json();
            Patient patient = session(string(body, "user_sid_"));
            JsonObject classeur = body.has("classeur_") && body.get("classeur_").isJsonObject()
                    ? body.getAsJsonObject("classeur_") : new JsonObject();
            JsonObject file = patient.file(number(classeur, "_file_id"));
            if (file == null || number(file, "_deleted") == 1) {
                throw new StubExchange.ApiError(404, "file not found");
            }
            exchange.send(200, contentTypeOf(file.get("_file").getAsString()), patient.fileContents.get(number(file, "_id")));
        });

        // The ids that could not be deleted (unknown, or deleted before) come back.
        route("DELETE", "mobi/classeur", exchange -> {
            Patient patient = session(exchange.header("user_sid_"));
            JsonObject body = exchange.json();
            JsonArray notDeleted = new JsonArray();
            if (body.has("ids_") && body.get("ids_").isJsonArray()) {
                for (JsonElement id : body.getAsJsonArray("ids_")) {
                    JsonObject file = patient.file(id.getAsLong());
                    if (file == null || number(file, "_deleted") == 1) {
                        notDeleted.add(id.getAsLong());
                    } else {
                        file.addProperty("_deleted", 1);
                        patient.deletedFileIds.add(id.getAsLong());
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("not_deleted", notDeleted);
            exchange.sendJson(withServerTime(answer));
        });
    }

    /**
     * A binder file as ServerMedicalRecordFile: the patient's own uploads count as sent and seen,
     * the team's as received once the patient has seen them. The name is kept, made safe for a
     * path and unique within the patient's binder.
     */
    private JsonObject storeFile(Patient patient, int category, String label, String fileName, byte[] content,
                                 String examDate, boolean fromPatient) {
        LocalDate exam = parseDate(examDate);
        String name = safeFileName(fileName, "file");
        for (JsonObject other : patient.files) {
            if (name.equals(other.get("_file").getAsString())) {
                name = nextId() + "-" + name;
                break;
            }
        }
        long id = nextId();
        JsonObject file = new JsonObject();
        file.addProperty("_id", id);
        file.addProperty("_id_account", patient.id);
        file.addProperty("_id_exam", category);
        file.addProperty("_libelle", label);
        file.addProperty("_file", name);
        file.addProperty("_date", nowParis());
        file.addProperty("_deleted", 0);
        file.addProperty("received", fromPatient ? 1 : 0);
        file.addProperty("_sending", 0);
        file.addProperty("_sent", fromPatient ? 1 : 0);
        file.addProperty("_exam_date", exam == null ? null : exam.format(DATE));
        patient.files.add(file);
        patient.fileContents.put(id, content);
        return file;
    }

    // ---------------------------------------------------------------- information sheets (api.md §11)

    private void informationRoutes() {
        route("GET", "api/fiche/ficheinfov2", exchange -> {
            JsonObject answer = new JsonObject();
            answer.add("categories", withFileUrls(clinic.infoFileCategories, "_photo"));
            answer.add("files", withFileUrls(clinic.infoFiles, "_image1", "image2", "_fiche"));
            exchange.sendJson(withServerTime(answer));
        });

        // The documents of the patient's doctor; none without a doctor.
        patientCall("api/fiche/medicdocument", (patient, body) -> {
            JsonArray documents = new JsonArray();
            for (JsonObject document : clinic.doctorDocuments) {
                if (patient.doctorId != null && number(document, "_id_doc") == patient.doctorId) {
                    documents.add(withFileUrls(List.of(document), "_pdf").get(0));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("documents", documents);
            return answer;
        });

        route("GET", "api/lastversion", exchange -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("Android", clinic.latestVersion);
            exchange.sendJson(answer);
        });
    }

    /**
     * Copies with each named path as the server gives it, the address of file/?path=: the app cuts
     * the path out after "path=" (InfoFile, DoctorInfoFile, InfoFileCategory).
     */
    private JsonArray withFileUrls(List<JsonObject> objects, String... keys) {
        JsonArray copies = array(objects);
        for (JsonElement copy : copies) {
            for (String key : keys) {
                String path = string(copy.getAsJsonObject(), key);
                if (path != null && !path.isEmpty()) {
                    copy.getAsJsonObject().addProperty(key, url() + "file/?path=" + path);
                }
            }
        }
        return copies;
    }

    // ---------------------------------------------------------------- billing (api.md §12)

    private void billingRoutes() {
        patientCall("api/hipay/get-subscription", (patient, body) -> {
            expireSubscriptions(patient);
            JsonObject answer = new JsonObject();
            answer.add("subscription", array(patient.subscriptions));
            return answer;
        });

        patientCall("api/hipay/get-subscription-plans", (patient, body) -> {
            JsonObject answer = new JsonObject();
            answer.add("abons_", array(clinic.subscriptionPlans));
            return answer;
        });

        // Starts an order for a plan: its id, amount and signature for the payment page.
        patientCall("api/hipay/get-signature", (patient, body) -> {
            JsonObject plan = clinic.subscriptionPlan(number(body, "abon_id_"));
            if (plan == null || number(plan, "active") != 1) {
                throw new StubExchange.ApiError(400, "unknown subscription plan");
            }
            String orderId = "WST-" + patient.id + "-" + nextId();
            double amount = plan.get("price").getAsDouble();
            JsonObject order = new JsonObject();
            order.addProperty("order_id_", orderId);
            order.add("planId", plan.get("id"));
            order.addProperty("amount", amount);
            order.addProperty("status", "pending");
            patient.orders.put(orderId, order);
            JsonObject answer = new JsonObject();
            answer.addProperty("order_id_", orderId);
            answer.addProperty("signature_", sha1(orderId + String.format(Locale.ROOT, "%.2f", amount) + "EUR" + ORDER_SIGNING_KEY));
            answer.addProperty("amount", amount);
            return answer;
        });

        // Declined (402) unless a test accepted this patient's payments and the state says paid.
        patientCall("api/hipay/confirm-subscription", (patient, body) -> {
            JsonObject order = patient.orders.get(string(body, "order_id_"));
            if (order == null) {
                throw new StubExchange.ApiError(404, "unknown order");
            }
            if ("paid".equals(string(order, "status"))) {
                throw new StubExchange.ApiError(409, "this order is already paid");
            }
            for (String key : new String[] {"state_", "card_token_", "card_holder_", "card_brand_", "card_pan_",
                    "card_expiry_m_", "card_expiry_y_", "card_country_", "transaction_reference_"}) {
                if (body.has(key)) {
                    order.add(key, body.get(key));
                }
            }
            String state = stringOr(body, "state_", "").toLowerCase(Locale.ROOT);
            boolean refused = state.contains("declin") || state.contains("refus") || state.contains("cancel")
                    || state.contains("error") || state.contains("fail");
            if (!patient.paymentsAccepted || refused) {
                order.addProperty("status", "declined");
                throw new StubExchange.ApiError(402, "the payment was declined");
            }
            order.addProperty("status", "paid");
            JsonObject plan = clinic.subscriptionPlan(number(order, "planId"));
            addSubscription(patient, number(order, "planId"), "active", LocalDate.now(),
                    LocalDate.now().plusMonths(number(plan, "periode")));
            return new JsonObject();
        });

        patientCall("api/hipay/cancel-subscription", (patient, body) -> {
            JsonObject subscription = Clinic.byId(patient.subscriptions, "id", number(body, "order_id_"));
            if (subscription == null) {
                throw new StubExchange.ApiError(404, "unknown subscription");
            }
            subscription.addProperty("status", "canceled");
            return new JsonObject();
        });
    }

    private long addSubscription(Patient patient, long planId, String status, LocalDate start, LocalDate end) {
        long id = nextId();
        JsonObject subscription = new JsonObject();
        subscription.addProperty("id", id);
        subscription.addProperty("dossier_id", patient.id);
        subscription.addProperty("planId", planId);
        subscription.addProperty("type", "paid");
        subscription.addProperty("debut", start.format(DATE));
        subscription.addProperty("fin", end.format(DATE));
        subscription.addProperty("status", status);
        patient.subscriptions.add(subscription);
        return id;
    }

    private static void expireSubscriptions(Patient patient) {
        String today = today();
        for (JsonObject subscription : patient.subscriptions) {
            if ("active".equals(string(subscription, "status")) && today.compareTo(subscription.get("fin").getAsString()) > 0) {
                subscription.addProperty("status", "expired");
            }
        }
    }

    // ---------------------------------------------------------------- device settings (api.md §13)

    private void deviceRoutes() {
        deviceCall("POST", "mobi/authantification/setlang", (patient, body) -> {
            String language = string(body, "lang_");
            if (language == null || !language.matches("[a-z]{2}")) {
                throw new StubExchange.ApiError(400, "unknown language");
            }
            patient.sessionLanguage = language;
        });

        deviceCall("POST", "mobi/authantification/set-time-zone", (patient, body) -> {
            String offset = string(body, "time_zone_");
            if (offset == null || !offset.matches("[+-]\\d{2}:\\d{2}")) {
                throw new StubExchange.ApiError(400, "wrong time zone");
            }
            patient.timeZone = offset;
        });

        deviceCall("POST", "mobi/notification", (patient, body) -> {
            if (string(body, "push_token_") == null) {
                throw new StubExchange.ApiError(400, "the push token is missing");
            }
            patient.pushRegistration = body.deepCopy();
        });

        deviceCall("DELETE", "mobi/notification", (patient, body) -> patient.pushRegistration = null);
    }

    // ================================================================ set-up and reading, for tests

    /**
     * An existing patient whose terms and privacy policy are accepted; the password is kept as
     * its MD5, as the app sends it. Returns the patient's id (_id_account).
     */
    public synchronized long addAccount(String email, String password) {
        return addAccount(email, password, null, null, null);
    }

    /**
     * The same with a name and a birthday (yyyy-MM-dd), as the profile screens show them.
     */
    public synchronized long addAccount(String email, String password, String firstName, String lastName, String birthday) {
        if (patientByEmail(email) != null) {
            throw new IllegalArgumentException("already an account: " + email);
        }
        Patient patient = newPatient(email, md5(password));
        patient.profile.addProperty("_f_prenom", firstName);
        patient.profile.addProperty("_f_nom", lastName);
        patient.profile.addProperty("_f_date_naissance", birthday);
        patient.profile.addProperty("_f_sex", "1");
        return patient.id;
    }

    /**
     * A session as api/login would open one, for tests that start behind the log-in.
     */
    public synchronized String openSession(String email) {
        return openSessionFor(patient(email));
    }

    public synchronized boolean checkPassword(String email, String password) {
        return md5(password).equals(patient(email).passwordMd5);
    }

    public synchronized void setPasswordChangeRequired(String email, boolean required) {
        patient(email).passwordChangeRequired = required;
    }

    /** The e-mail addresses that asked for a new password, in order. */
    public synchronized List<String> getPasswordResetRequests() {
        return new ArrayList<>(passwordResetRequests);
    }

    public synchronized void setConsents(String email, boolean terms, boolean privacy, boolean newsletter) {
        Patient patient = patient(email);
        patient.termsAccepted = terms ? 1 : 0;
        patient.privacyAccepted = privacy ? 1 : 0;
        patient.newsletterAccepted = newsletter ? 1 : 0;
    }

    /** {"_cgu": 0|1, "_rgpd": 0|1, "_pc": 0|1}. */
    public synchronized Map<String, Integer> getConsents(String email) {
        Patient patient = patient(email);
        Map<String, Integer> consents = new LinkedHashMap<>();
        consents.put("_cgu", patient.termsAccepted);
        consents.put("_rgpd", patient.privacyAccepted);
        consents.put("_pc", patient.newsletterAccepted);
        return consents;
    }

    /** Sets one profile key of requests.Account (_f_telephone, _m_prenom ...). */
    public synchronized void setProfileField(String email, String key, String value) {
        patient(email).profile.addProperty(key, value);
    }

    /** The profile under the requests.Account keys, as last saved. */
    public synchronized JsonObject getProfile(String email) {
        return patient(email).profile.deepCopy();
    }

    public synchronized void setVitals(String email, JsonObject vitals) {
        patient(email).vitals = vitals == null ? null : vitals.deepCopy();
    }

    /** The vital data under the responses.VitalData keys, or null. */
    public synchronized JsonObject getVitals(String email) {
        JsonObject vitals = patient(email).vitals;
        return vitals == null ? null : vitals.deepCopy();
    }

    /** The uploaded photo of the patient, or of the partner; null when none. */
    public synchronized byte[] getPhoto(String email, boolean partner) {
        Patient patient = patient(email);
        String path = partner ? patient.partnerPhotoPath : patient.patientPhotoPath;
        return path == null ? null : clinic.files.get(path);
    }

    public synchronized String getSessionLanguage(String email) {
        return patient(email).sessionLanguage;
    }

    /** The language the treatment was last asked in (lang_). */
    public synchronized String getTreatmentLanguage(String email) {
        return patient(email).treatmentLanguage;
    }

    public synchronized String getTimeZone(String email) {
        return patient(email).timeZone;
    }

    public synchronized JsonObject getPushRegistration(String email) {
        JsonObject registration = patient(email).pushRegistration;
        return registration == null ? null : registration.deepCopy();
    }

    /** The doctor takes the patient on in that centre, as when the doctor accepts a request. */
    public synchronized void linkDoctor(String email, long doctorId, long centreId) {
        if (clinic.doctor(doctorId) == null || !clinic.hasCentre(centreId)) {
            throw new IllegalArgumentException("no doctor " + doctorId + " or centre " + centreId + " in clinic.json");
        }
        link(patient(email), doctorId, centreId);
    }

    /** The doctor of the pending request accepts it. */
    public synchronized void acceptPendingDoctor(String email) {
        Patient patient = patient(email);
        if (patient.pendingDoctorId == null) {
            throw new IllegalStateException("no pending request for " + email);
        }
        link(patient, patient.pendingDoctorId, patient.pendingCentreId);
    }

    public synchronized Long getDoctorId(String email) {
        return patient(email).doctorId;
    }

    public synchronized Long getPendingDoctorId(String email) {
        return patient(email).pendingDoctorId;
    }

    /**
     * One intake of a catalogue medicament (clinic.json) on a day (yyyy-MM-dd), with the dose as
     * the doctor writes it ("150 IU in the evening"); the catalogue's alternatives come with it.
     * Returns the intake's id.
     */
    public synchronized long addMedicament(String email, String day, long medicamentId, String dose) {
        Patient patient = patient(email);
        JsonObject medicament = clinic.medicament(medicamentId);
        if (medicament == null) {
            throw new IllegalArgumentException("no medicament " + medicamentId + " in clinic.json");
        }
        long id = nextId();
        JsonObject intake = new JsonObject();
        intake.addProperty("_id", id);
        intake.add("_country", medicament.get("_country"));
        intake.addProperty("_jour", checkDate(day));
        intake.add("_date_valide", null);
        intake.add("_date_seen", null);
        intake.add("_med_libelle", medicament.get("_libelle"));
        intake.addProperty("_dose", dose);
        intake.add("_med_photo", medicament.get("_photo"));
        // The day's list takes the video id out of a YouTube link (TreatmentDayAdapter); an
        // alternative is played from its bare id (AlternativeTreatmentAdapter).
        String youtube = medicament.get("_youtube").getAsString();
        intake.addProperty("_med_video", youtube.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + youtube);
        JsonObject alternatives = new JsonObject();
        for (long alternativeId : clinic.alternativesOf(medicament)) {
            JsonObject other = clinic.medicament(alternativeId);
            JsonObject alternative = new JsonObject();
            alternative.add("_med_libelle", other.get("_libelle"));
            alternative.addProperty("_dose", dose);
            alternative.add("_med_photo", other.get("_photo"));
            alternative.add("_med_video", other.get("_youtube"));
            alternatives.add(String.valueOf(alternativeId), alternative);
        }
        intake.add("_alternatives", alternatives);
        patient.intakes.add(intake);
        return id;
    }

    /** A day's treatment: each catalogue medicament id with its dose. Returns the intakes' ids. */
    public synchronized List<Long> addTreatmentDay(String email, String day, Map<Long, String> doses) {
        List<Long> ids = new ArrayList<>();
        doses.forEach((medicamentId, dose) -> ids.add(addMedicament(email, day, medicamentId, dose)));
        return ids;
    }

    /** The intakes (MedicamentV3), with the seen and validation date-times the app caused. */
    public synchronized List<JsonObject> getIntakes(String email) {
        return copies(patient(email).intakes);
    }

    public synchronized List<String> getSeenTreatmentDays(String email) {
        return new ArrayList<>(patient(email).seenTreatmentDays);
    }

    public synchronized List<String> getValidatedTreatmentDays(String email) {
        return new ArrayList<>(patient(email).validatedTreatmentDays);
    }

    /** The bHCG results sent: {"date_", "value_", "received"}. */
    public synchronized List<JsonObject> getBhcgResults(String email) {
        return copies(patient(email).bhcgResults);
    }

    /**
     * An appointment on a day (yyyy-MM-dd) at hour:minute, of a RendezVous type (echo, sang, pon,
     * bhcg, pon2, sperm, ans, cov, pcr), with its instructions (may be null or HTML). A "cov"
     * appointment is the COVID-19 questionnaire. Returns its id.
     */
    public synchronized long addAppointment(String email, String day, int hour, int minute, String type, String advice) {
        Patient patient = patient(email);
        long id = nextId();
        JsonObject appointment = new JsonObject();
        appointment.addProperty("_id", id);
        appointment.addProperty("_date", checkDate(day));
        appointment.addProperty("_rv_h", hour);
        appointment.addProperty("_rv_m", minute);
        appointment.addProperty("_type", type);
        appointment.addProperty("_consigne", advice);
        appointment.add("_consigne_lu", null);
        appointment.addProperty("_covid", "cov".equals(type) ? 1 : 0);
        appointment.add("_covid_recu", null);
        appointment.addProperty("_covid_com_id", 0);
        patient.appointments.put(id, appointment);
        return id;
    }

    /** The appointment as stored: _consigne_lu once its instructions are read, _covid_recu once answered. */
    public synchronized JsonObject getAppointment(String email, long appointmentId) {
        JsonObject appointment = patient(email).appointments.get(appointmentId);
        return appointment == null ? null : appointment.deepCopy();
    }

    /** The questionnaires received: {"id", "rdvId", "patient_results", "spouse_results", "received"}. */
    public synchronized List<JsonObject> getCovidAnswers(String email) {
        return copies(patient(email).covidAnswers);
    }

    /**
     * Results of a day (yyyy-MM-dd) under the LabTest keys, merged into what the day has, e.g.
     * "_oestradiol" -> {"x": "250"}, "_ovaire_gauche" -> {"1": "12", "2": "8"}.
     */
    public synchronized void addLabTest(String email, String day, Map<String, ?> results) {
        JsonObject labTest = patient(email).labTests.computeIfAbsent(checkDate(day), d -> new JsonObject());
        copyMembers(StubExchange.GSON.toJsonTree(results).getAsJsonObject(), labTest);
    }

    /** The start of a cycle (yyyy-MM-dd). Returns its id. */
    public synchronized long addPeriod(String email, String day) {
        return addPeriod(patient(email), checkDate(day));
    }

    public synchronized List<JsonObject> getPeriods(String email) {
        return copies(patient(email).periods);
    }

    /**
     * A stimulation (cycle) under the Stimulation keys (_date_debut, _date_fin, _protocole, _amp,
     * _rang, _dose_initial, _date_ponction, _nb_embryons, _result ...); the ids, _deleted 0 and
     * _archived "1" (in progress) are filled in unless given. Returns its id.
     */
    public synchronized long addStimulation(String email, Map<String, ?> fields) {
        Patient patient = patient(email);
        long id = nextId();
        JsonObject stimulation = new JsonObject();
        stimulation.addProperty("_id", id);
        stimulation.addProperty("_id_account", patient.id);
        stimulation.addProperty("_id_doc", patient.doctorId == null ? 0 : patient.doctorId);
        stimulation.addProperty("_archived", "1");
        stimulation.addProperty("_deleted", 0);
        copyMembers(StubExchange.GSON.toJsonTree(fields).getAsJsonObject(), stimulation);
        patient.stimulations.add(stimulation);
        return id;
    }

    /** A plain notice from the medical team. Returns its id. */
    public synchronized long addNotice(String email, String text) {
        return addNotice(email, text, null, null);
    }

    /**
     * A notice with an action (MessageAction: "view-treatment", "view-consignes",
     * "view-covid-survey") and its arguments as JSON text ({"_date": "yyyy-MM-dd"},
     * {"_rdv_id": 12}, {"_rdv_id": 12, "sent": "0"}). Notices are dated now (Paris), each after
     * the one before, so the app's incremental sync never misses one. Returns its id.
     */
    public synchronized long addNotice(String email, String text, String action, String actionArgsJson) {
        Patient patient = patient(email);
        String date = nowParis();
        if (lastNoticeTime != null && date.compareTo(lastNoticeTime) <= 0) {
            date = LocalDateTime.parse(lastNoticeTime, DATE_TIME).plusSeconds(1).format(DATE_TIME);
        }
        lastNoticeTime = date;
        long id = nextId();
        JsonObject notice = new JsonObject();
        notice.addProperty("_id", id);
        notice.addProperty("_id_account", patient.id);
        notice.addProperty("_date", date);
        JsonObject doctor = patient.doctorId == null ? null : clinic.doctor(patient.doctorId);
        notice.addProperty("_id_doc", doctor == null ? 0 : number(doctor, "_id"));
        notice.addProperty("_docname", doctor == null ? "" : doctorName(doctor));
        notice.addProperty("_texte_app", text);
        notice.addProperty("_action_type", action);
        notice.addProperty("_action_args", actionArgsJson);
        patient.notices.add(notice);
        return id;
    }

    /** Whether the app has marked the notice read (msg-seen up to its date or later). */
    public synchronized boolean isNoticeSeen(String email, long noticeId) {
        Patient patient = patient(email);
        JsonObject notice = Clinic.byId(patient.notices, "_id", noticeId);
        if (notice == null) {
            throw new IllegalArgumentException("no notice " + noticeId);
        }
        return patient.noticesSeenUpTo != null && notice.get("_date").getAsString().compareTo(patient.noticesSeenUpTo) <= 0;
    }

    /** A discussion the team opens on a chat subject with a first message. Returns its id. */
    public synchronized int addChat(String email, int subjectId, String message) {
        Patient patient = patient(email);
        JsonObject subject = Clinic.byId(clinic.chatSubjects, "id", subjectId);
        if (subject == null) {
            throw new IllegalArgumentException("no chat subject " + subjectId + " in clinic.json");
        }
        Patient.Chat chat = startChat(patient, subject);
        addChatMessage(chat, 1, message, null, null);
        return chat.fields.get("id").getAsInt();
    }

    /** The team's reply in a discussion, from whoever it is addressed to. Returns the message id. */
    public synchronized int addChatReply(String email, int chatId, String text) {
        return addChatReply(email, chatId, text, null, null);
    }

    /**
     * The same from a given member of the team: title (p, d, inf, sec, sage, int, tech, bio) and
     * name.
     */
    public synchronized int addChatReply(String email, int chatId, String text, String title, String name) {
        Patient.Chat chat = patient(email).chat(chatId);
        if (chat == null) {
            throw new IllegalArgumentException("no discussion " + chatId);
        }
        return addChatMessage(chat, 1, text, title, name).get("id").getAsInt();
    }

    public synchronized void archiveChat(String email, int chatId) {
        Patient.Chat chat = patient(email).chat(chatId);
        if (chat == null) {
            throw new IllegalArgumentException("no discussion " + chatId);
        }
        chat.fields.addProperty("archived", 1);
    }

    /** The discussions (Chat keys), deleted ones with delete_patiente 1. */
    public synchronized List<JsonObject> getChats(String email) {
        List<JsonObject> chats = new ArrayList<>();
        for (Patient.Chat chat : patient(email).chats) {
            chats.add(chatForApp(chat));
        }
        return chats;
    }

    /** A discussion's messages (ChatMessage keys; sender 2 is the patient), oldest first. */
    public synchronized List<JsonObject> getChatMessages(String email, int chatId) {
        Patient.Chat chat = patient(email).chat(chatId);
        if (chat == null) {
            throw new IllegalArgumentException("no discussion " + chatId);
        }
        return copies(chat.messages);
    }

    public synchronized void setChatActive(boolean active) {
        clinic.chatActive = active;
    }

    /**
     * A file the team puts in the patient's binder, in a FileCategory (1 prescriptions ... 13
     * covid19), with its exam date (yyyy-MM-dd or null); not seen until the app says so. Returns
     * its id.
     */
    public synchronized long addFile(String email, int categoryId, String label, String fileName, byte[] content, String examDate) {
        if (Clinic.byId(clinic.fileCategories, "_id", categoryId) == null) {
            throw new IllegalArgumentException("no binder category " + categoryId);
        }
        return number(storeFile(patient(email), categoryId, label, fileName, content,
                examDate == null ? null : checkDate(examDate), false), "_id");
    }

    /** The binder's files (ServerMedicalRecordFile keys), deleted ones with _deleted 1. */
    public synchronized List<JsonObject> getFiles(String email) {
        return copies(patient(email).files);
    }

    public synchronized byte[] getFileContent(String email, long fileId) {
        return patient(email).fileContents.get(fileId);
    }

    /** The team removes a file from the patient's binder, as the app's own delete would. */
    public synchronized void removeFile(String email, long fileId) {
        JsonObject file = patient(email).file(fileId);
        if (file == null) {
            throw new IllegalArgumentException("no file " + fileId + " for " + email);
        }
        file.addProperty("_deleted", 1);
    }

    /** The ids the app deleted through DELETE mobi/classeur, in order. */
    public synchronized List<Long> getDeletedFileIds(String email) {
        return new ArrayList<>(patient(email).deletedFileIds);
    }

    /**
     * A paid subscription to a plan, active from today for the plan's months. Returns its id.
     */
    public synchronized long setSubscription(String email, long planId) {
        JsonObject plan = clinic.subscriptionPlan(planId);
        if (plan == null) {
            throw new IllegalArgumentException("no subscription plan " + planId + " in clinic.json");
        }
        return addSubscription(patient(email), planId, "active", LocalDate.now(), LocalDate.now().plusMonths(number(plan, "periode")));
    }

    /**
     * A paid subscription with its status (pending, active, expired, canceled) and dates
     * (yyyy-MM-dd). Returns its id.
     */
    public synchronized long setSubscription(String email, long planId, String status, String start, String end) {
        return addSubscription(patient(email), planId, status, LocalDate.parse(checkDate(start)), LocalDate.parse(checkDate(end)));
    }

    /** Whether this patient's card payments go through; declined until a test says so. */
    public synchronized void acceptPayments(String email, boolean accept) {
        patient(email).paymentsAccepted = accept;
    }

    public synchronized List<JsonObject> getSubscriptions(String email) {
        return copies(patient(email).subscriptions);
    }

    /** The orders started (get-signature): order_id_, planId, amount, status (pending, declined, paid). */
    public synchronized List<JsonObject> getOrders(String email) {
        return copies(new ArrayList<>(patient(email).orders.values()));
    }

    /** The version api/lastversion answers (clinic.json says 3.6.1, the app's own). */
    public synchronized void setLatestVersion(String version) {
        clinic.latestVersion = version;
    }

    // ---------------------------------------------------------------- state helpers

    private Patient newPatient(String email, String md5) {
        Patient patient = new Patient(nextId(), email, md5);
        patients.add(patient);
        return patient;
    }

    private Patient patientByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Patient patient : patients) {
            if (patient.email.equalsIgnoreCase(email.trim())) {
                return patient;
            }
        }
        return null;
    }

    private Patient patient(String email) {
        Patient patient = patientByEmail(email);
        if (patient == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return patient;
    }

    private long addPeriod(Patient patient, String day) {
        for (JsonObject period : patient.periods) {
            if (day.equals(period.get("_date").getAsString())) {
                return number(period, "_id");
            }
        }
        long id = nextId();
        JsonObject period = new JsonObject();
        period.addProperty("_id", id);
        period.addProperty("_id_dossier", patient.id);
        period.addProperty("_date", day);
        period.addProperty("_valide", 1);
        patient.periods.add(period);
        return id;
    }

    private long nextId() {
        return ++lastId;
    }

    private static String doctorName(JsonObject doctor) {
        return (stringOr(doctor, "_titre", "") + " " + stringOr(doctor, "_prenom", "") + " " + stringOr(doctor, "_nom", "")).trim();
    }

    // ---------------------------------------------------------------- JSON and text helpers

    /** A member as text, null when missing or JSON null. */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String stringOr(JsonObject object, String key, String fallback) {
        String value = string(object, key);
        return value == null ? fallback : value;
    }

    /** A member as a number (numbers or numeric strings, as Gson reads them); 0 when missing. */
    private static long number(JsonObject object, String key) {
        String value = string(object, key);
        return value == null ? 0 : parseLong(value);
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new StubExchange.ApiError(400, "not a number: " + value);
        }
    }

    private static boolean bool(JsonObject object, String key) {
        String value = string(object, key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static String requireText(JsonObject body, String key) {
        String text = string(body, key);
        if (text == null || text.trim().isEmpty()) {
            throw new StubExchange.ApiError(400, "the message is empty");
        }
        return text;
    }

    private static void copyMembers(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> member : from.entrySet()) {
            to.add(member.getKey(), member.getValue().deepCopy());
        }
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object.deepCopy());
        }
        return array;
    }

    private static List<JsonObject> copies(List<JsonObject> objects) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject object : objects) {
            result.add(object.deepCopy());
        }
        return result;
    }

    /** Lower case without accents, so "helene" finds "Hélène" as StringNorm does on the device. */
    private static String fold(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String safeFileName(String name, String fallback) {
        String safe = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() ? fallback : safe;
    }

    private static String contentTypeOf(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null && name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            type = "application/pdf";
        }
        return type == null ? "application/octet-stream" : type;
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String sha1(String text) {
        return hex("SHA-1", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- dates

    /** Today in the JVM's zone, which is the app's (the device's) in tests. */
    private static String today() {
        return LocalDate.now().format(DATE);
    }

    /** Now as yyyy-MM-dd HH:mm:ss in Paris: server_time_, notices, binder files. */
    private static String nowParis() {
        return LocalDateTime.now(PARIS).format(DATE_TIME);
    }

    /** Now as yyyy-MM-dd HH:mm:ss in UTC: Chat and ChatMessage read their dates as UTC. */
    private static String nowUtc() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }

    /** A yyyy-MM-dd date (a longer text is cut to its date), or null. */
    private static LocalDate parseDate(String text) {
        if (text == null || text.trim().length() < 10) {
            return null;
        }
        try {
            return LocalDate.parse(text.trim().substring(0, 10), DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String checkDate(String day) {
        LocalDate date = parseDate(day);
        if (date == null || day.trim().length() != 10) {
            throw new IllegalArgumentException("not a yyyy-MM-dd date: " + day);
        }
        return day.trim();
    }

    /**
     * A date-time as the app sends it (yyyy-MM-dd HH:mm:ss, yyyy-MM-dd HH:mm or yyyy-MM-dd) made
     * comparable as yyyy-MM-dd HH:mm:ss text; null when missing or unreadable.
     */
    private static String normaliseDateTime(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return t + " 00:00:00";
        }
        if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
            return t + ":00";
        }
        if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return t;
        }
        return null;
    }
}
