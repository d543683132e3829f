package ro.calmevan.wistim.data_sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.calmevan.wistim.data_model.Message;

/**
 * The notices' store: the unread count (the badge of the main screen and of the messages list)
 * leaves out what was seen or deleted, a soft delete keeps the row, and the incremental sync merges
 * without undoing what the patient did locally.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDSTest {

    @Test
    public void unreadCountSoftDeleteAndMergingSync() {
        MessageDS ds = MessageDS.getInstance();
        // The data sets are singletons that keep their database across the tests of a run.
        ds.truncate();
        assertTrue(ds.synchronize(Arrays.asList(
                message(1, "2024-03-01 09:00:00"), message(2, "2024-03-02 09:00:00"), message(3, "2024-03-03 09:00:00"))));
        // Three new messages, none seen or deleted, give a count of 3.
        assertEquals(3, ds.getUnreadMessagesCount());

        // Deleting 1 and 3 leaves only 2 unread; findAll(true) still returns all three rows.
        ds.softDelete(new Long[] {1L, 3L});
        assertEquals(1, ds.getUnreadMessagesCount());
        assertEquals(Arrays.asList(2L), ids(ds.findAll(false)));
        assertEquals(3, ds.findAll(true).size());
        // Deleted messages still date the next sync, so the server does not send them again.
        assertEquals("2024-03-03 09:00:00", ds.getStringLastMessageDate());

        // markAsRead covers every row, the deleted ones included.
        ds.markAsRead();
        assertEquals(0, ds.getUnreadMessagesCount());

        // A message sent again keeps its local deleted time; only the new one is unread.
        assertTrue(ds.synchronize(Arrays.asList(message(3, "2024-03-03 09:00:00"), message(4, "2024-03-04 09:00:00"))));
        assertNotNull(ds.findById(3).getDeletedOn());
        assertNull(ds.findById(4).getSeenOn());
        assertEquals(1, ds.getUnreadMessagesCount());
        // The last message date moves to the newest row, 4.
        assertEquals("2024-03-04 09:00:00", ds.getStringLastMessageDate());

        // A null sync returns false and keeps all four rows.
        assertFalse(ds.synchronize(null));
        assertEquals(4, ds.findAll(true).size());
    }

    private static Message message(long id, String date) {
        Message message = new Message();
        message.setId(id);
        // Only the id and the date differ between messages. The date string is stored as given and
        // comes back from getStringLastMessageDate.
        message.setAccountId(7);
        message.setStrAddedOn(date);
        message.setDoctorId(101);
        message.setDoctorName("Dr Dupré");
        message.setBody("Notice " + id);
        return message;
    }

    private static List<Long> ids(List<Message> messages) {
        List<Long> ids = new ArrayList<>();
        for (Message message : messages) {
            ids.add(message.getId());
        }
        return ids;
    }
}
