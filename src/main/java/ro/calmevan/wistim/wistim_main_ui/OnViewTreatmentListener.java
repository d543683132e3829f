/*
 * Callback through which a screen asks its host to show the treatment for a date.
 */
package ro.calmevan.wistim.wistim_main_ui;

import java.util.Date;

public interface OnViewTreatmentListener {
    void onViewTreatment(Date date);
}
