/*
 * Robolectric tests of the WorkManager workers started by YsService. setUp installs a test
 * WorkManager with a synchronous executor, starts a stub device server that records machine
 * reports, and starts the service. The tests check when the upload worker logs in and how far
 * ahead the upload and daily workers reschedule themselves. That delay is read from the stored
 * WorkSpec of the single enqueued request for each tag.
 */
package com.ys.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.system.YsService;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.DeviceServer;
import support.Board;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private static final long HOUR = 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceServer server;
    private ServiceController<YsService> service;

    @Before
    public void setUp() throws Exception {
        // SynchronousExecutor runs work on the calling thread, so an enqueued worker finishes, and
        // its follow-up request exists, before enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = Board.deviceServer(folder.newFolder("server"));
        service = Board.startYsService();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** The one enqueued request of the tag, and its initial delay. */
    private static long enqueuedDelay(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
        WorkInfo next = null;
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // A second enqueued request for the tag fails this assertion. With none, the test
                // fails on next.getId().
                assertEquals(null, next);
                next = info;
            }
        }
        // The delay is taken from the request's stored WorkSpec, looked up by its id.
        WorkSpec spec = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase().workSpecDao().getWorkSpec(next.getId().toString());
        return spec.initialDelay;
    }

    @Test
    public void step15RunsTheUploadWorkerWhichLogsInAndSchedulesItself19To25HoursLater() throws Exception {
        // The last upload was 21 h ago, past the 20 h limit the next test relies on. 181 s lets
        // the service reach step 15, the step named in the test.
        KeyValueStorage.put("LastReqMachineConfigTime", System.currentTimeMillis() - 21 * HOUR);

        Board.advance(Duration.ofSeconds(181));

        assertTrue(Board.advanceUntil(() -> !server.machineReports.isEmpty(), Duration.ofSeconds(5)));
        long delay = enqueuedDelay("UploadConfig");
        // The message shows the actual delay when it falls outside 19 to 25 h.
        assertTrue(String.valueOf(delay), delay >= 19 * HOUR && delay <= 25 * HOUR);
    }

    @Test
    public void theUploadWorkerDoesNotLogInWithinTwentyHoursOfTheLastUpload() throws Exception {
        // The last upload was only 19 h ago, so the directly enqueued worker must not send a
        // report.
        KeyValueStorage.put("LastReqMachineConfigTime", System.currentTimeMillis() - 19 * HOUR);

        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(UploadConfigWorker.class).addTag("UploadConfig").build());

        Board.advance(Duration.ofSeconds(3));
        assertTrue(server.machineReports.isEmpty());
    }

    @Test
    public void theDailyWorkerSchedulesItsNextRunAt5() throws Exception {
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DailyWorker.class).addTag("DailyWorker").build());

        long delay = enqueuedDelay("DailyWorker");
        Calendar next = Calendar.getInstance();
        // The clock time of the next run is now plus the delay. For example, at 22:30 the delay
        // should be 6.5 h, giving 05:00.
        next.setTimeInMillis(System.currentTimeMillis() + delay);
        assertTrue(delay > 0 && delay <= 24 * HOUR);
        assertEquals(5, next.get(Calendar.HOUR_OF_DAY));
        // The minute check is waived when the delay is under a minute, since then the next run can
        // fall just past 5:00.
        assertTrue(next.get(Calendar.MINUTE) == 0 || delay < 60_000);
    }
}
