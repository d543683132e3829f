package ro.calmevan.wistim.wistim_main_ui.Treatment.AlternativeTreatment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.AlternativeMedicament;

/**
 * Lists the medicaments that may be taken instead of one of the day's treatment, each with its
 * photo and, when it has one, its video.
 */
public class AlternativeTreatmentFragment extends Fragment {

    private static final String ARG_ALTERNATIVES = "alternatives";

    /**
     * Set by ButterKnife in onCreateView and cleared in onDestroyView.
     */
    ListView alternativeRecycleView;

    private Unbinder unbinder;

    /**
     * The list travels in the arguments (AlternativeMedicament is Serializable), so a fragment
     * rebuilt by the system shows it again.
     */
    public static AlternativeTreatmentFragment newInstance(List<AlternativeMedicament> alternatives) {
        AlternativeTreatmentFragment fragment = new AlternativeTreatmentFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList, which is Serializable whatever list type the caller passed;
        // later changes to the caller's list do not reach the fragment.
        args.putSerializable(ARG_ALTERNATIVES, new ArrayList<>(alternatives));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alternative_treatment, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The adapter gets the activity, so the video it opens starts from an activity context.
        AlternativeTreatmentAdapter adapter = new AlternativeTreatmentAdapter(getActivity());
        // The unchecked cast reads back the ArrayList that newInstance stored under this key.
        adapter.setItems((List<AlternativeMedicament>) getArguments().getSerializable(ARG_ALTERNATIVES));
        alternativeRecycleView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view on the back stack, so the bound fields are cleared
        // here.
        unbinder.unbind();
    }
}
