/*
 * Checks two install paths of SystemHelper under Robolectric. The first is the fallback that opens
 * an APK in the system installer through the app's FileProvider. The second is the silent install,
 * which reports success only for a file that exists and sends the install command as a broadcast
 * with the path single-quoted.
 */
package device.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {

    @Test
    public void theInstallerFallbackOpensTheDownloadThroughTheAppsFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(Environment.getExternalStorageDirectory(), "YsDownloadFile/program.apk");
        apk.getParentFile().mkdirs();
        // An empty file is enough for both calls below to report success.
        apk.createNewFile();

        assertTrue(SystemHelper.openApkInstaller(app, apk.getAbsolutePath()));

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data must be a content URI of the app's FileProvider, not a file path.
        assertEquals("com.ys.system.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void aSilentInstallSucceedsOnlyWhenTheShellInstallsTheFileAndQuotesItsPath() throws Exception {
        ShadowBuild.setModel("K518");
        Application app = RuntimeEnvironment.getApplication();
        // The space in the file name is what makes the quoting in the expected command matter.
        File apk = new File(Environment.getExternalStorageDirectory(), "YsDownloadFile/new program.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();

        assertTrue(SystemHelper.installSilently(0, app, apk.getAbsolutePath(), null, null));
        // A missing file gives false; get(0) below still reads the broadcast of the first,
        // successful call.
        assertFalse(SystemHelper.installSilently(0, app, new File(apk.getParentFile(), "missing.apk").getAbsolutePath(), null, null));

        Intent command = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.kiayo.cmd.custom", command.getAction());
        // For a path such as /sdcard/YsDownloadFile/new program.apk the extra is pm install -r
        // '/sdcard/YsDownloadFile/new program.apk'.
        assertEquals("pm install -r '" + apk.getAbsolutePath() + "'", command.getStringExtra("cmd"));
    }
}
