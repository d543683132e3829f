package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.base.BaseFragment;
import ro.calmevan.wistim.data_model.Chat;
import ro.calmevan.wistim.data_sets.ChatDS;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.ChatScreenActivity;
import ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList.ChatListFragment;

/**
 * Tab host that switches between notifications and the chat list inside a child container, with
 * unread badges on each tab.
 */
public class MessagesFragment extends BaseFragment implements ChatListFragment.Listener {

    public static final String SELECTED_CHAT = "SelectedChatObject";
    public static final String IS_CHAT_AVAILABLE = "IsChatAvailable";


    Button notificationsButton;
    Button chatsListButton;

    NotificationsFragment notificationsFragment;
    ChatListFragment chatListFragment;
    Fragment currentFragmentShown;

    TextView newMessagesCountEditText;
    TextView newNotificationsCountEditText;

    FrameLayout newNotificationsRedView;
    FrameLayout newMessagesRedView;

    RelativeLayout notificationButtonBackgroundView;
    RelativeLayout chatListButtonBackgroundView;
    Listener listener = null;

    /**
     * Both child fragments are created once and kept, so switching tabs reuses the same instances.
     */
    public MessagesFragment() {

        notificationsFragment = new NotificationsFragment();
        chatListFragment = new ChatListFragment(this);
        currentFragmentShown = notificationsFragment;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        WistimActivity wistimActivity = (WistimActivity) requireActivity();

        wistimActivity.setToolbarTitle(R.string.my_messages, R.drawable.ic_messages_transparent);


        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        notificationsButton = view.findViewById(R.id.notificationButton);
        chatsListButton = view.findViewById(R.id.chatsListButton);

        notificationButtonBackgroundView = view.findViewById(R.id.notification_button_background_view);
        chatListButtonBackgroundView = view.findViewById(R.id.messages_button_background_view);

        newNotificationsRedView = view.findViewById(R.id.new_notifications_count_view);
        newMessagesRedView = view.findViewById(R.id.new_messages_count_view);
        newNotificationsCountEditText = view.findViewById(R.id.new_notifications_count_edit_text);
        newMessagesCountEditText = view.findViewById(R.id.new_messages_count_edit_text);

        // Method references keep the click handlers tied to this fragment's tab logic.
        notificationsButton.setOnClickListener(this::notificationsButtonAction);

        chatsListButton.setOnClickListener(this::chatsListButtonAction);

        notificationButtonBackgroundView.setBackgroundResource(R.drawable.notification_selected_tab_bg);
        chatListButtonBackgroundView.setBackgroundResource(R.drawable.messages_tab_bg);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        notificationsButton.setTextColor(getResources().getColor(R.color.white));
        chatsListButton.setTextColor(getResources().getColor(R.color.color_accent_prod));
        // Guard against adding the notifications fragment a second time when the view is
        // recreated.
        if (!notificationsFragment.isAdded()) {
            transaction.add(R.id.fragment_container, notificationsFragment);
            transaction.commit();
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Badges are refreshed on every resume so counts changed elsewhere are shown when the user
        // returns.
        int newNotificationsCount = MessageDS.getInstance().getUnreadMessagesCount();
        int newMessagesCount = ChatDS.getInstance().getNumberOfNewMessages();
        if (newNotificationsCount > 0) {
            newNotificationsRedView.setVisibility(View.VISIBLE);
            String newNotificationsString = "" + newNotificationsCount;
            newNotificationsCountEditText.setText(newNotificationsString);
        } else {
            newNotificationsRedView.setVisibility(View.GONE);
        }

        if (newMessagesCount > 0) {
            newMessagesRedView.setVisibility(View.VISIBLE);
            String newMessageString = "" + newMessagesCount;
            newMessagesCountEditText.setText(newMessageString);
        } else {
            newMessagesRedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener must be set before attach and must also implement
        // NotificationsFragment.Listener, or this cast throws.
        notificationsFragment.setListener((NotificationsFragment.Listener) listener);
    }

    private void notificationsButtonAction(View v) {
        changeFragment(notificationsFragment);

        notificationButtonBackgroundView.setBackgroundResource(R.drawable.notification_selected_tab_bg);
        notificationsButton.setTextColor(getResources().getColor(R.color.white));

        chatListButtonBackgroundView.setBackgroundResource(R.drawable.messages_tab_bg);
        chatsListButton.setTextColor(getResources().getColor(R.color.color_accent_prod));

        // Opening a tab hides its badge; onResume shows it again if unread items remain.
        newNotificationsRedView.setVisibility(View.GONE);
    }

    private void chatsListButtonAction(View v) {
        changeFragment(chatListFragment);

        notificationButtonBackgroundView.setBackgroundResource(R.drawable.notifications_tab_bg);
        notificationsButton.setTextColor(getResources().getColor(R.color.color_accent_prod));

        chatListButtonBackgroundView.setBackgroundResource(R.drawable.messages_selected_tab_bg);
        chatsListButton.setTextColor(getResources().getColor(R.color.white));

        newMessagesRedView.setVisibility(View.GONE);
    }

    private void changeFragment(Fragment fragment) {
        // Selecting the tab that is already shown does nothing, so no extra transaction is
        // committed.
        if (currentFragmentShown == fragment) return;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        currentFragmentShown = fragment;
    }

    @Override
    public void openChatScreen(Chat selectedChat, int position, boolean isChatAvailable) {
        Log.d("chat id = " + selectedChat.getId(), "onClick: " + position);
        Intent intent = new Intent(getContext(), ChatScreenActivity.class);
        intent.putExtra(SELECTED_CHAT, selectedChat);
        intent.putExtra(IS_CHAT_AVAILABLE, isChatAvailable);
        startActivity(intent);
    }

    interface Listener extends OnViewTreatmentListener {

        void onMessagesRead();
    }
}
