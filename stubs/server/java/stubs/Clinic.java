/*
 * Part of the stand-in for the app's backend, which can't be had here: what the clinic side
 * holds, read from stubs/server/clinic.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The clinic's data: doctors, centres, the medicament catalogue and its categories, information
 * sheets and their categories, doctor documents, chat subjects and FAQ, survey questions, binder
 * categories, subscription plans, the terms pages, and the files served at file/?path=. Each
 * object keeps the app's JSON keys, so answers copy it as it is; the few keys of the stand-in's
 * own (a doctor's "ri_witness" and "accepts_directly", a medicament's "alternatives") are read
 * here and left out of what is sent.
 */
final class Clinic {

    /** Where the file is read from when the system property does not say: the project root's. */
    static final String DEFAULT_FILE = "stubs/server/clinic.json";
    /** System property naming another clinic file. */
    static final String FILE_PROPERTY = "wistim.stubs.clinic";

    final JsonObject centres;
    final List<JsonObject> doctors;
    final List<JsonObject> medicamentCategories;
    final List<JsonObject> medicaments;
    final List<JsonObject> infoFileCategories;
    final List<JsonObject> infoFiles;
    final List<JsonObject> doctorDocuments;
    final List<JsonObject> chatSubjects;
    final List<JsonObject> faq;
    final List<JsonObject> surveyQuestions;
    final List<JsonObject> fileCategories;
    final List<JsonObject> subscriptionPlans;
    final String ponctionLabel;
    final JsonObject pages;
    /** Files by the path the app asks for at file/?path=, photos uploaded later included. */
    final Map<String, byte[]> files = new HashMap<>();
    boolean chatActive;
    String latestVersion;

    private Clinic(JsonObject root) {
        centres = root.getAsJsonObject("centres");
        doctors = objects(root, "doctors");
        medicamentCategories = objects(root, "medicament_categories");
        medicaments = objects(root, "medicaments");
        infoFileCategories = objects(root, "info_file_categories");
        infoFiles = objects(root, "info_files");
        doctorDocuments = objects(root, "doctor_documents");
        chatSubjects = objects(root, "chat_subjects");
        faq = objects(root, "faq");
        surveyQuestions = objects(root, "survey_questions");
        fileCategories = objects(root, "file_categories");
        subscriptionPlans = objects(root, "subscription_plans");
        ponctionLabel = root.get("ponction_label").getAsString();
        pages = root.getAsJsonObject("pages");
        chatActive = root.get("chat_active").getAsBoolean();
        latestVersion = root.get("latest_version").getAsString();

        JsonObject blobs = root.getAsJsonObject("blobs");
        for (Map.Entry<String, JsonElement> file : root.getAsJsonObject("files").entrySet()) {
            JsonObject blob = blobs.getAsJsonObject(file.getValue().getAsString());
            byte[] bytes = blob.has("base64")
                    ? Base64.getDecoder().decode(blob.get("base64").getAsString())
                    : blob.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
            files.put(file.getKey(), bytes);
        }
    }

    /**
     * Reads the file named by the system property wistim.stubs.clinic, else
     * stubs/server/clinic.json from the working directory (the project root under Maven).
     */
    static Clinic load() throws IOException {
        return load(Paths.get(System.getProperty(FILE_PROPERTY, DEFAULT_FILE)));
    }

    static Clinic load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Clinic(StubExchange.GSON.fromJson(reader, JsonObject.class));
        }
    }

    private static List<JsonObject> objects(JsonObject root, String key) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray(key)) {
            result.add(element.getAsJsonObject());
        }
        return Collections.unmodifiableList(result);
    }

    JsonObject doctor(long id) {
        return byId(doctors, "_id", id);
    }

    JsonObject medicament(long id) {
        return byId(medicaments, "_id", id);
    }

    JsonObject subscriptionPlan(long id) {
        return byId(subscriptionPlans, "id", id);
    }

    boolean hasCentre(long id) {
        return centres.has(String.valueOf(id));
    }

    /**
     * A doctor as the app reads it (data_model.Doctor): the stand-in's own flags left out.
     */
    static JsonObject doctorForApp(JsonObject doctor) {
        if (doctor == null) {
            return null;
        }
        JsonObject copy = doctor.deepCopy();
        copy.remove("ri_witness");
        copy.remove("accepts_directly");
        return copy;
    }

    /**
     * A catalogue medicament as the app reads it (data_model.Medicament), without the ids of its
     * alternatives.
     */
    static JsonObject medicamentForApp(JsonObject medicament) {
        JsonObject copy = medicament.deepCopy();
        copy.remove("alternatives");
        return copy;
    }

    /**
     * The catalogue ids offered instead of a medicament.
     */
    List<Long> alternativesOf(JsonObject medicament) {
        List<Long> ids = new ArrayList<>();
        JsonArray alternatives = medicament.getAsJsonArray("alternatives");
        if (alternatives != null) {
            for (JsonElement id : alternatives) {
                ids.add(id.getAsLong());
            }
        }
        return ids;
    }

    /**
     * The terms ("cgupatiente") or privacy ("rgpd") page in the language asked for, else in
     * English; null for an unknown page.
     */
    String page(String name, String language) {
        JsonObject page = pages.getAsJsonObject(name);
        if (page == null) {
            return null;
        }
        JsonElement html = language != null ? page.get(language.toLowerCase()) : null;
        return (html != null ? html : page.get("en")).getAsString();
    }

    static JsonObject byId(List<JsonObject> objects, String key, long id) {
        for (JsonObject object : objects) {
            if (object.has(key) && object.get(key).getAsLong() == id) {
                return object;
            }
        }
        return null;
    }
}
