/*
 * Drives the commands YsService takes over broadcasts. Each test sends an intent with a CMD_KEY
 * code, advances the app's clock through Board, then reads either the effect or the reply
 * broadcast carrying the same CMD_KEY. The effect may be the shell log, a started activity,
 * carrier rows, stored keys or started services. setUp clears the shell log and starts a fresh
 * YsService before every test, and tearDown destroys it, so no test sees another test's service.
 */
package manager.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.lib_persistence.keyValue.core.TcnConstant;
import com.ys.system.YsService;

import controller.ApnManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.CarriersProvider;
import support.Board;

@RunWith(RobolectricTestRunner.class)
public class ServiceBroadCastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<YsService> service;

    @Before
    public void setUp() {
        Board.clearShellLog();
        service = Board.startYsService();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Extras must come in name/value pairs. After sending, one 500 ms step of the clock runs so
     * the receiver and the ServiceControl looper can handle the command.
     */
    private void command(int cmd, String... extras) {
        Intent intent = new Intent("com.ys.system.receiver");
        intent.putExtra("CMD_KEY", cmd);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        Board.advance(Duration.ofMillis(500));
    }

    /** The message of the last reply to the command, or null. */
    private String reply(int cmd) {
        // Scans every broadcast sent so far, so a later reply to the same code overwrites an
        // earlier one; a reply without CMD_KEY counts as code 0.
        String message = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ys.system.send".equals(intent.getAction()) && intent.getIntExtra("CMD_KEY", 0) == cmd) {
                message = intent.getStringExtra("MESSAGE_KEY");
            }
        }
        return message;
    }

    private boolean replied(int cmd) {
        // A "fail" reply and no reply both give false.
        return "success".equals(reply(cmd));
    }

    @Test
    public void rebootAndAccessibilitySettings() {
        command(1);
        // The reboot goes through the root shell, so this waits up to 1 s of the app's clock, then
        // up to 10 s of real time, for the shell log to show it.
        assertTrue(Board.advanceUntil(() -> Board.shellLog().contains("reboot"), Duration.ofSeconds(1)));

        command(8);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
    }

    @Test
    public void setApnInsertsAndPrefersItAndReplies() {
        // Registers the in-memory carriers table under the telephony authority so that
        // ApnManager's inserts and updates land in it.
        CarriersProvider carriers = Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");

        command(20, "apn", "cmnet");
        // With an empty SIM operator the command replies fail and no APN is preferred, so
        // preferredId keeps its initial -1.
        assertEquals("fail", reply(20));
        assertEquals(-1, carriers.preferredId);

        // With this operator the stored row is expected to carry mnc "01", as asserted below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        command(20, "apn", "cmnet");

        assertTrue(replied(20));
        // The preferapn path reads back the row whose id the update stored.
        try (Cursor row = app.getContentResolver().query(ApnManager.preferApnUri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("cmnet", row.getString(row.getColumnIndex("apn")));
            assertEquals("01", row.getString(row.getColumnIndex("mnc")));
        }
        // Row ids in this table start at 1, so any positive id means the new APN was made
        // preferred.
        assertTrue(carriers.preferredId > 0);
    }

    @Test
    public void hotspotOnRepliesThreeSecondsLaterAndOffAtOnce() {
        command(5, "ssid", "vending", "preSharedKey", "12345678");
        // The reply to hotspot-on is not there after command()'s 500 ms step; it only appears once
        // 3 s more of the clock have run. Hotspot-off replies within its own step.
        assertFalse(replied(5));
        Board.advance(Duration.ofSeconds(3));
        assertTrue(replied(5));

        command(6);
        assertTrue(replied(6));
    }

    @Test
    public void setMachineIdKeepsItUnderTheKeyOfTheServerType() {
        // Sets the customer-IP setting first. Each command's serveType then picks the key: entry 6
        // stores the mid under V4_MACHINE_ID and entry 0 under id, and neither write replaces the
        // other.
        KeyValueStorage.put("UseCustomerIP", TcnConstant.USE_TCN_OR_CUSTOMER_IP[0]);
        command(25, "serveType", TcnConstant.USE_TCN_OR_CUSTOMER_IP[6], "mid", "V4-001");
        command(25, "serveType", TcnConstant.USE_TCN_OR_CUSTOMER_IP[0], "mid", "000123");

        assertEquals("V4-001", KeyValueStorage.getString("V4_MACHINE_ID", ""));
        assertEquals("000123", KeyValueStorage.getString("id", ""));
    }

    @Test
    public void aServiceRequestStartsTheNamedService12sLater() {
        // Sent with the service action com.ys.service.send, not the receiver action that command()
        // uses.
        Intent request = new Intent("com.ys.service.send");
        request.putExtra("CMD_KEY", 2);
        request.putExtra("PackageName", "com.example.pay");
        request.putExtra("ServiceName", "com.example.pay.PayService");
        request.putExtra("ActionStart", "1");
        // Drains the services started earlier, because startedService consumes the started list.
        Board.startedService("");

        app.sendBroadcast(request);
        Board.advance(Duration.ofSeconds(11));
        // Not started at 11 s of clock but started by 13 s, which places the delay at about 12 s.
        assertFalse(Board.startedService("com.example.pay.PayService"));
        Board.advance(Duration.ofSeconds(2));
        assertTrue(Board.startedService("com.example.pay.PayService"));
    }
}
