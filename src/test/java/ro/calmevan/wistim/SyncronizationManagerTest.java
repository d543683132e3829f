/*
 * Checks the full sync and how one store handles a failure. The first test seeds the backend of
 * the StandIns rule with an account, a doctor link, a treatment day, an appointment, a lab test, a
 * period, a stimulation and a notice. It then opens a session, empties the local database, runs
 * SyncronizationManager.syncAll and reads every data set back. syncAll gives a future of a
 * SyncResult that holds a second future for the sync steps, so the test waits on both before it
 * checks anything. The second test calls StimulationsDS.synchronize directly, with rows parsed by
 * Gson from the server's field names.
 */
package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Message;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_model.RendezVous;
import ro.calmevan.wistim.data_model.Stimulation;
import ro.calmevan.wistim.data_sets.ChatCategoriesDS;
import ro.calmevan.wistim.data_sets.DoctorsDS;
import ro.calmevan.wistim.data_sets.LabTestDS;
import ro.calmevan.wistim.data_sets.MedicalCenterDS;
import ro.calmevan.wistim.data_sets.MedicamentV3DS;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.data_sets.PeriodDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.data_sets.RendezVousDS;
import ro.calmevan.wistim.data_sets.StimulationsDS;
import ro.calmevan.wistim.utils.Db;

