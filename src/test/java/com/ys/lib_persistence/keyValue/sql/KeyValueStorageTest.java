/*
 * Robolectric tests of KeyValueStorage over its database and content provider. Values of each type
 * must read back after the database singleton has been dropped. Keys are stored per type, for
 * example an int "Volume" is stored as "Volume@i". The suffix lookup and the config map are
 * checked. Inserts through the provider must reach an observer once even when the observer writes
 * the value back, and authority resolution must pick the app's own provider rather than another
 * package's.
 */
package com.ys.lib_persistence.keyValue.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.ys.lib_persistence.keyValue.Constants;
import com.ys.lib_persistence.keyValue.bean.ConfigBean;
import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.lib_persistence.keyValue.utils.AuthorityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStorageTest {

    /**
     * Closing and clearing the private static instance by reflection makes the next getInstance
     * open a fresh database, so reads come from stored rows and not from a live object. The null
     * check covers the case where no instance was opened yet.
     */
    private static void newDatabaseInstance() throws Exception {
        Field instance = KeyValueDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        KeyValueDatabase database = (KeyValueDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
    }

    @Test
    public void eachTypeReadsBackAlsoFromANewDatabaseInstance() throws Exception {
        newDatabaseInstance();
        KeyValueStorage.put("ip", "10.0.0.8");
        KeyValueStorage.put("Volume", 7);
        KeyValueStorage.put("LastRebootTime", 1234567890123L);
        KeyValueStorage.put("Sound", true);

        newDatabaseInstance();
        assertEquals("10.0.0.8", KeyValueStorage.getString("ip", ""));
        assertEquals(7, KeyValueStorage.getInt("Volume", -1));
        assertEquals(1234567890123L, KeyValueStorage.getLong("LastRebootTime", -1));
        assertEquals(Boolean.TRUE, KeyValueStorage.getConfigMap(0).get("Sound"));
        // The DAO key "Volume@i" shows that int values are stored under the plain key plus "@i".
        assertEquals(7, (int) KeyValueDatabase.getInstance(RuntimeEnvironment.getApplication()).getKeyValueDao().getInt("Volume@i").value);
    }

    @Test
    public void aKeyPutAsOneTypeIsNotFoundAsAnother() {
        KeyValueStorage.put("Mode", "auto");
        KeyValueStorage.put("Count", 3);

        // "Mode" was put as a string and "Count" as an int, so every read as another type finds
        // nothing and returns its default.
        assertEquals(-1, KeyValueStorage.getInt("Mode", -1));
        assertEquals(-1L, KeyValueStorage.getLong("Count", -1));
        assertEquals("none", KeyValueStorage.getString("Count", "none"));
    }

    @Test
    public void keysContainingASuffixAndTheConfigMapGiveWhatWasPut() {
        KeyValueStorage.put("com.tcn.vending_KpAliveType", 2);
        KeyValueStorage.put("com.ys.service_KpAliveType", 1);
        KeyValueStorage.put("com.ys.service_Name", "Service");

        // The result must hold both keys ending in "_KpAliveType" and must not hold
        // "com.ys.service_Name".
        List<String> keys = KeyValueStorage.getAllKeysContainSuffixExceptAT("_KpAliveType");
        assertTrue(keys.contains("com.tcn.vending_KpAliveType"));
        assertTrue(keys.contains("com.ys.service_KpAliveType"));
        assertFalse(keys.contains("com.ys.service_Name"));

        Map<String, Object> map = KeyValueStorage.getConfigMap(0);
        assertEquals(2, map.get("com.tcn.vending_KpAliveType"));
        assertEquals("Service", map.get("com.ys.service_Name"));
    }

    @Test
    public void aChangeThroughTheProviderReachesAnObserverOnceAndTheWriteBackDoesNotLoop() {
        final List<ConfigBean> seen = new ArrayList<>();
        // The observer writes each value straight back. If that write notified observers again,
        // the list would grow past one or loop.
        KeyValueStorage.addObserver(bean -> {
            seen.add(bean);
            // as ServiceControl's observer does
            KeyValueStorage.put(bean.key, bean.value);
        });
        ContentValues values = new ContentValues();
        values.put(KeyValueProvider.KEY, "Temperature@i");
        values.put(KeyValueProvider.VALUE, 4);

        // Two identical inserts plus the write-back together must give one notification, whose key
        // has the "@i" suffix removed and whose value is the Integer 4.
        RuntimeEnvironment.getApplication().getContentResolver().insert(KeyValueProvider.getNotifyUri(), values);
        RuntimeEnvironment.getApplication().getContentResolver().insert(KeyValueProvider.getNotifyUri(), values);

        assertEquals(1, seen.size());
        assertEquals("Temperature", seen.get(0).key);
        assertEquals(4, seen.get(0).value);
    }

    @Test
    public void authorityFallsBackToTheAppsOwnProviderNotToThatOfAnotherSigner() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.ys.third";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.ys.third.sql";
        provider.packageName = other.packageName;
        provider.name = "com.ys.third.Provider";
        provider.applicationInfo = other.applicationInfo;
        other.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(other);
        // Another package now has a provider with authority "com.ys.third.sql", and the authority
        // is reset to Constants.AUTHORITY before resolving. The result must still be
        // "com.ys.system.sql".
        KeyValueProvider.setAuthority(Constants.AUTHORITY);

        AuthorityUtils.setAuthority(app);

        assertEquals("com.ys.system.sql", KeyValueProvider.getNotifyUri().getAuthority());
    }
}
