/*
 * Displays one person's survey page, patient or spouse, as a RecyclerView driven by SurveyAdapter.
 * The questions may arrive before or after the view is created. setSurveyQuestions keeps any
 * non-null list, and onCreateView builds the adapter from whatever list is stored, so either order
 * ends with the questions shown. Answers go from the rows to the SurveyListener delegate, not
 * through this fragment.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.SurveyQuestion;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders.SurveyListener;

public class SurveyFragment extends Fragment implements SurveyAdapter.Listener {

    RecyclerView surveyRecycleView;
    private LinearLayoutManager linearLayoutManager;

    private boolean isPatient;
    private SurveyListener delegate;

    private SurveyAdapter adapter;

    private List<SurveyQuestion> surveyQuestionsList;

    /**
     * Used when the system recreates the fragment; isPatient is then false and delegate null.
     */
    public SurveyFragment() {}

    SurveyFragment( boolean isPatient, SurveyListener delegate ) {
        this.isPatient = isPatient;
        this.delegate = delegate;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View view = layoutInflater.inflate(R.layout.fragment_survey_covid19,container, false);
        view.setBackgroundColor(getResources().getColor(R.color.color_primary_prod_staging));

        surveyRecycleView = view.findViewById(R.id.survey_recycle_view);
        linearLayoutManager = new LinearLayoutManager(getContext());
        surveyRecycleView.setLayoutManager(linearLayoutManager);

        adapter = new SurveyAdapter(surveyQuestionsList, delegate, getContext(), isPatient);
        surveyRecycleView.setAdapter(adapter);

        return view;
    }

    void setSurveyQuestions( List<SurveyQuestion> surveyQuestionsList) {

        // A null list is ignored, so the list already shown stays.
        if ( (surveyQuestionsList == null ) ) return ;
        this.surveyQuestionsList = surveyQuestionsList;

        // Without a view yet, the stored list is picked up later by onCreateView.
        if (adapter == null) return;


        adapter.setAdapterDataSource(surveyQuestionsList);
        // Detaching and reattaching the adapter and layout manager makes the RecyclerView rebuild
        // its rows from the new list.
        surveyRecycleView.setAdapter(null);
        surveyRecycleView.setLayoutManager(null);

        surveyRecycleView.setAdapter(adapter);
        surveyRecycleView.setLayoutManager(linearLayoutManager);

        adapter.notifyDataSetChanged();


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void passResult( Integer indexInQuestionList, boolean result ) {
        Log.d(String.valueOf(indexInQuestionList),"passResult: "+result);

    }


}
