/*
 * Shows info-file categories in a swipeable carousel and, under it, a list of the visible files of
 * the selected category. On each resume, when online and not just back from the detail or search
 * screen, it fetches fresh data from the server and writes categories and files into the local
 * data sets in parallel. It then reloads both lists from those data sets on the handler's thread,
 * and does so whether the sync worked or not. When offline, or right after such navigation, it
 * reloads from local data straight away. Swiping to a page reloads the list for that category.
 * Tapping a file or the search action replaces the content area with another fragment and skips
 * the sync on the next resume.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.Iterator;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

import retrofit2.Retrofit;
import ro.calmevan.wistim.R;
import ro.calmevan.wistim.base.BaseFragment;
import ro.calmevan.wistim.custom_widgets.InfoFileCategoriesCarouselAdapter;
import ro.calmevan.wistim.custom_widgets.InfoFileCategoriesCarouselView;
import ro.calmevan.wistim.custom_widgets.SpaceItemDecoration;
import ro.calmevan.wistim.data_model.InfoFile;
import ro.calmevan.wistim.data_model.InfoFileCategory;
import ro.calmevan.wistim.data_sets.InfoFileCategoriesDS;
import ro.calmevan.wistim.data_sets.InfoFilesDS;
import ro.calmevan.wistim.interfaces.ActionCallback;
import ro.calmevan.wistim.interfaces.SimpleCallback;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.InfoFilesService;
import ro.calmevan.wistim.utils.ItemClickSupport;
import ro.calmevan.wistim.utils.Utils;

public class InfoFilesFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    /**
     * Log tag for the sync failure and fake-drag messages.
     */
    private static final String TAG = "InfoFilesFragment";
    @BindView(R.id.pager)
    public InfoFileCategoriesCarouselView pager;
    @BindView(R.id.recycler_view_files)
    public RecyclerView recyclerView;
    private Unbinder unbinder;

    private InfoFileCategoriesCarouselAdapter pagerAdapter;
    private InfoFilesAdapter recyclerViewAdapter;

    /**
     * Stops onResume from starting a second sync while one is running; both sync callbacks clear
     * it.
     */
    private boolean syncInProgress = false;
    /**
     * viewInfoFileDetails and searchInfoFiles set this to false, so coming back to this fragment
     * skips the network sync; onResume sets it to true again at its end.
     */
    private boolean shouldSyncOnResume = true;

    /**
     * Stays true until the posted fake-drag runnable in loadData has run once, whether the drag
     * worked or threw.
     */
    private boolean shouldSetupPager = true;
    /**
     * Index of the selected carousel page; loadData uses it to pick whose files to show, and
     * onPageSelected keeps it current.
     */
    private int currentPage = 0;
    /**
     * True only between onViewCreated and onDestroyView, so the fake drag is only scheduled while
     * the pager view exists.
     */
    private boolean viewIsReady = false;

    /**
     * Bound to the looper of the thread that creates the fragment; syncData posts its callbacks
     * through it so they run there rather than on the background threads.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The adapters live as long as the fragment instance; each newly inflated view gets the
        // same adapters in onCreateView.
        pagerAdapter = new InfoFileCategoriesCarouselAdapter(this.getActivity());
        recyclerViewAdapter = new InfoFilesAdapter(this.getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ((WistimActivity) getActivity()).setToolbarTitle (R.string.info_files, R.drawable.ic_info_files_transparent);

        View view = inflater.inflate(R.layout.fragment_info_files, container, false);
        // Fills pager and recyclerView, so it must come before any use of them; onDestroyView
        // unbinds them to null.
        unbinder = ButterKnife.bind(this, view);

        pager.setAdapter(pagerAdapter);
        // The layout can't set it: app:layoutManager is not read in this build.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerViewAdapter);
        int margin = getResources ().getDimensionPixelSize(R.dimen.margin_large);
        recyclerView.addItemDecoration(new SpaceItemDecoration(margin));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Maps the clicked adapter position to its file and opens that file's details.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v)
            {
                InfoFile file = recyclerViewAdapter.getItem(position);
                viewInfoFileDetails(file);
            }
        });

        // Lets this screen rotate; onDestroy locks the activity back to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewIsReady = true;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // Runs for each newly created view, so the current pager always reports page changes to
        // onPageSelected.
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Sets the bound views to null, which is why the sync callbacks check pager before
        // touching it.
        unbinder.unbind();
        viewIsReady = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_search:
                searchInfoFiles();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Syncs only when online and not just back from the detail or search screen; any other
        // case reloads local data at once.
        if (Utils.isOnline(getContext()) && shouldSyncOnResume)
        {
            // If a sync is already running, nothing loads here; that sync's callback does the
            // reload.
            if (!syncInProgress)
            {
                syncInProgress = true;
                // Both callbacks reload from the local data sets, so a failed sync still shows
                // what is stored. The null check covers a view destroyed before the callback runs.
                syncData(
                    () -> {
                        if (pager != null) {
                            pager.updateCurrentItem();
                            loadData();
                        }
                        syncInProgress = false;
                    },
                    e -> {
                        if (pager != null) {
                            pager.updateCurrentItem();
                            loadData();
                        }
                        syncInProgress = false;
                    }
                );
            }
        }
        else
        {
            if (pager != null) {
                pager.updateCurrentItem();
                loadData();
            }
        }

        shouldSyncOnResume = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {

    }

    @Override
    public void onPageSelected(int index)
    {
        // Re-selecting the current page does nothing. For example, a swipe from page 0 to 2 loads
        // the files of the category at adapter index 2 and stores 2.
        if (index != currentPage)
        {
            InfoFileCategory category = pagerAdapter.getItem(index);
            loadFiles(category.getId());

            currentPage = index;
        }
    }


    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    private void syncData(SimpleCallback onSuccess, ActionCallback<Throwable> onError)
    {
        // The request's future completes first. Categories and files are then synchronized
        // concurrently as two runAsync tasks, allOf waits for both, and the outcome is posted to
        // the handler.
        Retrofit retrofit = RetrofitClient.getClient();
        InfoFilesService service = retrofit.create(InfoFilesService.class);
        service.getInfoFiles()
                .thenAccept(
                        data -> {
                            CompletableFuture<Void> categories = CompletableFuture.runAsync(() -> {
                                // A null list from the server leaves that data set untouched, and
                                // only the other one is synchronized.
                                if (data.getCategories() != null)
                                {
                                    InfoFileCategoriesDS.getInstance().synchronize(data.getCategories());
                                }
                            });
                            CompletableFuture<Void> files = CompletableFuture.runAsync(() -> {
                                if (data.getFiles() != null)
                                {
                                    InfoFilesDS.getInstance().synchronize(data.getFiles());
                                }
                            });
                            // If either sync task throws, allOf completes exceptionally and the
                            // error callback runs instead of the success one.
                            CompletableFuture.allOf(categories, files)
                                    .thenAccept(
                                            r -> handler.post(() -> onSuccess.callback())
                                    )
                                    .exceptionally(
                                            e -> {
                                                Log.e(TAG, e.getMessage());
                                                handler.post(() -> onError.callback(e));
                                                return null;
                                            }
                                    );
                        }
                )
                .exceptionally(
                        e -> {
                            // Handles a failed request, or an exception thrown while starting the
                            // two tasks. Failures inside the tasks go to the inner chain, because
                            // its future is not returned from this lambda.
                            Log.e(TAG, e.getMessage());
                            handler.post(() -> onError.callback(e));
                            return null;
                        }
                );
    }

    private void loadCategories()
    {
        // Guards against a call before onCreate has created the adapter.
        if (pagerAdapter == null)
            return;

        List<InfoFileCategory> categories = InfoFileCategoriesDS.getInstance().getAll();
        pagerAdapter.setItems(categories);
    }

    private void loadFiles(long categoryId)
    {
        if (recyclerViewAdapter == null)
            return;

        // Hidden files are removed in place, so this relies on the list returned by findByCategory
        // supporting remove.
        List<InfoFile> files = InfoFilesDS.getInstance().findByCategory(categoryId);
        for (Iterator<InfoFile> iterator = files.iterator(); iterator.hasNext();)
        {
            InfoFile file = iterator.next();
            if (!file.isVisible())
            {
                iterator.remove();
            }
        }
        recyclerViewAdapter.setItems(files);
    }

    private void viewInfoFileDetails(InfoFile file)
    {
        // Keeps the next onResume, after Back from the details, from running a network sync.
        shouldSyncOnResume = false;
        Bundle args = new Bundle();
        // The detail fragment receives the file id under the key "infoFileId".
        args.putLong("infoFileId", file.getId());
        FragmentActivity activity = getActivity();
        String fragmentName = InfoFileFragment.class.getName();
        Fragment fragment = Fragment.instantiate(activity, fragmentName, args);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Replaces the content area and adds the change to the back stack under the class name, so
        // Back returns here.
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content, fragment)
                .addToBackStack(fragmentName)
                .commit();
    }

    private void searchInfoFiles()
    {
        // Same reason as in viewInfoFileDetails: returning from search skips the sync.
        shouldSyncOnResume = false;
        FragmentActivity activity = getActivity();
        String fragmentName = InfoFilesSearchFragment.class.getName();
        Fragment fragment = Fragment.instantiate(activity, fragmentName, null);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content, fragment)
                .addToBackStack(fragmentName)
                .commit();
    }

    private void loadData()
    {
        loadCategories();
        // With no categories nothing else loads. Otherwise currentPage must still be a valid index
        // into the reloaded category list.
        if (pagerAdapter.getCount() > 0)
        {
            InfoFileCategory category = pagerAdapter.getItem(currentPage);
            loadFiles(category.getId());

            // The nudge needs a live view and is wanted only until it has run once.
            if (viewIsReady && shouldSetupPager)
            {
                // One-time tiny fake drag to nudge the pager after it is first shown
                Runnable setItem = () -> {
                    try
                    {
                        // Drags the pager by one pixel and ends the drag; any exception is logged
                        // and the flag is still cleared.
                        pager.beginFakeDrag();
                        pager.fakeDragBy(1);
                        pager.endFakeDrag();
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Failed to fake drag", e);
                    }
                    shouldSetupPager = false;
                };

                // Runs 33 ms later on the pager's handler. Until then shouldSetupPager stays true,
                // so another loadData in that window schedules a second nudge.
                pager.getHandler().postDelayed(setItem, 33);
            }
        }
    }
}
