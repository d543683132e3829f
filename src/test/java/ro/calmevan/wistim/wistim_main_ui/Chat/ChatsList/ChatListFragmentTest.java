package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.data_sets.FAQDS;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.ChatScreenActivity;
import ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.NewMessageActivity;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * The chats tab of "my messages": the patient's discussions with the medical team, starting a new
 * one (NewMessageActivity and its FAQ) and swiping one away.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void listsThePatientsDiscussions() {
        String email = subscribedPatient("list@example.com");
        standIns.backend.addChat(email, 1, "How is the treatment going?");
        standIns.backend.addChat(email, 2, "Your appointment is moved");

        RecyclerView list = openChats(StandIns.logIn(email, "secret", false));

        StandIns.waitFor(() -> rows(list).size() == 2);
        assertEquals(Set.of("Treatment: How is the treatment going?", "Appointments: Your appointment is moved"), rows(list));
    }

    @Test
    public void aNewChatInAChosenCategoryShowsItsFAQThenStartsInTheStandInAndOpens() {
        String email = subscribedPatient("new@example.com");
        WistimActivity main = StandIns.logIn(email, "secret", false);
        openChats(main);
        StandIns.waitFor(() -> FAQDS.getInstance().findAllByCategoryId(1).size() == 2);

        main.findViewById(R.id.new_chat_message_button).performClick();
        Intent started = StandIns.startedActivity(NewMessageActivity.class);
        NewMessageActivity newMessage = Robolectric.buildActivity(NewMessageActivity.class, started).setup().get();
        ListView categories = newMessage.findViewById(R.id.categories_list_view);
        shadowOf(categories).performItemClick(0);
        newMessage.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView faq = newMessage.findViewById(R.id.faq_expandable_view);
        Set<String> questions = new HashSet<>();
        for (int i = 0; i < faq.getExpandableListAdapter().getGroupCount(); i++) {
            questions.add((String) faq.getExpandableListAdapter().getGroup(i));
        }
        assertEquals(Set.of("I forgot an injection, what should I do?", "Can I keep my pen out of the fridge?"), questions);

        ((EditText) newMessage.findViewById(R.id.message_edit_text)).setText("My pen is empty");
        newMessage.findViewById(R.id.send_message_button).performClick();
        assertTrue(newMessage.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(newMessage).getResultCode(), shadowOf(newMessage).getResultIntent());

        StandIns.startedActivity(ChatScreenActivity.class);
        List<JsonObject> chats = standIns.backend.getChats(email);
        assertEquals(1, chats.size());
        assertEquals("Treatment", chats.get(0).get("sujet").getAsString());
        assertEquals("My pen is empty", chats.get(0).get("last_message").getAsString());
    }

    @Test
    public void withoutSubscriptionTheNewChatButtonOnlyExplains() {
        standIns.backend.addAccount("unpaid@example.com", "secret", "Anna", "Roux", "1990-01-01");
        WistimActivity main = StandIns.logIn("unpaid@example.com", "secret", false);
        openChats(main);
        ShadowDialog.getLatestDialog().dismiss();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the activities started before
        }

        main.findViewById(R.id.new_chat_message_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.chat_unavailable_no_subscription_msg), message.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void swipingADiscussionDeletesItButAnArchivedOneStays() {
        String email = subscribedPatient("swipe@example.com");
        int archived = standIns.backend.addChat(email, 2, "Your file is complete");
        standIns.backend.archiveChat(email, archived);
        int open = standIns.backend.addChat(email, 1, "How is the treatment going?");
        RecyclerView list = openChats(StandIns.logIn(email, "secret", false));
        StandIns.waitFor(() -> rows(list).size() == 2);

        swipeLeft(list, "Appointments");
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        swipeLeft(list, "Treatment");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> rows(list).size() == 1);
        assertEquals(Set.of("Appointments: Your file is complete"), rows(list));
        for (JsonObject chat : standIns.backend.getChats(email)) {
            assertEquals(chat.get("id").getAsInt() == open ? 1 : 0, chat.get("delete_patiente").getAsInt());
        }
    }

    private static String subscribedPatient(String email) {
        standIns.backend.addAccount(email, "secret", "Anna", "Roux", "1990-01-01");
        standIns.backend.setSubscription(email, 1);
        return email;
    }

    /** Opens "my messages" from the main screen's menu, then its chats tab. */
    private static RecyclerView openChats(WistimActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_my_messages);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.chatsListButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.chats_List_recycle);
    }

    /** Each row shown, as "subject: last message". */
    private static Set<String> rows(RecyclerView list) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.chatList_item_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.chatList_item_subtitle)).getText());
        }
        return rows;
    }

    /** Drags the row of that subject to the left with the finger, then lets the animation end. */
    private static void swipeLeft(RecyclerView list, String subject) {
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (subject.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.chatList_item_title)).getText())) {
                row = list.getChildAt(i);
            }
        }
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            x -= row.getWidth() / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
