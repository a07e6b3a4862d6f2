package app.machine.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.lib_persistence.keyValue.core.TcnConstant;
import com.ys.system.YsService;

import java.io.File;
import java.lang.reflect.Field;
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

import stubs.DeviceServer;
import support.Board;

@RunWith(RobolectricTestRunner.class)
public class ProgramManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceServer server;
    private File data;
    private ServiceController<YsService> service;
    private final ProgramManager programManager = ProgramManager.getInstance();

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder("server");
        server = Board.deviceServer(data);
        Board.clearShellLog();
        Field token = ProgramManager.class.getDeclaredField("accessToken");
        token.setAccessible(true);
        token.set(programManager, null);
        KeyValueStorage.put("YsToken", "");
        service = Board.startYsService();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void upgrades(String json) throws Exception {
        Files.write(new File(data, "upgrades.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void login() {
        programManager.requestAuth(false);
        assertTrue(Board.advanceUntil(programManager::hasAccessToken, Duration.ofSeconds(5)));
    }

    @Test
    public void loginKeepsTheTokenThenReportsTheMachineAndUploadsTheSettings() {
        Board.install("com.example.vending", 3, "3.0");
        KeyValueStorage.put("Volume", 9);

        programManager.requestAuth(true);

        assertTrue(Board.advanceUntil(() -> !server.machineReports.isEmpty(), Duration.ofSeconds(5)));
        assertTrue(programManager.hasAccessToken());
        assertFalse(KeyValueStorage.getString("YsToken", "").isEmpty());
        JSONObject report = server.machineReports.get(0);
        assertNotNull(report.getJSONObject("machineHardwareInfo"));
        assertTrue(report.getJSONArray("machineProgramInfos").toJSONString().contains("com.example.vending"));

        Board.advance(Duration.ofSeconds(80));
        assertTrue(server.configUploads.isEmpty());
        assertTrue(Board.advanceUntil(() -> !server.configUploads.isEmpty(), Duration.ofSeconds(10)));
        assertEquals(9, server.configUploads.get(0).getJSONObject("kvMap").getIntValue("Volume"));
    }

    @Test
    public void aRefusedLoginOrAWrongSignatureKeepsNoToken() {
        server.password = "another";
        programManager.requestAuth(false);
        Board.advance(Duration.ofSeconds(3));
        assertFalse(programManager.hasAccessToken());

        server.password = "YOUR_PASSWORD";
        server.signKey = "ANOTHER_KEY";
        programManager.requestAuth(false);
        Board.advance(Duration.ofSeconds(3));
        assertFalse(programManager.hasAccessToken());
        assertEquals("", KeyValueStorage.getString("YsToken", ""));
    }

    @Test
    public void anUpgradeListUninstallsInstallsAndReportsItsStatus() throws Exception {
        Board.install("com.example.unauthorized", 1, "1.0");
        Files.write(new File(data, "app.apk").toPath(), new byte[3000]);
        Files.write(new File(data, "bad.apk").toPath(), new byte[2000]);
        upgrades("[{\"upgradeNo\":\"U1\",\"packageName\":\"com.example.unauthorized\",\"authType\":1},"
                + "{\"upgradeNo\":\"U2\",\"packageName\":\"com.example.app\",\"file\":\"app.apk\",\"fileType\":0,\"downloadType\":0},"
                + "{\"upgradeNo\":\"U3\",\"packageName\":\"com.example.bad\",\"file\":\"bad.apk\",\"fileSign\":\"00000000000000000000000000000000\",\"fileType\":0,\"downloadType\":0}]");
        login();

        programManager.requestMachineAction();

        assertTrue(Board.advanceUntil(() -> server.statusReports.size() == 1, Duration.ofSeconds(20)));
        assertEquals("U3", server.statusReports.get(0).getString("upgradeNo"));
        assertEquals(3, server.statusReports.get(0).getIntValue("upgradeStauts"));
        assertTrue(Board.advanceUntil(() -> Board.shellLog().matches("(?s).*pm install -r '[^']*/YsDownloadFile/app\\.apk'.*"), Duration.ofSeconds(1)));
        assertTrue(Board.shellLog().contains("pm uninstall 'com.example.unauthorized'"));
        assertFalse(Board.shellLog().contains("bad.apk"));

        assertTrue(Board.advanceUntil(() -> server.statusReports.size() == 2, Duration.ofSeconds(30)));
        assertEquals("U2", server.statusReports.get(1).getString("upgradeNo"));
        assertEquals(2, server.statusReports.get(1).getIntValue("upgradeStauts"));
    }

    @Test
    public void firmwareUpgradesReachTheBoardsFirmwareBroadcastAndUpdateActivity() throws Exception {
        ShadowBuild.setModel("K518");
        ShadowBuild.setBoard("msm8953");
        Files.write(new File(data, "update.img").toPath(), new byte[1500]);
        upgrades("[{\"upgradeNo\":\"F1\",\"packageName\":\"firmware\",\"downloadAddr\":\"http://server.example:19100/files/ota.zip\",\"fileType\":1,\"downloadType\":3},"
                + "{\"upgradeNo\":\"F3\",\"packageName\":\"firmware\",\"file\":\"update.img\",\"fileType\":3,\"downloadType\":0}]");
        Application app = RuntimeEnvironment.getApplication();
        login();

        programManager.requestMachineAction();

        assertTrue(Board.advanceUntil(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.ys.otaUpgrade".equals(intent.getAction())) {
                    return "http://server.example:19100/files/ota.zip".equals(intent.getStringExtra("url"));
                }
            }
            return false;
        }, Duration.ofSeconds(10)));
        assertTrue(Board.advanceUntil(() -> {
            Intent activity = shadowOf(app).peekNextStartedActivity();
            return activity != null && "android.rockchip.update.service.UpdateAndRebootActivity".equals(activity.getComponent().getClassName());
        }, Duration.ofSeconds(10)));
        assertEquals("/data/media/0/YsDownloadFile/update.img", shadowOf(app).getNextStartedActivity().getStringExtra("android.rockchip.update.extra.IMAGE_PATH"));
        assertTrue(Board.shellLog().contains("echo 22 > /sys/class/gpio/export"));
    }

    @Test
    public void theMachineIdTakesItsPrefixFromTheServerSetting() {
        KeyValueStorage.put("UseCustomerIP", TcnConstant.USE_TCN_OR_CUSTOMER_IP[1]);
        KeyValueStorage.put("ip", "192.168.1.5");
        KeyValueStorage.put("id", "123");
        assertEquals("B16123", programManager.getMachineId());

        KeyValueStorage.put("UseCustomerIP", TcnConstant.USE_TCN_OR_CUSTOMER_IP[6]);
        KeyValueStorage.put("V4_MACHINE_ID", "V4ID");
        assertEquals("GV4ID", programManager.getMachineId());

        KeyValueStorage.put("UseCustomerIP", TcnConstant.USE_TCN_OR_CUSTOMER_IP[0]);
        assertEquals("A123", programManager.getMachineId());
    }
}
