/*
 * Lazily created, synchronized singleton returning the stored LockFlagNumber string, or an empty
 * string when the key is absent or the read throws; init has an empty body.
 */
package controller;

import android.content.Context;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;

public class LockFlagManager {
    private static LockFlagManager instance;

    public static synchronized LockFlagManager getInstance() {
        if (instance == null) {
            instance = new LockFlagManager();
        }

        return instance;
    }

    public String getLockFlagNumber() {
        String key = "LockFlagNumber";
        String url = "";
        try {
            url = KeyValueStorage.getString(key, "");
        } catch (Exception exception) {

        }

        return url;
    }

    public void init(final Context context) {
    }
}
