package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * A discussion opened from the chats tab: the team's replies show, the patient's messages reach
 * the stand-in, and a push brings the next reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenActivityTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void openedChatShowsTheRepliesSendsAMessageAndAPushBringsTheNext() {
        String email = "chat@example.com";
        standIns.backend.addAccount(email, "secret", "Anna", "Roux", "1990-01-01");
        standIns.backend.setSubscription(email, 1);
        int chatId = standIns.backend.addChat(email, 1, "How is the treatment going?");
        standIns.backend.addChatReply(email, chatId, "Remember your injection at 8 pm");

        WistimActivity main = StandIns.logIn(email, "secret", false);
        shadowOf(main).clickMenuItem(R.id.action_my_messages);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.chatsListButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView chats = main.findViewById(R.id.chats_List_recycle);
        StandIns.waitFor(() -> chats.getChildCount() == 1);
        chats.getChildAt(0).performClick();
        ChatScreenActivity chat = Robolectric.buildActivity(ChatScreenActivity.class,
                StandIns.startedActivity(ChatScreenActivity.class)).setup().get();
        RecyclerView messages = chat.findViewById(R.id.chat_recycle_view);
        StandIns.waitFor(() -> shown(messages).size() == 2);
        assertEquals(List.of("How is the treatment going?", "Remember your injection at 8 pm"), shown(messages));

        ((EditText) chat.findViewById(R.id.message_edit_text)).setText("Done, thank you");
        chat.findViewById(R.id.send_message_button).performClick();
        StandIns.waitFor(() -> shown(messages).size() == 3);
        assertEquals("Done, thank you", standIns.backend.getChatMessages(email, chatId).get(2).get("message").getAsString());
        assertEquals(2, standIns.backend.getChatMessages(email, chatId).get(2).get("sender").getAsInt());

        standIns.backend.addChatReply(email, chatId, "Good, see you tomorrow");
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent(WistimActivity.NOTIFICATION_MESSAGE_ACTION));
        try { StandIns.waitFor(() -> shown(messages).size() == 4); } catch (AssertionError e) { throw new AssertionError(messages.getAdapter().getItemCount() + " " + shown(messages) + " " + messages.getHeight()); }
        assertEquals("Good, see you tomorrow", shown(messages).get(3));
    }

    /** The texts of the messages shown, in order. */
    private static List<String> shown(RecyclerView messages) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView left = messages.getChildAt(i).findViewById(R.id.chat_left_msg_text_view);
            TextView right = messages.getChildAt(i).findViewById(R.id.chat_right_msg_text_view);
            texts.add((left != null ? left : right).getText().toString());
        }
        return texts;
    }
}