/**
 * The sync that follows the log-in and a kept login's start: syncAll fills the local database from
 * what the backend holds for the patient.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncronizationManagerTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void syncAllFillsTheLocalDatabaseFromTheBackend() throws Exception {
        String email = "claire.martin@patient.example";
        // The first and last names given here are what the synced profile must show.
        standIns.backend.addAccount(email, "secret", "Claire", "Martin", "1990-04-12");
        // Doctor 101 at center 1; the profile's doctor and center ids are checked against these
        // two numbers below.
        standIns.backend.linkDoctor(email, 101, 1);
        // The treatment day maps medicament id 201 to its dose text only. The name checked later
        // therefore comes from what the backend holds for id 201.
        standIns.backend.addTreatmentDay(email, "2024-05-10", Collections.singletonMap(201L, "150 IU in the evening"));
        // The returned id is the key the rendezvous is looked up by after the sync.
        long appointment = standIns.backend.addAppointment(email, "2024-05-12", 8, 30, "echo", "Come fasting");
        // Lab values are nested by field and then by key; the _oestradiol value 250 is read back
        // through getEstradiol.
        standIns.backend.addLabTest(email, "2024-05-12", Collections.singletonMap("_oestradiol", Collections.singletonMap("x", "250")));
        standIns.backend.addPeriod(email, "2024-04-28");
        // The stimulation fields use the server's JSON names; its protocol is read back from
        // StimulationsDS.
        Map<String, Object> stimulation = new HashMap<>();
        stimulation.put("_date_debut", "2024-05-01");
        stimulation.put("_amp", "FIV");
        stimulation.put("_protocole", "Antagonist");
        stimulation.put("_rang", "1");
        standIns.backend.addStimulation(email, stimulation);
        standIns.backend.addNotice(email, "Your results are in");
        // The token is what syncAll is called with; profile id 42 is the key the synced profile is
        // then found by.
        String token = standIns.backend.openSession(email);
        long profileId = 42;
        // No patient data on the device yet, as after a log-out.
        Db.cleanup(RuntimeEnvironment.getApplication());

        // The outer future completes once syncAll has its SyncResult; the steps it holds may still
        // be running.
        CompletableFuture<SyncronizationManager.SyncResult> sync =
                SyncronizationManager.syncAll(RuntimeEnvironment.getApplication(), token, profileId);
        // get is called only after isDone, so it returns at once.
        StandIns.waitFor(sync::isDone);
        SyncronizationManager.SyncResult result = sync.get();
        // The inner future covers the sync steps. Waiting on it is what lets the store reads below
        // see the synced rows.
        StandIns.waitFor(result.getAllSyncTasks()::isDone);
        // isCompletedExceptionally is true when that combined future ended in an exception.
        assertFalse("a sync step failed", result.getAllSyncTasks().isCompletedExceptionally());
        // This is a separate flag for the steps the sync counts as required.
        assertFalse(result.isAnyRequiredSyncTasksFailed());

        Profile profile = ProfileDS.getInstance().findById(profileId);
        assertEquals("Claire", profile.getPatient().getFirstName());
        assertEquals("Martin", profile.getPatient().getLastName());
        assertEquals(Long.valueOf(101), ProfileDS.getInstance().getDoctorId(profileId));
        assertEquals(Long.valueOf(1), ProfileDS.getInstance().getCenterId(profileId));

        // Three doctors, centers and chat categories arrive though only one doctor was linked. So
        // these lists come over as a whole, not only the patient's links.
        assertEquals("Dupré", DoctorsDS.getInstance().findById(101).getLastName());
        assertEquals(3, DoctorsDS.getInstance().findAll().size());
        assertEquals(3, MedicalCenterDS.getInstance().findAll().size());
        assertEquals(3, ChatCategoriesDS.getInstance().findAll().size());

        // The treatment is looked up by the same day text it was added under.
        List<MedicamentV3> treatment = MedicamentV3DS.getInstance().findByDate("2024-05-10");
        assertEquals(1, treatment.size());
        assertEquals("Follitropin alfa", treatment.get(0).getName());
        assertEquals("150 IU in the evening", treatment.get(0).getDose());

        RendezVous rendezVous = RendezVousDS.getInstance().findById(appointment);
        assertNotNull(rendezVous);
        assertEquals("Come fasting", rendezVous.getAdvices());
        // findByDay takes a Date, so the day text is parsed with WSUtils.newDateFormatter first.
        assertEquals("250", LabTestDS.getInstance().findByDay(WSUtils.newDateFormatter().parse("2024-05-12"))
                .getEstradiol().getValue());
        assertEquals(1, PeriodDS.getInstance().getAllPeriods().size());
        assertEquals("Antagonist", StimulationsDS.getInstance().findAll().get(0).getProtocol());

        // findAll(false) leaves deleted messages out, so the one notice is listed only while it is
        // not deleted.
        List<Message> messages = MessageDS.getInstance().findAll(false);
        assertEquals(1, messages.size());
        assertEquals("Your results are in", messages.get(0).getBody());
    }

    /** A row the store can't take fails the sync and leaves the stimulations stored before. */
    @Test
    public void aFailedStimulationSyncKeepsTheStoredOnes() {
        Gson gson = new Gson();
        StimulationsDS stimulations = StimulationsDS.getInstance();
        // Row 7 carries _archived; row 8 below lacks it, and that is the row the store can't take.
        Stimulation stored = gson.fromJson("{\"_id\": 7, \"_date_debut\": \"2024-05-01\", \"_amp\": \"FIV\","
                + " \"_protocole\": \"Antagonist\", \"_rang\": \"1\", \"_archived\": \"1\"}", Stimulation.class);
        // A first sync that succeeds gives the store one row to keep.
        assertTrue(stimulations.synchronize(Collections.singletonList(stored)));

        Stimulation noStatus = gson.fromJson("{\"_id\": 8, \"_date_debut\": \"2024-06-01\", \"_amp\": \"FIV\","
                + " \"_protocole\": \"Long\", \"_rang\": \"2\"}", Stimulation.class);
        // The batch repeats row 7 and adds row 8. synchronize returns false, the count stays 1 and
        // row 7 keeps its protocol, so the failed batch changed nothing stored.
        assertFalse(stimulations.synchronize(Arrays.asList(stored, noStatus)));
        assertEquals(1, stimulations.findAll().size());
        assertEquals("Antagonist", stimulations.findById(7).getProtocol());
    }
}
