/*
 * Robolectric tests of the update path. Most tests write update.json and APK bodies into a
 * temporary folder that Board serves, start YsService and advance the clock until the update check
 * has run. Results are read from the shell command log, from files in
 * HttpDownloader.DOWNLOAD_PATH, from KeyValueStorage and from started services. setUp empties the
 * download folder so that files from an earlier test cannot satisfy a later check. The last two
 * tests drive ThirdAppDownloadListener and HttpDownloader directly, without the service.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.system.YsService;

import app.http.callback.RequestCallback;
import http.download.HttpDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import support.Board;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Absolute download URLs in the served JSON point under this base, the same base the direct
     * UpdateTask and HttpDownloader tests fetch update.json from.
     */
    private static final String SERVER = "http://updates.example:4103/Android/YsSystem/Client/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File updates;
    private ServiceController<YsService> service;

    @Before
    public void setUp() throws Exception {
        updates = folder.newFolder("updates");
        Board.updateServer(updates);
        Board.clearShellLog();
        // listFiles returns null when the folder does not exist yet, hence the empty-array
        // fallback.
        File[] downloaded = new File(HttpDownloader.DOWNLOAD_PATH).listFiles();
        for (File file : downloaded == null ? new File[0] : downloaded) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The file name is the path a client requests under the served folder.
     */
    private void serve(String name, String text) throws Exception {
        Files.write(new File(updates, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** ServiceControl's step 7 (60 s) starts UpdateManager, whose step 22 checks 15 s later. */
    private void runUpdateCheck() {
        service = Board.startYsService();
        // 76 s covers the 60 s and 15 s from the note above, plus one second of margin.
        Board.advance(Duration.ofSeconds(76));
    }

    @Test
    public void aNewerForcedVersionIsDownloadedInstalledAndDeletedAMinuteLater() throws Exception {
        // versionCode 6 is above the 5 that the same-version test shows is not installed.
        // forceUpdate is sent as the string "true".
        serve("update.json", "{\"versionName\":\"YsSystem_Client_v1.0.6\",\"versionCode\":6,\"forceUpdate\":\"true\"}");
        serve("YsSystem_Client_v1.0.6.apk", "new version");
        File apk = new File(HttpDownloader.DOWNLOAD_PATH, "YsSystem_Client_v1.0.6.apk");

        runUpdateCheck();

        // the install runs on the download's thread; its last log line follows the delayed delete
        assertTrue(Board.advanceUntil(() -> ShadowLog.getLogsForTag("UpdateApp").stream().anyMatch(log -> log.msg.contains("CMD_DOWNLOAD_APK")), Duration.ofSeconds(5)));
        assertTrue(Board.shellLog().contains("pm install -r '" + apk.getAbsolutePath() + "'"));
        // At 55 s after the install log line the APK must still exist, and it must be gone within
        // 6 s more, which places the delete roughly 55 to 61 s after the install.
        Board.advance(Duration.ofSeconds(55));
        assertTrue(apk.exists());
        assertTrue(Board.advanceUntil(() -> !apk.exists(), Duration.ofSeconds(6)));
    }

    @Test
    public void theSameVersionIsNotInstalled() throws Exception {
        serve("update.json", "{\"versionName\":\"YsSystem_Client_v1.0.5\",\"versionCode\":5,\"forceUpdate\":\"true\"}");
        serve("YsSystem_Client_v1.0.5.apk", "same version");

        runUpdateCheck();

        // The downloaded update.json marks that the check ran. The extra 5 s give a wrong install
        // time to show before asserting that none happened.
        assertTrue(Board.advanceUntil(() -> new File(HttpDownloader.DOWNLOAD_PATH, "update.json").exists(), Duration.ofSeconds(5)));
        Board.advance(Duration.ofSeconds(5));
        assertFalse(Board.shellLog().contains("pm install"));
    }

    @Test
    public void aPushForThisMachinesSerialSetsItsKeyAndDeletesItsFileAndOneForAnotherMachineDoesNothing() throws Exception {
        ShadowBuild.setSerial("SN-42");
        File old = folder.newFile("old.txt");
        serve("other.apk", "other");
        // Three entries: one for this machine's serial, one for another serial, and one with mid,
        // packageName and downloadUrl but no androidSN. Only the first may have any effect.
        serve("update.json", "{\"versionName\":\"YsSystem_Client_v1.0.5\",\"versionCode\":5,\"updateMids\":["
                + "{\"androidSN\":\"SN-42\",\"keys\":\"PushedSetting\",\"value\":\"on\",\"deleteFile\":\"" + old.getAbsolutePath() + "\"},"
                + "{\"androidSN\":\"SN-7\",\"keys\":\"OtherSetting\",\"value\":\"on\"},"
                + "{\"mid\":\"X0000\",\"packageName\":\"com.example.other\",\"versionName\":\"2\",\"downloadUrl\":\"" + SERVER + "other.apk\"}]}");

        runUpdateCheck();

        // The deletion of old.txt is the sign that the matching entry was handled, so the key is
        // checked only after it.
        assertTrue(Board.advanceUntil(() -> !old.exists(), Duration.ofSeconds(5)));
        assertEquals("on", KeyValueStorage.getString("PushedSetting", ""));
        assertEquals("", KeyValueStorage.getString("OtherSetting", ""));
        Board.advance(Duration.ofSeconds(5));
        // No shell command may name other.apk, so the third entry must not lead to an install.
        assertFalse(Board.shellLog().contains("other.apk"));
    }

    @Test
    public void anOlderThirdPartyProgramIsUpdatedAndItsServiceStartedAbout15sLater() throws Exception {
        // The installed version 1 is below the served thirVersionCode 2, which is what makes this
        // an update.
        Board.install("com.example.third", 1, "1.0");
        serve("third.apk", "third party program");
        serve("update.json", "{\"versionName\":\"YsSystem_Client_v1.0.5\",\"versionCode\":5,\"thirDownloadUrl\":\"" + SERVER + "third.apk\","
                + "\"thirPackageName\":\"com.example.third\",\"thirServiceName\":\"com.example.third.MainService\",\"thirVersionCode\":2}");

        runUpdateCheck();

        // (?s) lets .* run across the newlines of the accumulated shell log.
        assertTrue(Board.advanceUntil(() -> Board.shellLog().matches("(?s).*pm install -r '[^']*/YsDownloadFile/third\\.apk'.*"), Duration.ofSeconds(5)));
        // Not started 13 s after the install but started within 5 s more, so the start falls
        // between about 13 and 18 s.
        Board.advance(Duration.ofSeconds(13));
        assertFalse(Board.startedService("com.example.third.MainService"));
        assertTrue(Board.advanceUntil(() -> Board.startedService("com.example.third.MainService"), Duration.ofSeconds(5)));
    }

    @Test
    public void aThirdPartyDownloadThatFailsItsCheckIsNotInstalled() throws Exception {
        File apk = folder.newFile("third.apk");
        UpdateTask task = new UpdateTask(RuntimeEnvironment.getApplication(), SERVER + "update.json", new Handler(Looper.getMainLooper()));

        // The file from newFile is empty, and with it onFinished must lead to no install.
        new ThirdAppDownloadListener(task, "com.example.third", "com.example.third.MainService").onFinished(apk, 0, 1);

        // 16 s is past the roughly 15 s start delay, so a service start that was wrongly scheduled
        // would have shown by now.
        Board.advance(Duration.ofSeconds(16));
        assertFalse(Board.shellLog().contains("pm install"));
        assertFalse(Board.startedService("com.example.third.MainService"));
    }

    @Test
    public void aMissingUpdateJsonEndsInFailure() {
        // Slot 0 receives a success path and slot 1 a failure message; an array is used because
        // the anonymous callback can only capture effectively final locals.
        final String[] outcome = new String[2];
        new HttpDownloader().download(SERVER + "update.json", new RequestCallback() {
            @Override
            public void onProgress(int i) {
            }

            @Override
            public void onSuccess(String path) {
                outcome[0] = path;
            }

            @Override
            public void onFailure(String what) {
                outcome[1] = what;
            }

            @Override
            public void onStart() {
            }
        });

        // This test serves no update.json, so the server answers 404, and the failure message must
        // carry that code.
        assertTrue(Board.advanceUntil(() -> outcome[1] != null, Duration.ofSeconds(5)));
        assertNull(outcome[0]);
        assertTrue(outcome[1].contains("404"));
    }
}
