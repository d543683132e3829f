/*
 * Lists weekly sport-time answers, each pairing a stored index with a label resource.
 */
package ro.calmevan.wistim.data_model;

import ro.calmevan.wistim.R;

public enum ESporting {
    NONE(0, R.string.info_0),
    LESS_THAN_1H_WEEK(1, R.string.less_than_1h_week),
    _1H_WEEK(2, R.string._1h_week),
    _2H_3H_WEEK(3, R.string._2h_3h_week),
    MORE_THAN_3H_WEEK(4, R.string.more_than_3h_week);

    int index;
    int string;

    ESporting(int index, int string) {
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
     * Searches by the stored index, which here matches declaration order; unknown indexes return
     * null rather than throwing.
     */
    public static ESporting get(int index) {
        for (ESporting element : ESporting.values()) {
            if (element.getIndex() == index)
                return element;
        }
        return null;
    }
}
