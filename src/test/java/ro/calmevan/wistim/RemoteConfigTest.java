package ro.calmevan.wistim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.data_sets.MedicalRecordFileDS;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.data_sets.RemoteConfigDS;
import stubs.DistribServer;

/**
 * The distrib server's jobs: the remote configuration fetched at the app's start, applied and
 * saved, and the saved one applied at the next start before any fetch; remote logging of the
 * exceptions the app logs, as that configuration turns it on or off. A start here is
 * WistimApp.onCreate run again as in a new process (no listener, nothing in memory), after the
 * test has set what the stand-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void configFetchedAtStartIsAppliedSavedAndAppliedFirstAtTheNextStart() {
        // "true" turns remote logging on.
        startWith(config("true"));
        assertTrue(RemoteConfig.remoteLoggingEnabled);

        // The next start, with a stand-in that no longer turns logging on.
        setConfig(Collections.emptyMap());
        start();
        assertTrue("the saved configuration is applied before any fetch", RemoteConfig.remoteLoggingEnabled);
        // The saved configuration becoming the empty map shows that the fetch has finished and
        // been saved.
        StandIns.waitFor(() -> RemoteConfigDS.getInstance().load().isEmpty());
        assertFalse("then the fetched one replaces it", RemoteConfig.remoteLoggingEnabled);
    }

    @Test
    public void anExceptionTheAppLogsReachesTheDistribLogOnlyWithRemoteLoggingOn() {
        int before = standIns.distrib.getLogEntries().size();

        // With logging off, the failure logged just below must not be sent.
        startWith(config("false"));
        // The messages sync's catch block logs the failure of a bad list.
        assertFalse(MessageDS.getInstance().synchronize(Collections.singletonList(null)));

        startWith(config("true"));
        // So does the binder's merge of a server list.
        MedicalRecordFileDS.getInstance().saveCategoryFiles(1, Collections.singletonList(null));
        // This waits for at least one new entry; the count of exactly one below then proves that
        // the entry logged with logging off was never sent.
        StandIns.waitFor(() -> standIns.distrib.getLogEntries().size() > before);

        List<DistribServer.LogRecord> sent = standIns.distrib.getLogEntries().subList(before, standIns.distrib.getLogEntries().size());
        assertEquals("entries sent", 1, sent.size());
        assertEquals("Exception", sent.get(0).type);
        assertTrue(sent.get(0).data.toString(), sent.get(0).data.toString().contains("MedicalRecordFileDS.saveCategoryFiles"));
    }

    /**
     * Starts the app with the stand-in answering that configuration and nothing saved, and waits
     * until the app has fetched and saved it and no save is left to run.
     */
    private static void startWith(Map<String, String> config) {
        setConfig(config);
        RemoteConfigDS.getInstance().truncate();
        start();
        StandIns.waitFor(() -> config.equals(RemoteConfigDS.getInstance().load()));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty task on the serial executor finishes only after the saves queued before it.
        StandIns.waitFor(CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR)::isDone);
    }

    private static void start() {
        // Listeners left over from earlier starts are dropped, as in a new process.
        com.calmevan.distrib.remoteConfig.RemoteConfig.removeAllListeners();
        RemoteConfig.set(null);
        ((WistimApp) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static void setConfig(Map<String, String> config) {
        standIns.distrib.setConfig(StandIns.API_KEY, StandIns.PLATFORM_ANDROID, StandIns.VERSION, config);
    }

    private static Map<String, String> config(String remoteLoggingEnabled) {
        Map<String, String> config = new HashMap<>();
        config.put("RemoteLoggingEnabled", remoteLoggingEnabled);
        config.put("MinimumVersion", "3.0.0");
        return config;
    }
}
