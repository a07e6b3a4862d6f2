package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ys.system.YsService;

import controller.VendManager;
import manager.broadcast.ServiceBroadCast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.DeviceServer;
import stubs.UpdateServer;

/**
 * Test helper: the stand-in servers (started once a JVM), the root shell's record, and the app's
 * clock, advanced on the main and ServiceControl loopers while real answers arrive.
 */
public final class Board {
    public static final File SHELL_LOG = new File(System.getenv().getOrDefault("YS_SHELL_LOG", "target/root-shell.log"));
    private static DeviceServer deviceServer;
    private static UpdateServer updateServer;

    private Board() {
    }

    /**
     * Keeps the board's external storage in one folder for the whole run: the app keeps its
     * download folders in statics, and Robolectric deletes each test's own folders after it.
     */
    public static void keepStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
    }

    public static synchronized DeviceServer deviceServer(File dataDir) throws IOException {
        keepStorage();
        if (deviceServer == null) {
            deviceServer = new DeviceServer(dataDir);
            deviceServer.start();
        }
        deviceServer.dataDir = dataDir;
        deviceServer.username = "YOUR_USERNAME";
        deviceServer.password = "YOUR_PASSWORD";
        deviceServer.signKey = DeviceServer.SIGN_KEY;
        deviceServer.machineReports.clear();
        deviceServer.statusReports.clear();
        deviceServer.configUploads.clear();
        return deviceServer;
    }

    public static synchronized UpdateServer updateServer(File dataDir) throws IOException {
        keepStorage();
        if (updateServer == null) {
            updateServer = new UpdateServer(dataDir);
            updateServer.start();
        }
        updateServer.dataDir = dataDir;
        return updateServer;
    }

    public static synchronized void stopServers() throws IOException {
        if (deviceServer != null) {
            deviceServer.stop();
        }
        if (updateServer != null) {
            updateServer.stop();
        }
        deviceServer = null;
        updateServer = null;
    }

    public static String shellLog() {
        try {
            return SHELL_LOG.isFile() ? new String(Files.readAllBytes(SHELL_LOG.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void clearShellLog() {
        SHELL_LOG.delete();
    }

    /** Registers a program as installed on the board. */
    public static void install(String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Registers a program with a launcher activity, as the vending programs have. */
    public static void installWithLauncher(String packageName) {
        install(packageName, 1, "1.0");
        addLauncher(packageName);
    }

    /** Gives an installed program a launcher activity. */
    public static void addLauncher(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Whether a service of that class was started since the last call; takes the started services. */
    public static boolean startedService(String className) {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started |= intent.getComponent() != null && className.equals(intent.getComponent().getClassName());
        }
        return started;
    }

    /** Whether an activity of that package was started since the last call; takes the started activities. */
    public static boolean startedActivity(String packageName) {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started |= intent.getComponent() != null && packageName.equals(intent.getComponent().getPackageName());
        }
        return started;
    }

    /** The receivers registered now of the given class. */
    public static long registered(Class<? extends BroadcastReceiver> receiverClass) {
        long count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiverClass.isInstance(wrapper.broadcastReceiver)) {
                count++;
            }
        }
        return count;
    }

    /** Creates YsService as Android does, and waits until its ServiceControl thread has initialized. */
    public static ServiceController<YsService> startYsService() {
        keepStorage();
        VendManager.getInstance().reset();
        VendManager.getInstance().setReady(false);
        VendManager.getInstance().setLastTime(-1);
        ServiceController<YsService> service = Robolectric.buildService(YsService.class).create();
        if (!advanceUntil(() -> registered(ServiceBroadCast.class) > 0 && idleServiceControl(), Duration.ofSeconds(1))) {
            throw new AssertionError("ServiceControl did not initialize");
        }
        return service;
    }

    /** Advances the app's clock by the given time, in steps, running what falls due on the main and ServiceControl loopers. */
    public static void advance(Duration time) {
        for (long done = 0; done < time.toMillis(); done += 500) {
            step(500);
        }
    }

    /**
     * Advances the app's clock until the condition holds, by the given time at most, then waits up
     * to 10 s of real time for answers still on their way; false if it does not hold by then.
     */
    public static boolean advanceUntil(BooleanSupplier condition, Duration time) {
        long realEnd = Long.MAX_VALUE;
        for (long done = 0; !condition.getAsBoolean(); done += 100) {
            if (done >= time.toMillis() && realEnd == Long.MAX_VALUE) {
                realEnd = System.currentTimeMillis() + 10_000;
            } else if (System.currentTimeMillis() > realEnd) {
                return false;
            }
            step(done < time.toMillis() ? 100 : 0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    private static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idleServiceControl();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on ServiceControl's looper; false while that looper has not started looping. */
    private static boolean idleServiceControl() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ServiceControl".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (NullPointerException notLoopingYet) {
                    return false;
                }
            }
        }
        return true;
    }
}
