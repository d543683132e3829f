package ro.calmevan.wistim.base;

import androidx.fragment.app.Fragment;

/**
 * Common superclass of the main screen's tab fragments; it adds nothing to Fragment yet.
 */
public class BaseFragment extends Fragment {
}
