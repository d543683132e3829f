/*
 * Builds ParametersAdapter directly over a section header, two switches and a link, and checks
 * which rows are enabled and what a switch reports to the listener. The activity is only built,
 * not created, as the adapter just needs it as a context for inflating rows.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.wistim_main_ui.ParametersAdapter.Item;

/**
 * No screen of the first commit hosts ParametersAdapter (settings rows); driven here through its
 * own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ParametersAdapterTest {

    @Test
    public void onlyLinksAreEnabledAndASwitchReportsItsRow() {
        WistimActivity host = Robolectric.buildActivity(WistimActivity.class).get();
        ParametersAdapter adapter = new ParametersAdapter(host, Arrays.asList(
                new Item(1, Item.Type.SECTION_HEADER, "Notifications"),
                new Item(2, Item.Type.SWITCH, "Reminders", false),
                new Item(3, Item.Type.LINK, "Terms of use"),
                new Item(4, Item.Type.SWITCH, "Newsletter", false)));
        List<String> changes = new ArrayList<>();
        // Records position, item id and checked state as text, so 1/2/true means position 1, id 2,
        // checked.
        adapter.setListener((button, position, id, isChecked) -> changes.add(position + "/" + id + "/" + isChecked));

        // Only the link at position 2 is enabled; header and switch rows are not.
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(2));

        // A parent is passed so the row layout inflates with layout params.
        View row = adapter.getView(1, null, new FrameLayout(host));
        assertEquals("Reminders", ((TextView) row.findViewById(R.id.label)).getText().toString());
        ((Switch) row.findViewById(R.id.theSwitch)).setChecked(true);
        // Toggling the switch reports its row's position and item id at once.
        assertEquals(Arrays.asList("1/2/true"), changes);

        // Scrolled, the row is reused for the other switch, which it then reports.
        adapter.getView(3, row, new FrameLayout(host));
        // Drops anything rebinding may have recorded, so only the toggle below counts; the reused
        // switch must now report position 3 and item id 4.
        changes.clear();
        ((Switch) row.findViewById(R.id.theSwitch)).setChecked(true);
        assertEquals(Arrays.asList("3/4/true"), changes);
    }
}
