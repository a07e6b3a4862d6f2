/*
 * Robolectric test that a BOOT_COMPLETED broadcast starts YsService and stores a "LastRebootTime"
 * no earlier than the moment before the broadcast.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.system.YsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {

    @Test
    public void bootStartsTheServiceAndStoresTheRebootTime() {
        Application app = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(YsService.class.getName(), started.getComponent().getClassName());
        // Comparing with the time taken before sending shows the value was written by this
        // broadcast. A missing key gives -1 and fails.
        assertTrue(KeyValueStorage.getLong("LastRebootTime", -1) >= before);
    }
}
