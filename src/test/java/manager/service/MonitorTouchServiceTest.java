/*
 * Feeds MonitorTouchService accessibility events that appear to come from the package installer.
 * It checks that the service clicks the install button, and that it clicks the open button once
 * the vending program's package-added broadcast has arrived. It also checks that the service
 * starts a package's YsService some time after that package is replaced. window() builds a fake
 * root whose text search behaves as on a device, and event() stamps each event with the installer
 * package. Board.startedService consumes the started services on each call.
 */
package manager.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import controller.VendManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Board;

@RunWith(RobolectricTestRunner.class)
public class MonitorTouchServiceTest {

    /** A window with one button; finds it by text as Android does (contained, ignoring case), which Robolectric does not. */
    private static AccessibilityNodeInfo window(String buttonText, AccessibilityNodeInfo button) {
        button.setText(buttonText);
        button.setClassName("android.widget.Button");
        button.setSealed(true);
        return new AccessibilityNodeInfo() {
            @Override
            public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
                // For example, button text INSTALL matches a search for "install" or "stall" but
                // not "open".
                return buttonText.toLowerCase().contains(text.toLowerCase()) ? Collections.singletonList(button) : Collections.emptyList();
            }
        };
    }

    private static AccessibilityEvent event(int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.android.packageinstaller");
        return event;
    }

    @Test
    public void clicksInstallThenOpenForTheVendingProgramAndKeepsTheServicesRunning() {
        MonitorTouchService service = Robolectric.setupService(MonitorTouchService.class);
        service.onServiceConnected();
        // Connecting the service must start com.ys.system.YsService.
        assertTrue(Board.startedService("com.ys.system.YsService"));
        VendManager.getInstance().setLastTime(-1);

        AccessibilityNodeInfo install = AccessibilityNodeInfo.obtain();
        shadowOf(service).setRootInActiveWindow(window("INSTALL", install));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(shadowOf(install).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        // The last time was cleared to -1 above, so the install click is what makes this timeout
        // check false.
        assertFalse(VendManager.getInstance().isTimeoutElapsed(120));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tcn.vending")));
        // The 500 ms step lets the package-added broadcast be handled before the open screen is
        // shown.
        Board.advance(Duration.ofMillis(500));
        AccessibilityNodeInfo open = AccessibilityNodeInfo.obtain();
        shadowOf(service).setRootInActiveWindow(window("OPEN", open));
        // A content change, not only a window state change, must also lead to the click.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertTrue(shadowOf(open).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.ys.service")));
        Board.advance(Duration.ofSeconds(24));
        // After com.ys.service is replaced, its YsService is still not started at 24 s of the
        // clock but is started by 26 s.
        assertFalse(Board.startedService("com.ys.service.YsService"));
        Board.advance(Duration.ofSeconds(2));
        assertTrue(Board.startedService("com.ys.service.YsService"));
    }
}
