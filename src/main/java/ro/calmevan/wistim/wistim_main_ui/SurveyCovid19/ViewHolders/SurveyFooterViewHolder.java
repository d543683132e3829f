/*
 * Footer row of the survey list that forwards presses of its previous and next buttons to a
 * SurveyListener and shows the back-button area only while the survey is not yet completed.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;

public class SurveyFooterViewHolder extends RecyclerView.ViewHolder {

    public SurveyFooterViewHolder(@NonNull View itemView,SurveyListener delegate,boolean isSurveyCompleted) {
        super(itemView);

        Button previousButton = itemView.findViewById(R.id.previous_button);
        Button nextButton = itemView.findViewById(R.id.next_button);
        LinearLayout backButtonLayout = itemView.findViewById(R.id.back_button_linear_layout);

        previousButton.setOnClickListener(v -> delegate.previousButtonPressed());
        nextButton.setOnClickListener(v -> delegate.nextButtonPressed());
        // The completion flag is read once, at construction, so a footer built before the survey
        // finishes keeps its back area visible until a new holder is created.
        backButtonLayout.setVisibility(isSurveyCompleted ? View.GONE : View.VISIBLE);

    }
}
