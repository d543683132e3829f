/*
 * Enumerates the kinds of medical document a file can belong to, each carrying a numeric index, a
 * label string resource and two icon drawables, one opaque and one transparent. get maps a stored
 * index back to its constant.
 */
package ro.calmevan.wistim.data_model;

import ro.calmevan.wistim.R;

public enum FileCategory {
    PRESCRIPTIONS(1, R.string.prescriptions, R.drawable.ic_prescriptions, R.drawable.ic_prescriptions_transparent),
    ECHOGRAPHY(2, R.string.echographies, R.drawable.ic_echographie, R.drawable.ic_echographie_transparent),
    HORMONE_LEVELS(3, R.string.hormone_levels, R.drawable.ic_dosages_hormons, R.drawable.ic_dosages_hormons_transparent),
    SPERMIOLOGY(4, R.string.spermiology, R.drawable.ic_spermiologie, R.drawable.ic_spermiologie_transparent),
    SEROLOGY_WOMAN(5, R.string.serology_woman, R.drawable.ic_serologie_mme, R.drawable.ic_serologie_mme_transparent),
    SEROLOGY_MAN(6, R.string.serology_man, R.drawable.ic_serologie_ms, R.drawable.ic_serologie_ms_transparent),
    HYSTEROSALPINGOGRAPHY(7, R.string.hysterosalpingography, R.drawable.ic_hysteroscopie, R.drawable.ic_hysteroscopie_transparent),
    GENETIC(8, R.string.genetic, R.drawable.ic_genetique, R.drawable.ic_genetique_transparent),
    REPORTS(9, R.string.reports, R.drawable.ic_cr, R.drawable.ic_cr_transparent),
    CONSENT(10, R.string.consent, R.drawable.ic_consent, R.drawable.ic_consent_transparent),
    /**
     * Indexes are neither consecutive nor in declaration order: COVID19 has 13 but comes before
     * OTHERS with 11, and no constant has 12, so values() order differs from index order.
     */
    COVID19(13, R.string.covid19, R.drawable.ic_covid19, R.drawable.ic_covid19_transparent),
    OTHERS(11, R.string.others, R.drawable.ic_autre_examens, R.drawable.ic_autre_examens_transparent);

    int index;
    int stringRes;
    int drawableRes;
    int drawableTransparentRes;

    FileCategory(int index, int stringRes, int drawableRes, int drawableTransparentRes) {
        this.index = index;
        this.stringRes = stringRes;
        this.drawableRes = drawableRes;
        this.drawableTransparentRes = drawableTransparentRes;
    }

    public int getIndex() {
        return index;
    }

    public int getStringRes() {
        return stringRes;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getDrawableTransparentRes() {
        return drawableTransparentRes;
    }

    /**
     * Linear search over all twelve constants by index; a value with no constant, such as 0 or 12,
     * returns null.
     */
    public static FileCategory get(int value) {
        for (FileCategory category : FileCategory.values()) {
            if (category.getIndex() == value)
                return category;
        }
        return null;
    }
}
