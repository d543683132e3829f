/*
 * Shows the user's chats, keeps them in step with the server, and handles starting and deleting
 * chats. Chats are first loaded from the local ChatDS store. The server list is then requested on
 * view creation and on every resume; it is written back to ChatDS on the serial AsyncTask executor
 * and shown through ChatListAdapter. A local sync-complete broadcast, received only between
 * onResume and onPause, reloads the list from ChatDS. Network answers arrive as future callbacks,
 * so view updates are posted to the main thread through the shared handler or runOnUiThread.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Chat;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.data_sets.ChatCategoriesDS;
import ro.calmevan.wistim.data_sets.ChatDS;
import ro.calmevan.wistim.data_sets.FAQDS;
import ro.calmevan.wistim.data_sets.SubscriptionDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ChatsService;
import ro.calmevan.wistim.services.requests.ChatsListRequest;
import ro.calmevan.wistim.services.requests.CreateChatRequest;
import ro.calmevan.wistim.services.requests.DeleteChatRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.CategoriesResponse;
import ro.calmevan.wistim.services.responses.ChatsListResponse;
import ro.calmevan.wistim.services.responses.CheckChatAvailabilityResponse;
import ro.calmevan.wistim.services.responses.CreateChatResponse;
import ro.calmevan.wistim.services.responses.DeleteChatResponse;
import ro.calmevan.wistim.services.responses.FAQResponse;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.NewMessageActivity;

/**
 * Serves as the adapter's listener for clicks and deletes, as the swipe listener, and as the
 * search box's text and focus listener. Opening a chat is handed on to its own Listener.
 */
public class ChatListFragment extends Fragment implements ChatListAdapter.Listener, SwipeToDeleteCallback.Listener, SearchView.OnQueryTextListener, View.OnFocusChangeListener {

    View fragview;

    private ChatListAdapter chatListAdapter;
    private LinearLayoutManager linearLayoutManager;
    private List<Chat> chatListItems = new ArrayList<>();
    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;
    /**
     * Starts true and is overwritten by the availability check's answer. It gates the new-message
     * button and is passed along whenever a chat is opened.
     */
    private boolean isChatAvailable = true;

    /**
     * Bound to the looper of the thread that creates the fragment. It is used to post network
     * results to the UI and to delay searches.
     */
    Handler handler = new Handler();
    /**
     * The pending search, kept so the next keystroke can cancel it.
     */
    Runnable runnable;

    @BindView(R.id.chats_List_recycle)
    RecyclerView chatListRecyclerView;

    @BindView(R.id.no_chats_text_view)
    TextView noChatsTextView;

    @BindView(R.id.search_view_chats_list)
    SearchView searchView;

    private Unbinder unbinder;
    /**
     * Set by the constructor or, failing that, in onAttach from a parent fragment that implements
     * Listener. Opening a chat relies on one of these having happened.
     */
    private Listener callback;


    public interface Listener {
        void openChatScreen(Chat currentItem, int adapterPosition, boolean isChatAvailable);

    }


    /**
     * With this constructor the callback can only come from the parent fragment in onAttach.
     */
    public ChatListFragment() {
    }

    public ChatListFragment(Listener callback) {
        this.callback = callback;
    }

    /////////////////////////////////////////////LIFECYCLE METHODS///////////////////////////////

