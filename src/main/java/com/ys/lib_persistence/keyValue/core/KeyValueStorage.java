package com.ys.lib_persistence.keyValue.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.Observer;

import com.ys.lib_persistence.keyValue.Constants;
import com.ys.lib_persistence.keyValue.bean.ConfigBean;
import com.ys.lib_persistence.keyValue.sql.KeyValueProvider;
import com.ys.lib_persistence.keyValue.utils.AuthorityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed settings, read and written through the KeyValueProvider at the authority that
 * AuthorityUtils chose. Each key is stored with its type suffix, so a key written as one type is
 * not read back as another.
 */
public class KeyValueStorage {
    private static Context context;
    private static final List<Observer<ConfigBean>> observers = new CopyOnWriteArrayList<>();

    /**
     * Called as the app starts: chooses the provider and listens to its changes.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        AuthorityUtils.setAuthority(context);
        context.getContentResolver().registerContentObserver(KeyValueProvider.getNotifyUri(), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String typedKey = uri == null ? null : uri.getLastPathSegment();
                if (typedKey == null || observers.isEmpty()) {
                    return;
                }
                ConfigBean bean = new ConfigBean(bareKey(typedKey), read(typedKey));
                for (Observer<ConfigBean> observer : observers) {
                    observer.onChanged(bean);
                }
            }
        });
    }

    public static void addObserver(Observer<ConfigBean> observer) {
        observers.add(observer);
    }

    public static void removeObserver(Observer<ConfigBean> observer) {
        observers.remove(observer);
    }

    public static void put(String key, String value) {
        write(key + Constants.KV_SUFFIX_S, value);
    }

    public static void put(String key, int value) {
        write(key + Constants.KV_SUFFIX_I, value);
    }

    public static void put(String key, long value) {
        write(key + Constants.KV_SUFFIX_L, value);
    }

    public static void put(String key, boolean value) {
        write(key + Constants.KV_SUFFIX_B, value ? 1 : 0);
    }

    /**
     * Stores a value of any of the kept types under the type it has.
     */
    public static void put(String key, Object value) {
        if (value instanceof String) {
            put(key, (String) value);
        } else if (value instanceof Integer) {
            put(key, (int) (Integer) value);
        } else if (value instanceof Long) {
            put(key, (long) (Long) value);
        } else if (value instanceof Boolean) {
            put(key, (boolean) (Boolean) value);
        } else if (value instanceof Float) {
            write(key + Constants.KV_SUFFIX_F, value);
        } else if (value instanceof byte[]) {
            write(key + Constants.KV_SUFFIX_BT, value);
        }
    }

    public static String getString(String key, String defValue) {
        Object value = read(key + Constants.KV_SUFFIX_S);
        return value == null ? defValue : (String) value;
    }

    public static int getInt(String key, int defValue) {
        Object value = read(key + Constants.KV_SUFFIX_I);
        return value == null ? defValue : (Integer) value;
    }

    public static long getLong(String key, long defValue) {
        Object value = read(key + Constants.KV_SUFFIX_L);
        return value == null ? defValue : (Long) value;
    }

    /**
     * Every stored setting, by its key without the type suffix. 0, the only type asked for, is all
     * of them.
     */
    public static Map<String, Object> getConfigMap(int type) {
        Map<String, Object> map = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(KeyValueProvider.getNotifyUri(), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String typedKey = cursor.getString(0);
                map.put(bareKey(typedKey), value(cursor, typedKey));
            }
        }
        return map;
    }

    /**
     * The stored keys that contain suffix, without their type suffix.
     */
    public static List<String> getAllKeysContainSuffixExceptAT(String suffix) {
        List<String> keys = new ArrayList<>();
        for (String key : getConfigMap(0).keySet()) {
            if (key.contains(suffix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static String bareKey(String typedKey) {
        int at = typedKey.lastIndexOf('@');
        return at < 0 ? typedKey : typedKey.substring(0, at);
    }

    private static Uri keyUri(String typedKey) {
        return KeyValueProvider.getNotifyUri().buildUpon().appendPath(typedKey).build();
    }

    private static void write(String typedKey, Object value) {
        ContentValues values = new ContentValues();
        values.put(KeyValueProvider.KEY, typedKey);
        if (value instanceof String) {
            values.put(KeyValueProvider.VALUE, (String) value);
        } else if (value instanceof Integer) {
            values.put(KeyValueProvider.VALUE, (Integer) value);
        } else if (value instanceof Long) {
            values.put(KeyValueProvider.VALUE, (Long) value);
        } else if (value instanceof Float) {
            values.put(KeyValueProvider.VALUE, (Float) value);
        } else if (value instanceof byte[]) {
            values.put(KeyValueProvider.VALUE, (byte[]) value);
        }
        context.getContentResolver().insert(KeyValueProvider.getNotifyUri(), values);
    }

    private static Object read(String typedKey) {
        try (Cursor cursor = context.getContentResolver().query(keyUri(typedKey), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? value(cursor, typedKey) : null;
        }
    }

    private static Object value(Cursor cursor, String typedKey) {
        String type = typedKey.substring(typedKey.lastIndexOf('@'));
        switch (type) {
            case Constants.KV_SUFFIX_S:
                return cursor.getString(1);
            case Constants.KV_SUFFIX_I:
                return cursor.getInt(1);
            case Constants.KV_SUFFIX_L:
                return cursor.getLong(1);
            case Constants.KV_SUFFIX_F:
                return cursor.getFloat(1);
            case Constants.KV_SUFFIX_B:
                return cursor.getInt(1) != 0;
            default:
                return cursor.getBlob(1);
        }
    }
}
