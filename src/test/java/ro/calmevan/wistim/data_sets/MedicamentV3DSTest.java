/*
 * Drives the treatment store through a sync, per-day reads, the seen mark and further syncs. The
 * rows are parsed by Gson from JSON in the server's field names. Each synchronize call replaces
 * the whole table, so after each one the test checks what is present and what is gone. A null list
 * is refused and leaves the rows; an empty list succeeds and empties them.
 */
package ro.calmevan.wistim.data_sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.wistim_main_ui.Treatment.MedicamentProvenienceCountry;

/**
 * The treatment's store: a day's medicaments (what the treatment screens show) in the server's
 * order, with their country and alternatives; each sync replaces the whole treatment; a day is
 * marked seen.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicamentV3DSTest {

    @Test
    public void findByDateAndSynchronizeReplacingAllRows() throws Exception {
        MedicamentV3DS ds = MedicamentV3DS.getInstance();
        // The store is emptied first, since the data sets keep their rows across the tests of a
        // run.
        ds.truncate();
        // Id 202 goes in before 201 on the same day, so the read below can show which order is
        // kept.
        assertTrue(ds.synchronize(Arrays.asList(
                medicament(202, "2024-05-10", "Follitropin beta"),
                medicament(201, "2024-05-10", "Follitropin alfa"),
                medicament(201, "2024-05-11", "Follitropin alfa"))));

        List<MedicamentV3> day = ds.findByDate("2024-05-10");
        // The day's rows come back in the order they were synced, 202 then 201, not sorted by id
        // or by name.
        assertEquals(Arrays.asList("Follitropin beta", "Follitropin alfa"), names(day));
        // _country FRA becomes MedicamentProvenienceCountry.FRANCE, and the alternatives stay
        // keyed by their JSON key "1".
        assertEquals(MedicamentProvenienceCountry.FRANCE, day.get(0).getProvenienceCoutry());
        assertEquals("Ganirelix", day.get(0).getAlternatives().get("1").getName());
        assertEquals(1, ds.findByDate("2024-05-11").size());

        // The seen mark covers one day only: that day's rows get a seen date and the other day's
        // row gets none.
        ds.setTreatmentSeen(WSUtils.newDateFormatter().parse("2024-05-10"));
        assertNotNull(ds.findByDate("2024-05-10").get(1).getSeenDate());
        assertNull(ds.findByDate("2024-05-11").get(0).getSeenDate());

        // The next sync holds the whole treatment: what it no longer lists is gone.
        assertTrue(ds.synchronize(Collections.singletonList(medicament(203, "2024-05-11", "Ganirelix"))));
        assertTrue(ds.findByDate("2024-05-10").isEmpty());
        assertEquals(Arrays.asList("Ganirelix"), names(ds.findByDate("2024-05-11")));

        // null is refused with false and keeps the stored row; an empty list then succeeds and
        // removes every row.
        assertFalse(ds.synchronize(null));
        assertEquals(1, ds.findByDate("2024-05-11").size());
        assertTrue(ds.synchronize(new ArrayList<>()));
        assertTrue(ds.findByDate("2024-05-11").isEmpty());
    }

    /** As the server sends it (api.md: treatment v3). */
    private static MedicamentV3 medicament(long id, String day, String name) {
        // The JSON is built by concatenation, so day and name must not contain quote characters.
        // Every row gets dose 75 IU, country FRA and one Ganirelix alternative.
        return new Gson().fromJson("{\"_id\": " + id + ", \"_jour\": \"" + day + "\", \"_med_libelle\": \"" + name
                + "\", \"_dose\": \"75 IU\", \"_country\": \"FRA\", \"_alternatives\": {\"1\": {\"_med_libelle\": \"Ganirelix\","
                + " \"_dose\": \"0.25 mg\"}}}", MedicamentV3.class);
    }

    private static List<String> names(List<MedicamentV3> medicaments) {
        List<String> names = new ArrayList<>();
        for (MedicamentV3 medicament : medicaments) {
            names.add(medicament.getName());
        }
        return names;
    }
}
