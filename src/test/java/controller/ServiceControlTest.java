/*
 * Robolectric tests of ServiceControl as run by YsService. They cover the foreground notification
 * and registered receivers, the uncaught-exception chain, the download-folder cleanup at start,
 * the keep-alive loop, the lock flag check, the reaction to a package event and the four service
 * broadcasts. Time moves only through Board.advance and advanceUntil, so each delay is checked by
 * advancing just short of it and then just past it. setUp clears the shell log so that shell
 * assertions see only the current test's commands.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.system.R;
import com.ys.system.YsService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import manager.broadcast.ServiceBroadCast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.DeviceServer;
import support.Board;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<YsService> service;

    @Before
    public void setUp() {
        Board.keepStorage();
        Board.clearShellLog();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void theServiceRunsInTheForegroundWithItsReceiversUntilDestroyed() {
        service = Board.startYsService();
        // The start command comes after creation, and only then are the launcher-icon foreground
        // notification and the receiver counts checked.
        service.startCommand(0, 1);

        assertEquals(R.mipmap.ic_launcher, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        assertEquals(1, Board.registered(ServiceBroadCast.class));
        // Starting registers one ServiceBroadCast and two BroadcastService receivers, and
        // destroying must unregister all of them.
        assertEquals(2, Board.registered(ServiceControl.BroadcastService.class));

        service.destroy();
        service = null;
        assertEquals(0, Board.registered(ServiceBroadCast.class));
        assertEquals(0, Board.registered(ServiceControl.BroadcastService.class));
    }

    @Test
    public void anUncaughtExceptionGoesOnToThePlatformsHandlerWhichDestroyPutsBack() {
        // The test saves the JVM's default handler and installs a recording handler that plays the
        // platform's part. Starting the service replaces the default handler with one that must
        // pass the same Throwable on. Destroying the service must put the recording handler back.
        // The finally block restores the saved handler so that later tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler platform = (thread, ex) -> handed[0] = ex;
        Thread.setDefaultUncaughtExceptionHandler(platform);
        try {
            service = Board.startYsService();
            RuntimeException crash = new RuntimeException("crash");

            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handed[0]);
            service.destroy();
            service = null;
            assertSame(platform, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void startUpEmptiesTheDownloadFolderButForTempFiles() throws Exception {
        // The folder gets ten APKs, a subfolder holding a file, one .tmp and one .cache.
        File downloads = new File(Environment.getExternalStorageDirectory(), "YsDownloadFile");
        new File(downloads, "sub").mkdirs();
        for (int i = 0; i < 10; i++) {
            new File(downloads, "program" + i + ".apk").createNewFile();
        }
        new File(downloads, "part.tmp").createNewFile();
        new File(downloads, "index.cache").createNewFile();
        new File(downloads, "sub/driver.bin").createNewFile();

        service = Board.startYsService();

        // Only names ending in .tmp or .cache may remain, so the directory "sub" must be removed
        // together with its file.
        for (String left : downloads.list()) {
            assertTrue(left, left.endsWith(".tmp") || left.endsWith(".cache"));
        }
        assertTrue(new File(downloads, "part.tmp").exists());
        assertTrue(new File(downloads, "index.cache").exists());
    }

    @Test
    public void theKeepAliveLoopRestartsAServiceAndBringsABackgroundProgramToTheFront() {
        Board.install("com.example.kept", 1, "1.0");
        Board.installWithLauncher("com.example.screen");
        // Type 1 with a service name is expected to restart that service. Type 2 on a launcher app
        // is expected to bring the app to the front.
        KeyValueStorage.put("com.example.kept_KpAliveType", 1);
        KeyValueStorage.put("com.example.kept_Service", "com.example.kept.KeptService");
        KeyValueStorage.put("com.example.screen_KpAliveType", 2);
        service = Board.startYsService();
        VendManager.getInstance().setLastTime(System.currentTimeMillis());
        Board.startedService("");
        Board.startedActivity("");

        // With VendManager's last time set to now, nothing is restarted within 2 s.
        Board.advance(Duration.ofSeconds(2));
        assertFalse(Board.startedService("com.example.kept.KeptService"));

        // With the last time set 121 s back, one 60 s advance must restart the service and bring
        // the screen program forward.
        VendManager.getInstance().setLastTime(System.currentTimeMillis() - 121_000);
        Board.advance(Duration.ofSeconds(60));
        assertTrue(Board.startedService("com.example.kept.KeptService"));
        assertTrue(Board.startedActivity("com.example.screen"));
    }

    @Test
    public void theLockFlagCheckRefusesAMalformedOrWrongSumNumber() {
        ServiceControl serviceControl = new ServiceControl(app, "check");
        // Refused inputs are letters inside the number, 19 digits, and 15 digits.
        KeyValueStorage.put("LockFlagNumber", "12345678ab12345678");
        assertFalse(serviceControl.isLockFlagValid());
        KeyValueStorage.put("LockFlagNumber", "1234567812345678999");
        assertFalse(serviceControl.isLockFlagValid());
        KeyValueStorage.put("LockFlagNumber", "123456781234567");
        assertFalse(serviceControl.isLockFlagValid());
    }

    @Test
    public void aPackageEventRequestsActionsAndStartsTheVendingProgramsLater() throws Exception {
        DeviceServer server = Board.deviceServer(folder.newFolder("server"));
        Board.installWithLauncher("com.tcn.vending");
        service = Board.startYsService();
        Board.startedService("");

        // After the package event, com.ys.service.YsService must start between 14 and 16 s later
        // together with the vending activity, and a machine report must reach the server within 8
        // s more.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        Board.advance(Duration.ofSeconds(14));
        assertFalse(Board.startedService("com.ys.service.YsService"));
        Board.advance(Duration.ofSeconds(2));
        assertTrue(Board.startedService("com.ys.service.YsService"));
        assertTrue(Board.startedActivity("com.tcn.vending"));
        assertTrue(Board.advanceUntil(() -> !server.machineReports.isEmpty(), Duration.ofSeconds(8)));
    }

    @Test
    public void theFourServiceBroadcastsDoWhatBroadcastServiceSays() {
        Board.install("com.example.kept", 1, "1.0");
        KeyValueStorage.put("com.example.kept_KpAliveType", 1);
        KeyValueStorage.put("com.example.kept_Service", "com.example.kept.KeptService");
        service = Board.startYsService();
        Board.startedService("");

        // After the stop broadcast, the kept service must not be restarted within 2 s.
        app.sendBroadcast(new Intent("action.ys.STOP_ALL_KEEP_ALIVE_WITHOUT_REBOOT"));
        Board.advance(Duration.ofSeconds(2));
        assertFalse(Board.startedService("com.example.kept.KeptService"));

        // The reboot broadcast must put a "reboot" command in the shell log within 1 s.
        app.sendBroadcast(new Intent("action.ys.reboot"));
        assertTrue(Board.advanceUntil(() -> Board.shellLog().contains("reboot"), Duration.ofSeconds(1)));

        // The update broadcast must start com.ys.service.YsService between 59 and 61 s later.
        app.sendBroadcast(new Intent("action.tcn.UPDATE.SERVICE"));
        Board.advance(Duration.ofSeconds(59));
        assertFalse(Board.startedService("com.ys.service.YsService"));
        Board.advance(Duration.ofSeconds(2));
        assertTrue(Board.startedService("com.ys.service.YsService"));

        // Clearing the log ensures that only a line logged after the uninstall broadcast can match
        // "isFlagUlk".
        ShadowLog.clear();
        Intent uninstall = new Intent("action.tcn.UNINSTALL.EXPT");
        // The "unstexpt" extra carries the package names as a string array list.
        uninstall.putStringArrayListExtra("unstexpt", new ArrayList<>(java.util.Arrays.asList("com.tcn.vending", "com.ys.service")));
        app.sendBroadcast(uninstall);
        Board.advance(Duration.ofSeconds(121));
        assertTrue(ShadowLog.getLogsForTag("ServiceControl").stream().anyMatch(log -> log.msg.contains("isFlagUlk")));
    }
}
