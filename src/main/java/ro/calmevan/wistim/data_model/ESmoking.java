package ro.calmevan.wistim.data_model;

import ro.calmevan.wistim.R;

/**
 * Lists daily cigarette-count answers, each with a stored index and a label resource; index 0 uses
 * the same info_0 label as the NONE entries of the alcohol and sport enums.
 */
public enum ESmoking {
    NONE(0, R.string.info_0),
    LESS_THAN_10_CIG_DAY(1, R.string.less_than_10_cig_day),
    _10_TO_20_CIG_DAY(2, R.string._10_to_20_cig_day),
    _20_TO_30_CIG_DAY(3, R.string._20_to_30_cig_day),
    MORE_THAN_30_CIG_DAY(4, R.string.more_than_30_cig_day);

    int index;
    int string;

    ESmoking(int index, int string) {
        this.index = index;
        this.string = string;
    }

    public int getIndex() {
        return index;
    }

    public int getString() {
        return string;
    }

    /**
     * Returns null for any index other than 0 to 4.
     */
    public static ESmoking get(int index) {
        for (ESmoking element : ESmoking.values()) {
            if (element.getIndex() == index)
                return element;
        }
        return null;
    }
}
