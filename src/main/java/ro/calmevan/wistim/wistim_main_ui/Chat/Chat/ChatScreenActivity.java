/*
 * Shows one chat conversation. Messages from local storage appear first, then chat-service
 * requests fetch the ones after the last stored id and post new messages. Each server reply passes
 * through filterForNewMessages, which applies deletions and edits to the in-memory messageList and
 * returns only messages not yet shown. Those are appended to the same list object the adapter
 * holds, and notifyDataSetChanged then redraws the rows. Syncs run on create, on every resume and
 * on each local broadcast received while the screen is resumed. Whether typing is allowed depends
 * on the subscription and on the chat's availability and archived flag.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import java9.util.concurrent.CompletableFuture;

import kotlin.text.StringsKt;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Chat;
import ro.calmevan.wistim.data_model.ChatMessage;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ChatsService;
import ro.calmevan.wistim.services.requests.GetMessagesRequest;
import ro.calmevan.wistim.services.requests.SeeDiscussionRequest;
import ro.calmevan.wistim.services.requests.SendChatMessageRequest;
import ro.calmevan.wistim.services.responses.SendChatMessageResponse;
import ro.calmevan.wistim.utils.UCompletableFuture;

public class ChatScreenActivity extends BaseActivity {
    ImageButton btnBack;
    EditText messageEditText;
    ImageButton sendMessageButton;
    LinearLayoutManager linearLayoutManager;
    /**
     * Built in initUi around the same list object as messageList; the reply callbacks reuse it.
     */
    ChatScreenAdapter chatMessageAdapter = null;
    RelativeLayout archivedView;
    ConstraintLayout chatBoxView;
    TextView toolbarTitle;
    Toolbar toolbar;

    private ChatsService chatService;
    /**
     * Replaced in onCreate by the chat's stored messages; from then on this one list object is
     * mutated in place and shared with the adapter.
     */
    private List<ChatMessage> messageList = new ArrayList<>();
    private Chat currentChat;
    /**
     * Copied from the Intent in onCreate; false keeps the input box disabled.
     */
    private boolean isChatAvailable = true;

    /**
     * Created in initUi, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the screen is resumed.
     */
    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        Intent selectedChat = getIntent();
        // The starting Intent must carry the chat under SelectedChatObject and a Boolean under
        // IsChatAvailable; everything below reads currentChat.
        currentChat = (Chat)selectedChat.getSerializableExtra("SelectedChatObject");
        isChatAvailable = (Boolean) selectedChat.getSerializableExtra("IsChatAvailable");
        // Must be set before initUi, which hands this list object to the adapter.
        messageList = ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().findAll(currentChat.getId());
        // The service must exist before the first sync and any send.
        initChatService();
        initUi();
        int lastMessagesId = ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().getLastMessageId(currentChat);
        Log.e("LAST MESSAGE ID", " "+lastMessagesId);
        // onResume runs right after and starts a second sync from the same stored id. Overlapping
        // replies are not shown twice, because filterForNewMessages drops ids already in
        // messageList.
        syncMessages(currentChat.getId(), lastMessagesId);
        // Called only here, so the seen mark follows the last message in messageList at creation;
        // an empty list sends nothing.
        markDiscussionAsSeen();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on each return to the screen, starting after the newest stored message id.
        syncMessages(currentChat.getId(), ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().getLastMessageId(currentChat));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    /***
     * Retrofit for chat service
     */
    private void initChatService() {
        this.chatService = RetrofitClient.getClient().create(ChatsService.class);
    }

    /***
     * Set the views / take the input, set listeners
     */
    private void initUi() {
        btnBack = findViewById(R.id.btn_back);
        messageEditText = findViewById(R.id.message_edit_text);
        sendMessageButton = findViewById(R.id.send_message_button);
        archivedView = findViewById(R.id.archived_message_view);
        chatBoxView = findViewById(R.id.edit_text_layout);
        toolbarTitle = findViewById(R.id.txt_title);
        toolbar = findViewById(R.id.toolbar);

        RecyclerView chatRV = findViewById(R.id.chat_recycle_view);
        linearLayoutManager = new LinearLayoutManager(ChatScreenActivity.this);
        // Stacks rows from the bottom, so the newest messages sit at the bottom edge even when the
        // list is shorter than the screen.
        linearLayoutManager.setStackFromEnd(true);
        chatRV.setLayoutManager(linearLayoutManager);
        chatMessageAdapter = new ChatScreenAdapter(messageList, getBaseContext());
        chatRV.setAdapter(chatMessageAdapter);
        setToolbarTitle(currentChat.getCategoryName());

        btnBack.setOnClickListener(this::backButtonAction);

        // On each matching broadcast, syncs again from the newest stored id so messages arriving
        // while the screen is open are fetched.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
                syncMessages(currentChat.getId(), ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().getLastMessageId(currentChat));
            }
        };

        syncCompleteIntentFilter =
                new IntentFilter("com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION");

        // There are three states. Without an Active or Unconfirmed subscription, the archived view
        // shows, input is disabled and a dialog explains why. An available, unarchived chat
        // enables input. Anything else shows the archived view with no dialog. Only the middle
        // branch attaches the send listener.
        if(!hasSubscription()){
            archivedView.setVisibility(View.VISIBLE);
            chatBoxView.setVisibility(View.INVISIBLE);
            messageEditText.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.disabled_chat);
            builder.setMessage(R.string.chat_unavailable_no_subscription_msg);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }else if(isChatAvailable && !currentChat.isArchived()){ // chat is available
            // With an empty list this passes -1, the value of RecyclerView.NO_POSITION.
            linearLayoutManager.scrollToPosition(messageList.size()-1);
            archivedView.setVisibility(View.GONE);
            chatBoxView.setVisibility(View.VISIBLE);
            messageEditText.setEnabled(true);
            sendMessageButton.setOnClickListener(this::onSendMessageButtonClick);

            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every keystroke scrolls back to the newest message.
                    linearLayoutManager.scrollToPosition(messageList.size()-1);
                    Log.e("beforeTextChanged", "text = " + messageEditText.getText().toString());
                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    Log.e("onTextChanged", "text = " + messageEditText.getText().toString());
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    Log.e("afterTextChanged", "text = " + messageEditText.getText().toString());
                }
            });
        }else { // chat is disabled
            archivedView.setVisibility(View.VISIBLE);
            chatBoxView.setVisibility(View.INVISIBLE);
            messageEditText.setEnabled(false);
        }
    }

    public void setToolbarTitle(String title) {
        if(toolbar != null) {
            toolbarTitle.setText(title);
        }
    }

    public boolean hasSubscription() {
        Subscription sub = ro.calmevan.wistim.data_sets.SubscriptionDS.getInstance().getCurrent();
        // A null subscription counts as none; both Active and Unconfirmed allow chatting.
        return sub != null && (sub.getStatus() == Subscription.Status.Active || sub.getStatus() == Subscription.Status.Unconfirmed);
    }

    private void backButtonAction(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the clicked view's window token before closing; a null view
        // throws NullPointerException here.
        imm.hideSoftInputFromWindow(Objects.requireNonNull(view).getWindowToken(), 0);
        finish();
    }

    /***
     * Send button action.
     */
    private void onSendMessageButtonClick(View view) {
        String messageText = messageEditText.getText().toString();

        // Blank or whitespace-only text is ignored and left in the box.
        if (StringsKt.isBlank(messageText)) return;

        // The newest stored id goes with the request, and the reply's messages are then filtered
        // the same way as a sync reply.
        int lastMessageId = ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().getLastMessageId(currentChat);
        UCompletableFuture.onMainThread(sendMessage(currentChat.getId(), lastMessageId, messageText))
                .thenAccept(response -> {
                    // Unlike syncMessages, messages found new here are only appended in memory and
                    // not written to ChatMessagesDS. The stored last id stays behind, so the next
                    // sync can return them again; they are then stored and recognised as already
                    // shown.
                    List<ChatMessage> newMessages = filterForNewMessages(response.getMessagesList());
                    messageList.addAll(newMessages);
                    chatMessageAdapter.setChatListItems(messageList);
                    chatMessageAdapter.notifyDataSetChanged();
                    linearLayoutManager.scrollToPosition(messageList.size() - 1);
                    Log.d("completed", "success");
                })
                .exceptionally(exception -> {
                    Log.d("SEND_MESSAGES", exception.toString());
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.message_is_not_sent))
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                            .show();
                    return null;
                });
        // Clears the box as soon as the request starts, not when it succeeds, so a failed message
        // must be typed again.
        messageEditText.setText("");
    }

    /***
     * Do the api call for sending message - use of SendChatMessageRequest
     */
    private CompletableFuture<SendChatMessageResponse> sendMessage(int chatId, int lastMessageId, String messageText) {
        String token = WistimApp.connection.getToken();
        SendChatMessageRequest sendMessageRequest = new SendChatMessageRequest(token, chatId, lastMessageId, messageText);
        // The returned future completes with the server reply or fails; the caller handles both
        // outcomes.
        return chatService.sendMessage(sendMessageRequest);
    }


    /***
     * Do api call to get messages after the received message
     * use the GetMessagesRequest
     */
    private void syncMessages(int chatId, int lastMessageId) {
        // With no connection, sync is skipped without notice. markDiscussionAsSeen does the same.
        if (WistimApp.connection == null) return;

        String token = WistimApp.connection.getToken();
        GetMessagesRequest getMessagesRequest = new GetMessagesRequest(token, chatId, lastMessageId);
        // Runs in three steps: the reply is stored through ChatMessagesDS on
        // AsyncTask.SERIAL_EXECUTOR, the future is wrapped by UCompletableFuture.onMainThread,
        // then the reply is filtered into messageList and shown.
        UCompletableFuture.onMainThread(chatService.getMessagesList(getMessagesRequest)
                .thenApplyAsync(getMessagesResponse -> {
                    // The store gets the full reply before filterForNewMessages removes entries
                    // from this same list object. The serial executor also orders this write with
                    // the ones queued by filterForNewMessages and removeFromLocal.
                    ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().synchronize(getMessagesResponse.getMessagesList());
                    return getMessagesResponse;
                }, AsyncTask.SERIAL_EXECUTOR))
                .thenAccept(getMessagesResponse -> {
                    List<ChatMessage> newMessages = filterForNewMessages(getMessagesResponse.getMessagesList());
                    messageList.addAll(newMessages);
                    // replace receives the list object the adapter already holds;
                    // notifyDataSetChanged is what redraws.
                    chatMessageAdapter.replace(messageList);
                    chatMessageAdapter.notifyDataSetChanged();
                    linearLayoutManager.scrollToPosition(messageList.size() - 1);
                })
                .exceptionally(exception -> {
                    // Failures are only logged; the screen keeps what it already shows.
                    Log.e("SYNC_MESSAGES", exception.toString());
                    return null;
                });
    }

    /**
     * Mark the chat as seen by user -
     * SeeDiscussionRequest with the send date of the last message in chat
     */
    private void markDiscussionAsSeen() {
        if (WistimApp.connection == null) return;
        String token = WistimApp.connection.getToken();
        if(messageList.isEmpty()) {
            return;
        }
        // The server receives the last message's send time as a string, not its id.
        String sendAsString = messageList.get(messageList.size()- 1).getSendAsString();
        SeeDiscussionRequest seeDiscussionRequest = new SeeDiscussionRequest(token, currentChat.getId(), sendAsString);
        // The reply is only logged, and so are failures.
        chatService.seeDiscusssion(seeDiscussionRequest)
                .thenAccept(serverTimeResponse -> {
                    Log.e("See discussion response", serverTimeResponse.getServerTime() + "");
                })
                .exceptionally(exception -> {
                    Log.e("MARK_CHAT_AS_SEEN", exception.toString() + "");
                    return null;
                });
    }

    /***
     * Received messages may duplicate the ones already shown: deleted ones are removed locally,
     * known ones are updated in place, and both are dropped from the returned list
     */
    private List<ChatMessage> filterForNewMessages(List<ChatMessage> messages) {
        // Removes entries from the list passed in, so the caller's reply list changes too.
        // Example: messageList ids [5, 6] and reply [5 deleted, 6 edited, 7] leave messageList as
        // [6'] and return [7]. The caller then appends that to get [6', 7].
        final Iterator<ChatMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            ChatMessage message = iterator.next();
            // Deletion is checked first, so containsWithId never puts a deleted message into
            // messageList.
            if(message.isDeleted()){
                removeFromLocal(message);
                iterator.remove();
            }else if (containsWithId(message)) {
                // For a known message, containsWithId has already swapped it into messageList;
                // only the store update is queued here.
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().synchronize(Collections.singletonList(message));
                });
                iterator.remove();
            }
        }
        return messages;
    }

    /***
     * Check if message exists, and if so replace it in the current messages stored in memory
     */
    public boolean containsWithId(ChatMessage newMessage) {
        // Stops at the first matching id, so at most one entry is replaced.
        for (int i=0;i<messageList.size();i++) {
            if (messageList.get(i).getId() == newMessage.getId()) {
                messageList.set(i,newMessage);
                return true;
            }
        }
        return false;
    }

    /***
     * Remove a message from local db and from the current messages stored in memory, if the server has it as deleted
     */
    public void removeFromLocal(ChatMessage message) {
        // The store deletion is queued behind earlier writes on the serial executor, while the
        // in-memory removal below happens at once.
        AsyncTask.SERIAL_EXECUTOR.execute(()-> ro.calmevan.wistim.data_sets.ChatMessagesDS.getInstance().deletedMessage(message.getId()));
        Iterator<ChatMessage> iterator = messageList.iterator();
        // Unlike containsWithId, this removes every entry with the id, not only the first.
        while (iterator.hasNext()) {
            ChatMessage chatMessage = iterator.next();
            if (chatMessage.getId() == message.getId()) {
                iterator.remove();
            }
        }
    }
}
