package net.grandcentrix.tray.provider;

import android.content.Context;
import android.content.SharedPreferences;

import app.tray.store.TrayItem;
import app.tray.store.TrayValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the Tray library's storage class (the library is served by no registry). It keeps
 * a module's values and version in the app's SharedPreferences named after the module and scope.
 */
public class a extends TrayItem {
    private static final String VERSION_KEY = "__version__";

    private final SharedPreferences preferences;

    public a(Context context, String module, TrayScope scope) {
        super(module, scope);
        preferences = context.getSharedPreferences(module + "." + scope, Context.MODE_PRIVATE);
    }

    @Override
    public TrayValue get(String key) {
        String value = preferences.getString(key, null);
        return value == null ? null : new TrayValue(key, value);
    }

    @Override
    public Collection<TrayValue> getAll() {
        List<TrayValue> values = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!VERSION_KEY.equals(entry.getKey())) {
                values.add(new TrayValue(entry.getKey(), String.valueOf(entry.getValue())));
            }
        }
        return values;
    }

    @Override
    public int getVersion() {
        return preferences.getInt(VERSION_KEY, 0);
    }

    @Override
    public boolean setVersion(int version) {
        return preferences.edit().putInt(VERSION_KEY, version).commit();
    }
}
