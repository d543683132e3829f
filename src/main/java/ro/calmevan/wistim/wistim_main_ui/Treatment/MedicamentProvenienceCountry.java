/*
 * Countries a medicament can come from, each paired with a three-letter code used as its raw
 * value.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment;

public enum MedicamentProvenienceCountry {
    /**
     *  Medicament provenience country enum
     */
    FRANCE("FRA"),
    ENGLAND("GBR"),
    BELGIUM("BEL"),
    SPAIN("ESP");

    private String rawValue;

    MedicamentProvenienceCountry(String rawValue) { this.rawValue = rawValue; }

    public String getRawValue() { return this.rawValue; }

    /**
     * Returns the constant whose code equals raw exactly and case-sensitively, so "FRA" gives
     * FRANCE while "fra", an unknown code or null gives null.
     */
    public static MedicamentProvenienceCountry fromRawValue(String raw) {
        MedicamentProvenienceCountry[] countries = MedicamentProvenienceCountry.values();
        for (MedicamentProvenienceCountry c : countries) {
            if (c.rawValue.equals(raw)) {
                return c;
            }
        }
        return null;
    }
}
