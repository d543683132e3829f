/*
 * Exercises the chats tab of the messages screen against standIns.backend. Each test seeds a
 * patient with patient(), with or without a subscription, plus its chats and replies. It then logs
 * in, opens the tab with openChats, and reads what the RecyclerViews show through texts(). Server
 * answers come after the clicks that ask for them, so the tests poll with StandIns.waitFor before
 * asserting, and the helpers idle the main looper before reading views. The backend is shared by
 * the whole class, so tests that switch chats off restore them in a finally block.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.data_model.Chat;
import ro.calmevan.wistim.data_sets.FAQDS;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.ChatScreenActivity;
import ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.NewMessageActivity;
import ro.calmevan.wistim.wistim_main_ui.MessagesFragment;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * The chats tab of "my messages": the patient's discussions with the medical team, starting a new
 * one (NewMessageActivity and its FAQ), talking in one (ChatScreenActivity) and swiping one away.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /**
     * One StandIns for the class, so each test uses its own e-mail address to keep the seeded
     * chats apart.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void listsThePatientsDiscussions() {
        String email = patient("list@example.com", true);
        // Categories 1 and 2 appear as Treatment and Appointments in the rows, as the expected set
        // below shows.
        standIns.backend.addChat(email, 1, "How is the treatment going?");
        standIns.backend.addChat(email, 2, "Your appointment is moved");

        RecyclerView list = openChats(StandIns.logIn(email, "secret", false));

        // The rows appear only once the chats are loaded, so the count is polled before the
        // contents are compared.
        StandIns.waitFor(() -> rows(list).size() == 2);
        // Compared as a set, because the order of the rows is not asserted.
        assertEquals(Set.of("Treatment: How is the treatment going?", "Appointments: Your appointment is moved"), rows(list));
    }

    @Test
    public void aSearchedChatOpensItself() {
        String email = patient("search@example.com", true);
        standIns.backend.addChat(email, 3, "Your file is complete");
        standIns.backend.addChat(email, 2, "Your appointment is moved");
        WistimActivity main = StandIns.logIn(email, "secret", false);
        RecyclerView list = openChats(main);
        StandIns.waitFor(() -> rows(list).size() == 2);
        // The chat the search shows is the one the full list has second.
        String second = texts(list, R.id.chatList_item_title).get(1);

        ((SearchView) main.findViewById(R.id.search_view_chats_list)).setQuery(second.substring(0, 5), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the search waits for the typing to stop
        // Polls until the search has cut the list to a single row, which is then clicked.
        StandIns.waitFor(() -> rows(list).size() == 1);
        list.getChildAt(0).performClick();
        // The click starts ChatScreenActivity with the chosen Chat as a serializable extra under
        // MessagesFragment.SELECTED_CHAT, and its category must match the searched title.
        Chat opened = (Chat) StandIns.startedActivity(ChatScreenActivity.class).getSerializableExtra(MessagesFragment.SELECTED_CHAT);
        assertEquals(second, opened.getCategoryName());
    }

    @Test
    public void afterATurnOfThePhoneAChatStillOpens() {
        String email = patient("turn@example.com", true);
        standIns.backend.addChat(email, 1, "How is the treatment going?");
        StandIns.logIn(email, "secret", false);
        // A separate controller is built after logIn so that the main screen can be recreated with
        // the chats tab open.
        ActivityController<WistimActivity> controller = Robolectric.buildActivity(WistimActivity.class).setup();
        openChats(controller.get());

        // The list is read from the recreated instance; the test passes only if clicking its row
        // still starts ChatScreenActivity.
        RecyclerView list = controller.recreate().get().findViewById(R.id.chats_List_recycle);
        StandIns.waitFor(() -> rows(list).size() == 1);
        list.getChildAt(0).performClick();
        StandIns.startedActivity(ChatScreenActivity.class);
    }

    @Test
    public void aNewChatInAChosenCategoryShowsItsFAQThenStartsInTheStandInAndOpens() {
        String email = patient("new@example.com", true);
        WistimActivity main = StandIns.logIn(email, "secret", false);
        openChats(main);
        // Waits until the two FAQ entries of category 1 are stored locally, before the new message
        // screen shows them.
        StandIns.waitFor(() -> FAQDS.getInstance().findAllByCategoryId(1).size() == 2);

        main.findViewById(R.id.new_chat_message_button).performClick();
        Intent started = StandIns.startedActivity(NewMessageActivity.class);
        // NewMessageActivity is built from the intent the main screen started, so its result can
        // be handed back to main further down.
        ActivityController<NewMessageActivity> controller = Robolectric.buildActivity(NewMessageActivity.class, started).setup();
        NewMessageActivity newMessage = controller.get();
        // Item 0 is the category that ends up as Treatment in the chat stored on the backend.
        shadowOf((ListView) newMessage.findViewById(R.id.categories_list_view)).performItemClick(0);
        newMessage.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListAdapter faq = ((ExpandableListView) newMessage.findViewById(R.id.faq_expandable_view)).getExpandableListAdapter();
        // Only the first two groups are read and compared as a set, so their order does not
        // matter.
        assertEquals(Set.of("I forgot an injection, what should I do?", "Can I keep my pen out of the fridge?"),
                Set.of(faq.getGroup(0), faq.getGroup(1)));

        // A turn of the phone on the FAQ keeps the chosen category.
        newMessage = controller.recreate().get();
        ((EditText) newMessage.findViewById(R.id.message_edit_text)).setText("My pen is empty");
        newMessage.findViewById(R.id.send_message_button).performClick();
        // Send only finishes NewMessageActivity with a result; the chat starts on the main screen
        // when that result is handed to it below.
        assertTrue(newMessage.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(newMessage).getResultCode(), shadowOf(newMessage).getResultIntent());

        StandIns.startedActivity(ChatScreenActivity.class);
        JsonObject chat = standIns.backend.getChats(email).get(0);
        // The backend keeps the subject under "sujet" and the text under "last_message", joined
        // here into the same form as a row.
        assertEquals("Treatment: My pen is empty", chat.get("sujet").getAsString() + ": " + chat.get("last_message").getAsString());
    }

    @Test
    public void aNewChatTheServerRefusesIsSaidToHaveFailed() {
        String email = patient("refused@example.com", true);
        WistimActivity main = StandIns.logIn(email, "secret", false);
        openChats(main);
        main.findViewById(R.id.new_chat_message_button).performClick();
        Intent started = StandIns.startedActivity(NewMessageActivity.class);
        // Meanwhile the team closes the chat.
        standIns.backend.setChatActive(false);
        try {
            // The result is handed straight to the main screen with the extras the new message
            // screen would set, the text and category 1, while the backend refuses chats.
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent()
                    .putExtra("NewChatMessageKey", "My pen is empty").putExtra("NewChatSelectedCategory", 1));
            // The failure shows request_failed in a dialog; the finally block turns chats back on
            // for the other tests.
            StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && main.getString(R.string.request_failed).equals(((TextView) ShadowDialog.getLatestDialog()
                            .findViewById(android.R.id.message)).getText().toString()));
        }
        finally {
            standIns.backend.setChatActive(true);
        }
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every message
    public void anOpenedChatShowsTheRepliesSendsAMessageAndAPushBringsTheNext() {
        String email = patient("chat@example.com", true);
        int chatId = standIns.backend.addChat(email, 1, "How is the treatment going?");
        standIns.backend.addChatReply(email, chatId, "Remember your injection at 8 pm");
        RecyclerView chats = openChats(StandIns.logIn(email, "secret", false));
        // The chat list must show its single row before the click that opens it.
        StandIns.waitFor(() -> chats.getChildCount() == 1);

        chats.getChildAt(0).performClick();
        ChatScreenActivity chat = Robolectric.buildActivity(ChatScreenActivity.class,
                StandIns.startedActivity(ChatScreenActivity.class)).setup().get();
        RecyclerView messages = chat.findViewById(R.id.chat_recycle_view);
        StandIns.waitFor(() -> messages(messages).size() == 2);
        // The first message of the chat comes first, then the reply added to it.
        assertEquals(List.of("How is the treatment going?", "Remember your injection at 8 pm"), messages(messages));

        ((EditText) chat.findViewById(R.id.message_edit_text)).setText("Done, thank you");
        chat.findViewById(R.id.send_message_button).performClick();
        StandIns.waitFor(() -> messages(messages).size() == 3);
        // The sent message is the third the backend holds for this chat, after the question and
        // the reply.
        JsonObject sent = standIns.backend.getChatMessages(email, chatId).get(2);
        assertEquals("2: Done, thank you", sent.get("sender").getAsInt() + ": " + sent.get("message").getAsString());

        standIns.backend.addChatReply(email, chatId, "Good, see you tomorrow");
        // The new reply shows only after this local broadcast, which is what the open chat screen
        // listens for.
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent(WistimActivity.NOTIFICATION_MESSAGE_ACTION));
        StandIns.waitFor(() -> messages(messages).size() == 4);
        assertEquals("Good, see you tomorrow", messages(messages).get(3));
    }

    @Test
    public void withoutSubscriptionTheNewChatButtonOnlyExplains() {
        WistimActivity main = StandIns.logIn(patient("unpaid@example.com", false), "secret", false);
        openChats(main);

        // Without a subscription, the new chat button shows chat_unavailable_no_subscription_msg
        // and no NewMessageActivity starts.
        assertEquals(main.getString(R.string.chat_unavailable_no_subscription_msg), newChatGate(main));
    }

    @Test
    public void whenTheTeamClosedTheChatTheTabSaysSoAndNoNewChatStarts() {
        String email = patient("closed@example.com", true);
        // Chats are switched off before the login, so opening the tab shows a dialog, which is
        // polled for before newChatGate dismisses it.
        standIns.backend.setChatActive(false);
        try {
            WistimActivity main = StandIns.logIn(email, "secret", false);
            openChats(main);
            StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(main.getString(R.string.disabled_chat_info_text), newChatGate(main));
        }
        finally {
            standIns.backend.setChatActive(true);
        }
    }

    @Test
    public void swipingADiscussionDeletesItButAnArchivedOneStays() {
        String email = patient("swipe@example.com", true);
        // The archived chat is in category 2 and the open one in category 1, which is how
        // swipeLeft tells the rows apart.
        int archived = standIns.backend.addChat(email, 2, "Your file is complete");
        standIns.backend.archiveChat(email, archived);
        int open = standIns.backend.addChat(email, 1, "How is the treatment going?");
        RecyclerView list = openChats(StandIns.logIn(email, "secret", false));
        StandIns.waitFor(() -> rows(list).size() == 2);

        // Swiping the archived chat shows no confirmation dialog, and the row stays.
        swipeLeft(list, "Appointments");
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The open chat asks for confirmation, and OK removes it from the list.
        swipeLeft(list, "Treatment");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> rows(list).size() == 1);
        assertEquals(Set.of("Appointments: Your file is complete"), rows(list));
        for (JsonObject chat : standIns.backend.getChats(email)) { // deleted for the patient only
            // delete_patiente is 1 only for the swiped open chat and not for the archived one.
            assertEquals(chat.get("id").getAsInt() == open, chat.get("delete_patiente").getAsInt() == 1);
        }
    }

    private static String patient(String email, boolean subscribed) {
        // Every patient gets the password "secret" and the same name and birth date;
        // setSubscription is called only when subscribed is true.
        standIns.backend.addAccount(email, "secret", "Anna", "Roux", "1990-01-01");
        if (subscribed) {
            standIns.backend.setSubscription(email, 1);
        }
        return email;
    }

    /**
     * Closes the dialog the tab opened with, taps "new message" and returns what the dialog then
     * says, checking that no NewMessageActivity started.
     */
    private static String newChatGate(WistimActivity main) {
        // Dismissing the tab's opening dialog first makes getLatestDialog, read later, the dialog
        // shown by the button.
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.new_chat_message_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).peekNextStartedActivity();
        // peekNextStartedActivity gives null when nothing started; the check passes unless the
        // next started activity is NewMessageActivity.
        assertNotEquals(new ComponentName(main, NewMessageActivity.class), started == null ? null : started.getComponent());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens "my messages" from the main screen's menu, then its chats tab. */
    private static RecyclerView openChats(WistimActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_my_messages);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.chatsListButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.chats_List_recycle);
    }

    /** Each chat shown as "subject: last message". */
    private static Set<String> rows(RecyclerView list) {
        // Collected into a set, so the row order and any duplicate rows are not compared.
        return new HashSet<>(texts(list, R.id.chatList_item_title, R.id.chatList_item_subtitle));
    }

    /** The messages shown, in order. */
    private static List<String> messages(RecyclerView messages) {
        return texts(messages, R.id.chat_left_msg_text_view, R.id.chat_right_msg_text_view);
    }

    /** Each row's texts of those views that it has, joined with ": ". */
    private static List<String> texts(RecyclerView list, int... ids) {
        // Idles first, so the rows reflect the latest adapter updates; only the views currently
        // laid out are read, which is why the chat test asks for a 1000dp tall screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                TextView text = list.getChildAt(i).findViewById(id);
                // A view missing from the row is skipped, so a message row yields whichever of its
                // left or right text it has, and a chat row yields "title: subtitle".
                if (text != null) {
                    texts.add(text.getText().toString());
                }
            }
            rows.add(String.join(": ", texts));
        }
        return rows;
    }

    /** Drags the row of that subject to the left with the finger, then lets the animation end. */
    private static void swipeLeft(RecyclerView list, String subject) {
        View row = list.getChildAt(0);
        // Only the first two rows are checked, so the list must show the row of that subject at
        // position 0 or 1.
        if (!subject.contentEquals(((TextView) row.findViewById(R.id.chatList_item_title)).getText())) {
            row = list.getChildAt(1);
        }
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger goes down 10 px inside the right edge and moves in ten steps 10 ms apart to x
        // 0; for a 1080 px row that is 1070, then 972, 864 and so on down to 0, released at 110
        // ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = row.getWidth() * (1 - step / 10f);
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // One second of looper time lets the swipe animation end and the swipe callback run before
        // the test reads the dialog or the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
