/*
 * Maps the server's sex codes "0" and "1" to MALE and FEMALE, each with a display string resource.
 */
package ro.calmevan.wistim.data_model;

import java9.util.stream.Stream;

import ro.calmevan.wistim.R;

public enum Sex {
    MALE("0", R.string.sex_male),
    FEMALE("1", R.string.sex_female);

    String id;
    int stringRes;

    Sex(String id, int stringRes) {
        this.id = id;
        this.stringRes = stringRes;
    }

    public int getStringRes() {
        return stringRes;
    }

    public String getId() {
        return id;
    }

    /**
     * Compares codes exactly; null or unknown code gives null.
     */
    public static Sex fromId(String id) {
        return Stream.of(Sex.values())
                .filter(s -> s.id.equals(id))
                .findFirst().orElse(null);
    }
}
