/*
 * Feeds a survey page's RecyclerView with a header row, one row per question and a footer row,
 * each built by its own view holder type. The header and footer are told whether the page is for
 * the patient. Question rows get the SurveyListener, which is asked on each bind for the stored
 * answer to that question. The question list can be swapped through setAdapterDataSource, after
 * which the caller must refresh the view.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.SurveyQuestion;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders.SurveyFooterViewHolder;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders.SurveyHeaderViewHolder;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders.SurveyItemViewHolder;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders.SurveyListener;

public class SurveyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by SurveyFragment; nothing in this adapter calls it.
     */
    interface Listener {
        void passResult( Integer indexInQuestionList, boolean result );

    }

    private List<SurveyQuestion> surveyQuestionsList;
    private SurveyListener delegate;
    private Context context;
    private boolean isPatient;


    /**
     * questionsList may be null, which gives zero rows.
     */
    SurveyAdapter( List<SurveyQuestion> questionsList, SurveyListener delegate, Context context, boolean isPatient) {
        this.surveyQuestionsList = questionsList;
        this.delegate = delegate;
        this.context = context;
        this.isPatient = isPatient;
    }

    void setAdapterDataSource( List<SurveyQuestion> questionsList ) {
        this.surveyQuestionsList = questionsList;
    }

    @Override
    public RecyclerView.ViewHolder  onCreateViewHolder( ViewGroup parent, int viewType) {
        // Raw view type values come from getItemViewType, so each one is one of the three enum
        // values.
        SurveyViewHolderType type = SurveyViewHolderType.fromRawValue(viewType);

        switch (type) {
            case TYPE_HEADER:

                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_item_survey_covid, parent, false);

                return new SurveyHeaderViewHolder(headerView, isPatient, context);

            case TYPE_ITEM:

                View bodyView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_survey_covid, parent, false);

                return new SurveyItemViewHolder(bodyView, delegate);

            case TYPE_FOOTER:

                View footerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.footer_item_survey_covid, parent, false);

                return new SurveyFooterViewHolder(footerView, delegate, isPatient);

        }

         throw new RuntimeException("there is no type that matches the type "
                 + viewType + " + make sure your using types correctly");

    }

    @Override
    public int getItemViewType(int position) {
        // With 3 questions, position 0 is the header, 1–3 are questions and 4 is the footer.
        if (position == 0 ) return SurveyViewHolderType.TYPE_HEADER.getRawValue();
        else if (position == surveyQuestionsList.size() + 1) return SurveyViewHolderType.TYPE_FOOTER.getRawValue();
        else return SurveyViewHolderType.TYPE_ITEM.getRawValue();
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int i) { // i is the position
        if (holder instanceof SurveyItemViewHolder) {

            SurveyItemViewHolder questionViewHolder = (SurveyItemViewHolder) holder;
            // Row positions are shifted by one for the header, so position 1 shows the first
            // question.
            SurveyQuestion currentQuestion = surveyQuestionsList.get(i - 1);
            questionViewHolder.setQuestion(currentQuestion);
            // Looked up by the question's id rather than its list position. The result, -1, 0 or
            // 1, is passed to setCheckboxesState.
            int checkedBoxState = delegate.questionCheckedState(currentQuestion.getId());
            questionViewHolder.setCheckboxesState(checkedBoxState);
            // Patient rows use dark red for both colors; spouse rows use the accent color.
            if (isPatient) {
                int[] colors = {context.getResources().getColor(R.color.color_dark_red), context.getResources().getColor(R.color.color_dark_red)};
                questionViewHolder.setCheckboxesColor(colors);
            }
            else {
                int[] colors = {context.getResources().getColor(R.color.color_accent_prod), context.getResources().getColor(R.color.color_accent_prod)};
                questionViewHolder.setCheckboxesColor(colors);
            }
        }
    }

    // we want + 2 for header and footer
    @Override
    public int getItemCount() {
        // Returns 0 before any questions arrive, so neither header nor footer shows; with 3
        // questions it gives 5 rows.
        return surveyQuestionsList == null ? 0 : surveyQuestionsList.size() + 2;
    }
}
