/*
 * Runs the whole app for a set span of its clock against local HTTP servers and an in-memory
 * carriers table, then prints what the servers recorded. The data folder (ys.data, default
 * stubs/data) supplies the servers' files and an optional installed.json listing programs to
 * register with launcher activities. ys.minutes (default 6) sets how long the run lasts. Boot is
 * acted out by broadcasting BOOT_COMPLETED and creating YsService from the intent that the
 * broadcast started. The touch service is connected after that.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ys.system.YsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import manager.service.MonitorTouchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.CarriersProvider;
import stubs.DeviceServer;
import stubs.UpdateServer;

/**
 * The start (README): runs YsSystem as a board runs it, with Robolectric as its host and the
 * stand-ins of stubs/. Settings: -Dys.data (data folder), -Dys.minutes (minutes of the app's clock).
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRun {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to the console so the app's logging shows during the run.
        ShadowLog.stream = System.out;
        File data = new File(System.getProperty("ys.data", "stubs/data"));
        int minutes = Integer.getInteger("ys.minutes", 6);
        Application app = RuntimeEnvironment.getApplication();
        Board.keepStorage();
        Board.clearShellLog();
        // The server folders sit under the data folder: server/ for the device server and updates/
        // for the update server.
        DeviceServer deviceServer = Board.deviceServer(new File(data, "server"));
        UpdateServer updateServer = Board.updateServer(new File(data, "updates"));
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        File installed = new File(data, "installed.json");
        if (installed.isFile()) {
            // installed.json is a JSON array of objects with packageName, versionCode and
            // versionName; without the file nothing is installed.
            JSONArray programs = JSON.parseArray(new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < programs.size(); i++) {
                JSONObject program = programs.getJSONObject(i);
                Board.install(program.getString("packageName"), program.getIntValue("versionCode"), program.getString("versionName"));
                Board.addLauncher(program.getString("packageName"));
            }
        }
        System.out.println("== boot: data " + data.getAbsolutePath() + ", " + minutes + " minutes");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast, so its startService call is recorded
        // before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Built from the recorded intent, so YsService receives the intent that boot gave it.
        ServiceController<YsService> service = Robolectric.buildService(YsService.class, started).create().startCommand(0, 1);
        MonitorTouchService touch = Robolectric.setupService(MonitorTouchService.class);
        // Called reflectively because onServiceConnected is protected in AccessibilityService and
        // this class is in another package.
        ReflectionHelpers.callInstanceMethod(touch, "onServiceConnected");

        // Each pass advances the clock by 500 ms, so 120 passes make a minute; the default 6
        // minutes run 720 passes. The 10 ms real sleep gives server answers time to arrive.
        for (long half = 0; half < minutes * 120L; half++) {
            Board.advance(Duration.ofMillis(500));
            Thread.sleep(10);
        }

        System.out.println("== device-management server: machine reports " + deviceServer.machineReports.size());
        for (JSONObject report : deviceServer.statusReports) {
            System.out.println("== status report: " + report.getString("upgradeNo") + " " + report.getString("packageName") + " status " + report.getIntValue("upgradeStauts"));
        }
        for (JSONObject upload : deviceServer.configUploads) {
            System.out.println("== settings upload: " + upload.getJSONObject("kvMap"));
        }
        System.out.println("== update server folder: " + updateServer.dataDir);
        System.out.println("== root shell was given:\n" + Board.shellLog());
        // Shuts down in reverse order of start. stopServers also forgets the shared servers, so a
        // later Board call starts new ones.
        touch.onDestroy();
        service.destroy();
        Board.stopServers();
    }
}
