/*
 * Survey question row with a yes and a no checkbox that act as a two-way choice. setQuestion
 * stores the bound question and shows its number and text. A tap on either box goes through
 * setCheckboxesState, which sets both boxes and reports the answer under the question's id to the
 * SurveyListener. setCheckboxesColor tints both boxes with one checked and one default colour.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.SurveyQuestion;

public class SurveyItemViewHolder extends RecyclerView.ViewHolder {

    private TextView questionTextView;
    private TextView yesTextView;
    private TextView noTextView;
    private CheckBox yesCheckbox;
    private CheckBox noCheckbox;

    private SurveyQuestion question;

    private SurveyListener delegate;

    public SurveyItemViewHolder(@NonNull View itemView, final SurveyListener delegate) {
        super(itemView);

        questionTextView = itemView.findViewById(R.id.survey_question_text_view);
        yesTextView = itemView.findViewById(R.id.survey_item_yes_text_view);
        noTextView = itemView.findViewById(R.id.survey_item_no_text_view);
        yesCheckbox = itemView.findViewById(R.id.survey_item_yes_checkbox);
        noCheckbox = itemView.findViewById(R.id.survey_item_no_checkbox);

        this.delegate = delegate;

        // Each box maps to a fixed state, yes to 1 and no to 0, so tapping an already checked box
        // reports the same answer again instead of clearing it.
        yesCheckbox.setOnClickListener(view -> setCheckboxesState(1));
        noCheckbox.setOnClickListener(view -> setCheckboxesState(0));

    }

    /**
     * Must run before any tap or any call with state 1 or 0, since those read the stored
     * question's id.
     */
    public void setQuestion(SurveyQuestion question) {
        this.question = question;
        String qtnText = question.getId() + ". " + question.getQuestionText();
        questionTextView.setText(qtnText);
    }

    /**
     * Sets the state of checkboxes
     *
     * @param state - 1 = yes chk state; 0 = no chk state; other values = no chk is checked
     */
    public void setCheckboxesState(int state) {
        if (state == 1) {
            yesCheckbox.setChecked(true);
            noCheckbox.setChecked(false);
            // we have the result of the question
            delegate.resultOfQuestion(question.getId(), true);
        } else if (state == 0) {
            yesCheckbox.setChecked(false);
            noCheckbox.setChecked(true);
            // we have the result of the question
            delegate.resultOfQuestion(question.getId(), false);
        } else {
            yesCheckbox.setChecked(false);
            noCheckbox.setChecked(false);
        }
    }

    /**
     * colors[0] applies when a box is checked and colors[1] in every other state; the empty state
     * set matches anything, so it has to stay last.
     */
    public void setCheckboxesColor(int colors[]) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{}  // default
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        CompoundButtonCompat.setButtonTintList(yesCheckbox, colorStateList);
        CompoundButtonCompat.setButtonTintList(noCheckbox, colorStateList);
    }


}
