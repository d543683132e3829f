/*
 * Lists alcohol-frequency answers, each tied to a stored integer index and a string resource for
 * its label.
 */
package ro.calmevan.wistim.data_model;

import ro.calmevan.wistim.R;

public enum EAlcohol {
    NONE(0, R.string.info_0),
    _2_TO_4_TIMES_MONTH(1, R.string._2_to_4_time_alcohol_month),
    _1_TO_3_TIMES_WEEK(2, R.string._1_to_3_time_alcohol_week),
    _4_TO_6_TIMES_WEEK(3, R.string._4_to_6_time_alcohol_week),
    MORE_TIMES_DAY(4, R.string.many_time_alcohol_day);

    int index;
    int string;

    EAlcohol(int index, int string) {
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
     * Maps a stored index back to its constant by a linear search over all five; an index outside
     * 0 to 4 returns null, so callers must check.
     */
    public static EAlcohol get(int index) {
        for (EAlcohol element : EAlcohol.values()) {
            if (element.getIndex() == index)
                return element;
        }
        return null;
    }
}
