package device.util;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {

    @Test
    public void theInstallerFallbackOpensTheDownloadThroughTheAppsFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(Environment.getExternalStorageDirectory(), "YsDownloadFile/program.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();

        assertTrue(SystemHelper.openApkInstaller(app, apk.getAbsolutePath()));

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.ys.system.fileprovider", view.getData().getAuthority());
    }
}
