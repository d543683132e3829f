/*
 * Lets the user search all visible info files held locally. On creation it loads every file, drops
 * hidden ones, sorts the rest by their category's order and then by their own order, and hands the
 * list to the adapter once. Each text change stores the query and restarts a 500 ms delay, after
 * which the adapter is filtered and a "no results" label fades in if nothing matches. Tapping a
 * result hides the keyboard and opens that file's detail fragment on the back stack.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.custom_widgets.SpaceItemDecoration;
import ro.calmevan.wistim.data_model.InfoFile;
import ro.calmevan.wistim.data_model.InfoFileCategory;
import ro.calmevan.wistim.data_sets.InfoFileCategoriesDS;
import ro.calmevan.wistim.data_sets.InfoFilesDS;
import ro.calmevan.wistim.utils.ItemClickSupport;

public class InfoFilesSearchFragment extends Fragment implements SearchView.OnQueryTextListener
{
    @BindView(R.id.searchView)
    public SearchView searchView;
    @BindView(R.id.recycler_view_files)
    public RecyclerView recyclerView;
    private Unbinder unbinder;

    @BindView(R.id.txt_no_results)
    public TextView textViewNoResults;

    private InfoFilesAdapter recyclerViewAdapter;
    /**
     * Latest search text; the search runnable reads it when it fires, not when it is posted.
     */
    private String query = "";
    /**
     * The keyboard is forced open only on the first resume of this instance; later resumes leave
     * it alone.
     */
    private boolean showKeyboard = true;
    private Handler handler = new Handler();
    /**
     * Filters the adapter with the current query. An empty result fades the label from transparent
     * to opaque over 500 ms; otherwise the label is hidden but keeps its layout space.
     */
    private Runnable search = new Runnable() {
        @Override
        public void run() {
            recyclerViewAdapter.setFilter(query);
            if (recyclerViewAdapter.getItemCount() == 0) {
                textViewNoResults.setAlpha(0);
                textViewNoResults.setVisibility(View.VISIBLE);
                textViewNoResults.animate().alpha(1.0f).setDuration(500L);
            } else {
                textViewNoResults.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        recyclerViewAdapter = new InfoFilesAdapter(this.getActivity());

        List<InfoFileCategory> categories = InfoFileCategoriesDS.getInstance().getAll();
        // Index of categories by id so the comparator can find each file's category without
        // scanning the list.
        final LongSparseArray<InfoFileCategory> categoriesById = new LongSparseArray<>(categories.size());
        for (int i = 0, total = categories.size(); i < total; i++)
        {
            InfoFileCategory category = categories.get(i);
            categoriesById.put(category.getId(), category);
        }

        List<InfoFile> files = InfoFilesDS.getInstance().getAll();
        // Hidden files are removed in place, so this relies on the list from getAll supporting
        // remove.
        for (Iterator<InfoFile> iterator = files.iterator(); iterator.hasNext(); )
        {
            InfoFile file = iterator.next();
            if (!file.isVisible())
            {
                iterator.remove();
            }
        }
        // Files whose category id is not found sort first. Then categories go by display order,
        // highest first, with ties broken by higher id. Inside one category, files go by display
        // order, highest first, then by higher id.
        Collections.sort(files, new Comparator<InfoFile>()
        {
            @Override
            public int compare(InfoFile first, InfoFile second)
            {
                InfoFileCategory category1 = categoriesById.get(first.getCategoryId());
                InfoFileCategory category2 = categoriesById.get(second.getCategoryId());
                if (category1 == null)
                    return category2 == null ? 0 : -1;
                if (category2 == null)
                    return 1;
                // A reference comparison is enough here, because both lookups come from the same
                // map and one id always gives the same object.
                if (category1 != category2)
                {
                    if (category1.getDisplayOrder() != category2.getDisplayOrder())
                    {
                        // Example: first in a category of order 2 and second in one of order 5
                        // gives 5 - 2 = 3, so the files of the order-5 category come first.
                        return (int) (category2.getDisplayOrder() - category1.getDisplayOrder());
                    }
                    else
                    {
                        return (int) (category2.getId() - category1.getId());
                    }
                }
                if (first.getDisplayOrder() != second.getDisplayOrder())
                {
                    return (int) (second.getDisplayOrder() - first.getDisplayOrder());
                }
                else
                {
                    return (int) (second.getId() - first.getId());
                }
            }
        });
        recyclerViewAdapter.setItems(files);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ((WistimActivity) getActivity()).setToolbarTitle (R.string.info_files, R.drawable.ic_info_files_transparent);

        View view = inflater.inflate(R.layout.fragment_info_files_search, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Text changes drive the debounced search through onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        // The layout can't set it: app:layoutManager is not read in this build.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerViewAdapter);
        int margin = getResources ().getDimensionPixelSize(R.dimen.margin_large);
        recyclerView.addItemDecoration(new SpaceItemDecoration(margin));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v)
            {
                // Hides the keyboard before leaving, so it does not stay open over the detail
                // screen.
                InputMethodManager imm = (InputMethodManager) getActivity ().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }

                InfoFile file = recyclerViewAdapter.getItem(position);
                viewInfoFileDetails(file);
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Focuses the search box and forces the keyboard up once; clearing the flag keeps a return
        // from the details from reopening it.
        if (showKeyboard)
        {
            searchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            showKeyboard = false;
        }
    }

    private void viewInfoFileDetails(InfoFile file)
    {
        Bundle args = new Bundle();
        args.putLong("infoFileId", file.getId());
        FragmentActivity activity = getActivity();
        // Opens the same detail fragment, with the same "infoFileId" argument and back-stack
        // entry, as InfoFilesFragment.
        String fragmentName = InfoFileFragment.class.getName();
        Fragment fragment = Fragment.instantiate(activity, fragmentName, args);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content, fragment)
                .addToBackStack(fragmentName)
                .commit();
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // Returning false leaves submit to the SearchView's default handling; results come only
        // from the text-change path.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Each change cancels the pending search and schedules a new one. Typing "abc" quickly
        // filters once, with "abc", 500 ms after the last key.
        query = newText;
        handler.removeCallbacks(search);
        handler.postDelayed(search, 500L);

        return true;
    }
}
