/*
 * Turns a JSON dosage record into two display strings, a dosage text and a schedule text, with the
 * layout picked by a type code passed alongside the JSON. Instances come only from the static
 * parse method, since the constructor is private; the getters and setters just hold the two
 * strings. Each case reads all the keys it needs before setting anything, so a missing required
 * key leaves both fields null instead of failing.
 */
package ro.calmevan.wistim.data_model;

import android.content.Context;

import org.json.JSONObject;

import ro.calmevan.wistim.R;

public class DosageAndSchedule {
    private static final String TAG = "DosageAndSchedule";

    /**
     * A field stays null when the chosen code does not fill it; code "1" never sets schedule.
     */
    String dosage;
    String schedule;

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    private DosageAndSchedule() {
    }

    /**
     * Returns null when the JSON cannot be parsed or dosageSchedule is null, because both throw
     * outside the per-case catches; an unrecognised code gives an object holding two empty
     * strings.
     */
    public static DosageAndSchedule parse(Context context, String json, String dosageSchedule) {
        DosageAndSchedule dosageAndSchedule = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            switch (dosageSchedule) {
                case "1":
                    dosageAndSchedule = new DosageAndSchedule();
                    try {
                        // getString throws when a key is absent, so "dose" and "unite" are both
                        // required; the catch then returns the object with its fields still null.
                        String dose = jsonObject.getString("dose");
                        String units = jsonObject.getString("unite");
                        dosageAndSchedule.setDosage(dose + " " + units);
                        return dosageAndSchedule;
                    } catch (Exception ignored) {
                        return dosageAndSchedule;
                    }
                case "3":
                    dosageAndSchedule = new DosageAndSchedule();
                    try {
                        String dose = jsonObject.getString("dose");
                        String units = jsonObject.getString("unite");
                        String hour = jsonObject.getString("hour");
                        String minutes = jsonObject.getString("mn");
                        // Fills in an empty minute value, so hour "8" with mn "" renders as "à
                        // 8h00".
                        if (minutes == null || minutes.length() == 0)
                            minutes = "00";
                        dosageAndSchedule.setDosage(dose + " " + units);
                        dosageAndSchedule.setSchedule("à " + hour + "h" + minutes);
                        return dosageAndSchedule;
                    } catch (Exception ignored) {
                        return dosageAndSchedule;
                    }
                case "4":
                    dosageAndSchedule = new DosageAndSchedule();
                    try {
                        String dose = jsonObject.getString("dose");
                        String units = jsonObject.getString("unite");
                        // Unlike "dose" and "unite", "change" is optional and becomes an empty
                        // schedule when absent.
                        String change = jsonObject.has("change") ? jsonObject.getString("change") : "";
                        dosageAndSchedule.setDosage(dose + " " + units);
                        dosageAndSchedule.setSchedule(change);
                        return dosageAndSchedule;
                    } catch (Exception ignored) {
                        return dosageAndSchedule;
                    }
                // Codes "2" and "5" share one layout that lists up to three daily doses, each
                // optional, always in the order morning, lunch, evening, whatever their order in
                // the JSON.
                case "2":
                case "5":
                    dosageAndSchedule = new DosageAndSchedule();
                    try {
                        String matin = jsonObject.has("matin") ? jsonObject.getString("matin") : null;
                        String matinUnite = jsonObject.has("unite_m") ? jsonObject.getString("unite_m") : null;
                        String soir = jsonObject.has("soir") ? jsonObject.getString("soir") : null;
                        String soirUnite = jsonObject.has("unite_s") ? jsonObject.getString("unite_s") : null;
                        String midi = jsonObject.has("midi") ? jsonObject.getString("midi") : null;
                        String midiUnite = jsonObject.has("unite_midi") ? jsonObject.getString("unite_midi") : null;
                        // Only the amount decides whether a part is shown; a part counts when its
                        // amount is present and non-empty.
                        boolean dosMatin = matin != null && !matin.isEmpty();
                        boolean dosSoir = soir != null && !soir.isEmpty();
                        boolean dosMidi = midi != null && !midi.isEmpty();
                        String dosage = "";
                        if (dosMatin) {
                            dosage += matin + " " + matinUnite + " " + context.getString(R.string.day_part_morning) + "\n";
                        }
                        if (dosMidi) {
                            dosage += midi + " " + midiUnite + " " + context.getString(R.string.day_part_lunch) + "\n";
                        }
                        if (dosSoir) {
                            dosage += soir + " " + soirUnite + " " + context.getString(R.string.day_part_evening) + "\n";
                        }
                        // Drops the newline after the last part, so morning "1" and evening "2",
                        // both with unit "cp", give two lines with no trailing break. With no part
                        // present the string is empty, substring throws, and the catch returns the
                        // object with dosage unset.
                        dosageAndSchedule.setDosage(dosage.substring(0, dosage.length() - 1));
                        return dosageAndSchedule;
                    } catch (Exception ignored) {
                        return dosageAndSchedule;
                    }
            }
            dosageAndSchedule = new DosageAndSchedule();
            dosageAndSchedule.setDosage("");
            dosageAndSchedule.setSchedule("");
        } catch (Exception ignored) {
        }
        return dosageAndSchedule;
    }
}
