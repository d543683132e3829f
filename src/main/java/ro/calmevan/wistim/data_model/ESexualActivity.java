package ro.calmevan.wistim.data_model;

import ro.calmevan.wistim.R;

/**
 * Lists sexual-activity frequency answers, each tied to a stored integer index from 0 to 4 and a
 * string resource for its label.
 */
public enum ESexualActivity {
    LESS_THAN_1_TIME_MONTH(0, R.string.less_than_1_time_month),
    _2_3_TIMES_MONTH(1, R.string._2_3_times_month),
    _1_TIME_WEEK(2, R.string._1_time_week),
    _2_3_TIMES_WEEK(3, R.string._2_3_times_week),
    MORE_THAN_3_TIMES_WEEK(4, R.string.more_than_3_times_week);

    int index;
    int string;

    ESexualActivity(int index, int string) {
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
     * Searches by the stored index rather than the ordinal; any index without a matching constant
     * returns null.
     */
    public static ESexualActivity get(int index) {
        for (ESexualActivity element : ESexualActivity.values()) {
            if (element.getIndex() == index)
                return element;
        }
        return null;
    }
}