    /*
     * onAttach is called once the Fragment has been connected to its Activity.
     * __________
     * onCreate is called to do initial creation of the fragment.
     * the view will not be created yet!
     * ___________
     * onCreateView is called to create the view and its hierarchy.
     * ___________
     * onActivityCreated is called once the onCreateView method has returned
     * the container Activity's onCreate method has completed.
     *
     * */

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        if (callback == null && getParentFragment() instanceof Listener) {
            callback = (Listener) getParentFragment();
        }
        chatListItems = ChatDS.getInstance().findAll();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts on the list loaded in onAttach and shares that list object.
        chatListAdapter = new ChatListAdapter(chatListItems, this, this.getContext());
        // On the sync-complete action, reloads chats from ChatDS. It then detaches and reattaches
        // the adapter and layout manager so every row is laid out again.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chatListItems = ChatDS.getInstance().findAll();
                chatListAdapter.setChatsListItems(chatListItems);
                chatListRecyclerView.setAdapter(null);
                chatListRecyclerView.setLayoutManager(null);
                chatListRecyclerView.setAdapter(chatListAdapter);
                chatListRecyclerView.setLayoutManager(linearLayoutManager);
                chatListAdapter.notifyDataSetChanged();
            }
        };
        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        fragview = inflater.inflate(R.layout.fragment_chats_list, container, false);

        chatListItems = ChatDS.getInstance().findAll();

        // create the initial View
        initialSetup(fragview);

        // Starts the availability check and the chat, FAQ and category syncs together; none of
        // them waits for another.
        syncChatsObjects();

        // Without an active or unconfirmed subscription, a one-button notice is shown. The list is
        // still built and returned.
        if (!hasSubscription()) {
            // there is no active subscription present on the device
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.disabled_chat);
            builder.setMessage(R.string.chat_unavailable_no_subscription_msg);

            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
        return (fragview);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so broadcasts are handled only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);

        // On Resume, merg cu requestul la server...
        ChatsListRequest chatsListRequest = new ChatsListRequest.Builder(WistimApp.connection.getToken()).build();
        syncChatsList(chatsListRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the bound view fields are null. That is why some later callbacks test
        // chatListRecyclerView or getActivity before touching views.
        unbinder.unbind();
    }

    /*
    ** this will catch the changes made to the screen orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1555 is the request code used when NewMessageActivity is started. Its message text and
        // chosen category go to createChat, with -1 as the category when the extra is absent.
        if (requestCode == 1555 && intent != null) {  // vine de la New Message Activity
            String currentNewChatMessage = intent.getStringExtra("NewChatMessageKey");
            int selectedCategory = intent.getIntExtra("NewChatSelectedCategory", -1);
            createChat(currentNewChatMessage, selectedCategory);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    ///////////////onCreate///////////

    /*
     ** Setup the UI by binding the variables to the UI elements and adds
    ** the necessary functionality to these elements
    */
    private void initialSetup(View view) {

        // Must run before any use of the bound view fields below.
        unbinder = ButterKnife.bind(this, view);

        linearLayoutManager = new LinearLayoutManager(this.getContext());
        chatListRecyclerView.setLayoutManager(linearLayoutManager);
        chatListRecyclerView.setAdapter(chatListAdapter);
        // Row swipes are handled by SwipeToDeleteCallback, which gets the adapter and this
        // fragment as its listener.
        new ItemTouchHelper(new SwipeToDeleteCallback(chatListAdapter, this.getContext(), this))
                .attachToRecyclerView(chatListRecyclerView);

        Button newMsgButton = view.findViewById(R.id.new_chat_message_button);
        newMsgButton.setOnClickListener(v -> newMessageButtonAction());

        setupNoChatsTextView();

        // Search View functionality
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnFocusChangeListener(this);
        // Clicking anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener(v ->
                searchView.setIconified(false)
        );
    }

    private void setupNoChatsTextView() {
        // Checks the fragment's own list, so call it after that list changes.
        if (chatListItems.isEmpty()) {
            noChatsTextView.setVisibility(View.VISIBLE);
        } else {
            noChatsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Implements the logic for the click action for the items from the ChatListAdapter
     *
     * @param position -
     */
    @Override
    public void onClickItem(int position) {
        // The position comes from the adapter's active list, so during a search it points into the
        // filtered results.
        Chat currentItem = chatListAdapter.getItem(position);
        this.callback.openChatScreen(currentItem, position, isChatAvailable);
    }

    /**
     * Asks for confirmation and deletes the chat at the given position
     *
     * @param position -
     */
    @Override
    public void onDeleteItem(final int position) {
        // Looked up at swipe time, so a later list refresh cannot change which chat is deleted.
        final Chat currentItem = chatListAdapter.getItem(position);
        // The dialog cannot be cancelled, so it only ends through one of its buttons.
        new AlertDialog.Builder(this.getContext())
                .setTitle(getString(R.string.delete_chat_title))
                .setMessage(getString(R.string.delete_chat_question))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    DeleteChatRequest deleteChatRequest = new DeleteChatRequest(WistimApp.connection.getToken(), currentItem.getId());

                    CompletableFuture<DeleteChatResponse> future = deleteChatRequest(deleteChatRequest);

                    // On success, the row is found again by id on the main thread, because the
                    // list may have been refreshed or filtered while the request ran. A result of
                    // -1 means the row is already gone.
                    future.thenAccept(response -> handler.post(() -> {
                        int currentPosition = positionOf(currentItem);
                        if (currentPosition != -1) {
                            chatListAdapter.removeItem(currentPosition);
                        }
                        setupNoChatsTextView();
                    }));

                    // Separately, the deleted chat from the response is written to ChatDS on the
                    // serial executor, queued behind other store writes.
                    future.thenCompose(response ->
                            CompletableFuture.runAsync(() ->
                                            ChatDS.getInstance().synchronize(new ArrayList<>(Collections.singleton(response.getDeletedChat()))),
                                    AsyncTask.SERIAL_EXECUTOR
                            )
                    );

                    // Handles only failure of the delete request itself: it logs the error and
                    // leaves the list unchanged.
                    future.exceptionally(e -> {
                        Log.e("DELETE_CHAT_TAG", e.toString());
                        setupNoChatsTextView();
                        return null;
                    });

                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    // Rebinds all rows so the swiped row is drawn back in place.
                    chatListAdapter.notifyDataSetChanged();
                })
                .show();
    }


    /**
     * Linear search by id over the adapter's active list, comparing ids with Objects.equals.
     */
    private int positionOf(Chat chat) {
        for (int i = 0; i < chatListAdapter.getItemCount(); i++) {
            if (Objects.equals(chatListAdapter.getItem(i).getId(), chat.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param adapterPosition -
     * @return true if the chat specified by adapterPosition parameter is archived; false otherwise
     */
    @Override
    public boolean isArchived(int adapterPosition) {
        // Reads from the active list, the same way onClickItem does.
        return chatListAdapter.getItem(adapterPosition).isArchived();
    }


    ////////// Main Actions ///////////////

    /**
     * Verify if the current user has an active subscription on the device
     *
     * @return true if the current subscription is present and active or unconfirmed; false otherwise
     */
    public boolean hasSubscription() {

        Subscription currentSubscription = SubscriptionDS.getInstance().getCurrent();

        // A null subscription counts as none. Only the Active and Unconfirmed statuses count as
        // having one.
        return (currentSubscription != null) &&
                (currentSubscription.getStatus() == Subscription.Status.Active ||
                        currentSubscription.getStatus() == Subscription.Status.Unconfirmed);
    }

    /////////////server Synchronization Methods/////////

    /**
     * create a new discussion, by calling the appropriate endpoint
     *
     * @param newMsgInput       String instance (the text of the message specified by the user
     * @param selectedCategory  int the index of the category specified by the user
     */
    private void createChat(String newMsgInput, int selectedCategory) {
        String token = WistimApp.connection.getToken();
        CreateChatRequest createChatRequest = new CreateChatRequest(token, selectedCategory, newMsgInput);
        CompletableFuture<CreateChatResponse> future = creatChatRequest(createChatRequest);

        // The UI step is posted to the main thread. The new chat goes first in the shared list and
        // is opened at position 0, then categories are requested again.
        future.thenAccept(response -> handler.post(() -> {
            if (getActivity() == null || chatListRecyclerView == null) return; // the views are no longer bound
            Chat newDiscussion = response.getDiscussion();
            chatListItems.add(0, newDiscussion);
            chatListAdapter.setChatsListItems(chatListItems);
            chatListAdapter.notifyDataSetChanged();
            this.callback.openChatScreen(newDiscussion, 0, isChatAvailable);
            syncChatCategories(new GenericRequest(WistimApp.connection.getToken()));
            setupNoChatsTextView();
        }));
        // The ChatDS write runs on the serial executor, independently of the UI step.
        future.thenCompose(response ->
                CompletableFuture.runAsync(() ->
                                ChatDS.getInstance().synchronize(new ArrayList<>(Collections.singleton(response.getDiscussion()))),
                        AsyncTask.SERIAL_EXECUTOR
                )
        );

        // A failed request is logged, and if the activity still exists an alert with no follow-up
        // action is shown on the main thread.
        future.exceptionally(e -> {
            Log.e("CREATE_CHAT_TAG", e.toString());
            // The chat was not started, so the patient is told so.
            handler.post(() -> {
                if (getActivity() == null) return;
                AlertUtils.displayAlert(getActivity(), R.string.request_failed, (dialog, which) -> {});
            });
            return null;
        });
    }

    private void newMessageButtonAction() {
        // Same notice as on view creation. Without a subscription the new-message screen is never
        // opened.
        if (!hasSubscription()) {
            // there is no active subscription present on the device
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(this.getContext()));
            builder.setTitle(R.string.disabled_chat);
            builder.setMessage(R.string.chat_unavailable_no_subscription_msg);

            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return;
        }
        // Uses the last availability answer, or true if no answer has arrived yet.
        if (isChatAvailable) {
            startActivityForResult(new Intent(this.getContext(), NewMessageActivity.class), 1555);
        } else {
            showChatUnavailableDialog();
        }
    }


    ////////////////////////// Listening to the view changes methods

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; the search already
        // follows text changes.
        return false;
    }

    /**
     * Debounces typing: each change cancels the pending search and schedules a new one. For
     * example, typing "abc" quickly runs the filter once, 500 ms after the last key.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        // Cancel previous job
        handler.removeCallbacks(runnable);

        runnable = () -> {
            // Perform search
            if (chatListAdapter != null) {
                chatListAdapter.getFilter().filter(query);
            }
        };

        handler.postDelayed(runnable, 500);

        return false;
    }


    // The following section represents the API Methods

    private void checkChatAvailability(GenericRequest genericRequest) {

        ChatsService service = RetrofitClient.getClient().create(ChatsService.class);
        CompletableFuture<CheckChatAvailabilityResponse> future = service.checkChatAvailability(genericRequest);

        // The answer comes on a network thread; the dialog is shown on the main thread.
        future.thenAccept(response -> {
            isChatAvailable = response.isActive();
            if (!isChatAvailable) {
                getActivity().runOnUiThread(this::showChatUnavailableDialog);
            }
        });

        // A failed check leaves isChatAvailable at its previous value.
        future.exceptionally(e -> {
            Log.e("CHECK_CHAT_AVAILABILITY", e.toString());
            return null;
        });
    }

    private void showChatUnavailableDialog() {
        new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.disabled_chat)
                .setMessage(R.string.disabled_chat_info_text)
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) -> {
                        })
                .create()
                .show();
    }

    /**
     * All four requests use the current connection token.
     */
    private void syncChatsObjects() {

        GenericRequest genericRequest = new GenericRequest(WistimApp.connection.getToken());
        ChatsListRequest chatsListRequest = new ChatsListRequest.Builder(WistimApp.connection.getToken()).build();

        checkChatAvailability(genericRequest);
        syncChatsList(chatsListRequest);
        syncFAQ(genericRequest);
        syncChatCategories(genericRequest);
    }


    private void syncChatsList(ChatsListRequest chatsListRequest) {

        ChatsService service = RetrofitClient.getClient().create(ChatsService.class);
        CompletableFuture<ChatsListResponse> future = service.getChatsList(chatsListRequest);

        future.thenCompose(response ->
                CompletableFuture.runAsync(() -> ChatDS.getInstance().synchronize(response.getChatsList()),
                        AsyncTask.SERIAL_EXECUTOR
                )
        );

        future.thenAccept(response -> {

            // Deleted chats are dropped before display, while the store write above receives the
            // unfiltered list.
            chatListItems = Chat.filter.notDeletedChats(response.getChatsList());

            // Sorts in descending order of the send-date string, compared as text.
            Collections.sort(chatListItems, (o1, o2) -> o2.getSendDateAsString().compareTo(o1.getSendDateAsString()));

            getActivity().runOnUiThread(() -> {
                // add new items to the chat list
                chatListAdapter.setChatsListItems(chatListItems);
                if (chatListRecyclerView == null) return; // the views are no longer bound
                // Detaching and reattaching the adapter and layout manager drops the current rows
                // before the full refresh.
                chatListRecyclerView.setAdapter(null);
                chatListRecyclerView.setLayoutManager(null);
                chatListRecyclerView.setAdapter(chatListAdapter);
                chatListRecyclerView.setLayoutManager(this.linearLayoutManager);
                chatListAdapter.notifyDataSetChanged();
                setupNoChatsTextView();
            });

            Log.d("completed", "success");
        });

        // A failed request leaves both the shown list and the store unchanged.
        future.exceptionally(e -> {
            Log.e("CREATE_CHAT_TAG", e.toString());
            return null;
        });
    }

    private void syncChatCategories(GenericRequest genericRequest) {
        ChatsService service = RetrofitClient.getClient().create(ChatsService.class);
        CompletableFuture<CategoriesResponse> future = service.getCategoriesList(genericRequest);

        // This exceptionally is attached to the chained store write, so it logs both a failed
        // request and a failed write.
        future.thenCompose(response ->
                CompletableFuture.runAsync(() -> ChatCategoriesDS.getInstance().synchronize(response.getCategoriesList()),
                        AsyncTask.SERIAL_EXECUTOR
                )
        ).exceptionally(e -> {
            Log.e("SYNC_CHATS_LIST", e.toString());
            return null;
        });
    }


    private void syncFAQ(GenericRequest genericRequest) {

        ChatsService service = RetrofitClient.getClient().create(ChatsService.class);
        CompletableFuture<FAQResponse> future = service.getFAQList(genericRequest);

        // As with categories, one handler covers both the request and the store write.
        future.thenCompose(response ->
                CompletableFuture.runAsync(() -> FAQDS.getInstance().synchronize(response.getFAQList()),
                        AsyncTask.SERIAL_EXECUTOR
                )
        ).exceptionally(e -> {
            Log.e("SYNC_FAQ", e.toString());
            return null;
        });
    }


    /**
     * Both helpers build a ChatsService from the shared Retrofit client and return the call's
     * future, so callers attach their own success and failure steps.
     */
    private CompletableFuture<CreateChatResponse> creatChatRequest(CreateChatRequest createChatRequest) {
        return RetrofitClient
                .getClient()
                .create(ChatsService.class)
                .createChat(createChatRequest);
    }


    private CompletableFuture<DeleteChatResponse> deleteChatRequest(DeleteChatRequest deleteChatRequest) {
        return RetrofitClient
                .getClient()
                .create(ChatsService.class)
                .deleteChat(deleteChatRequest);
    }


}
