/*
 * Maps survey row kinds to the int view types used by the RecyclerView adapter, and back.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19;

public enum SurveyViewHolderType {
    TYPE_HEADER(1),
    TYPE_ITEM(2) ,
    TYPE_FOOTER(3);

    private int rawValue;

    SurveyViewHolderType(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    static SurveyViewHolderType fromRawValue(int rawValue) {

        for (SurveyViewHolderType type : SurveyViewHolderType.values()) {
            if (type.getRawValue() == rawValue) { return type; }
        }

        // Returns null when no constant has the given value.
        return null;
    }
}
