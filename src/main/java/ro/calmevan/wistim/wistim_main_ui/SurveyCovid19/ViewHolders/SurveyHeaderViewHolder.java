/*
 * Header row of the survey list that fills its title from a format string with a title word and a
 * name taken from the global WistimApp.profile.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;

public class SurveyHeaderViewHolder extends RecyclerView.ViewHolder {

    TextView infoText;

    public SurveyHeaderViewHolder(@NonNull View itemView,boolean isMrs, Context context) {
        super(itemView);

        Resources resources = context.getResources();

        String patientName = WistimApp.profile.getPatient().getFullName();
        String conjointName = WistimApp.profile.getConjoint().getFullName();

        infoText = itemView.findViewById(R.id.header_title_text);
        // When isMrs is true, the title reads Mrs with the patient's name; when false, Mr with the
        // conjoint's name. The profile, patient and conjoint are dereferenced directly, so they
        // must be loaded before the holder is built.
        infoText.setText(String.format(resources.getString(R.string.survey_header_title),resources.getString(isMrs ? R.string.Mrs : R.string.Mr) , !isMrs ? conjointName : patientName));

    }



}
