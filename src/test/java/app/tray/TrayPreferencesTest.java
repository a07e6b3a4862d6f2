/*
 * Robolectric tests of how tray preference objects set the stored version of their module.
 * storedVersion reads getVersion() from a new a built for the module in USER scope.
 * TrayPreferences must keep "com.ys.system" at version 1 when it is built twice.
 * BaseTrayPreferences must bring a module stored at 3 to the 2 it is given, so the version can
 * also move down.
 */
package app.tray;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.tray.store.TrayItem;

import net.grandcentrix.tray.provider.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrayPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int storedVersion(String module) throws Exception {
        return new a(context, module, TrayItem.TrayScope.USER).getVersion();
    }

    @Test
    public void thePackagesModuleIsKeptAtVersion1AcrossInstances() throws Exception {
        new TrayPreferences(context);
        assertEquals(1, storedVersion("com.ys.system"));

        new TrayPreferences(context);
        assertEquals(1, storedVersion("com.ys.system"));
    }

    @Test
    public void aModuleAtAnotherVersionIsBroughtToTheOneAskedFor() throws Exception {
        // The version is set to 3 before any preference object exists, so the later 2 can only
        // come from the constructor.
        new a(context, "vending", TrayItem.TrayScope.USER).setVersion(3);

        new BaseTrayPreferences(context, "vending", 2);

        assertEquals(2, storedVersion("vending"));
    }
}
