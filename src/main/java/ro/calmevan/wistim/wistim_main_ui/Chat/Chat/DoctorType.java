/*
 * Maps each short code to a constant and to the string resource of its title, which the adapter
 * shows before a doctor's name. fromRawValue scans all constants and returns null for an unknown
 * or null code; for example, "p" gives PROFESSOR.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import ro.calmevan.wistim.R;

public enum DoctorType {
    PROFESSOR ("p", R.string.professor),
    CLINICIAN ("d", R.string.clinician),
    NURSE ("inf", R.string.nurse),
    SECRETARY ("sec", R.string.secretary),
    MIDWIFE ("sage", R.string.midwife),
    INTERN ("int", R.string.intern),
    LAB_TECHNICIAN ("tech", R.string.lab_technician),
    BIOLOGIST ("bio", R.string.biologist);

    private String rawValue;
    private int titleInt;

    DoctorType(String rawValue, int titleInt) {
        this.rawValue = rawValue;
        this.titleInt = titleInt;
    }
    public String getRawValue() {
        return this.rawValue;
    }

    public int getTitleInt() {
        return this.titleInt;
    }

    public static DoctorType fromRawValue(String rawValue) {
        for (DoctorType it : values()) {
            // An exact, case-sensitive match, so "P" finds nothing.
            if (it.getRawValue().equals(rawValue)) {
                return it;
            }
        }
        return null;
    }

}
