package com.ys.lib_persistence.keyValue.sql;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ys.lib_persistence.keyValue.Constants;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Base;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Byte;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Float;
import com.ys.lib_persistence.keyValue.sql.entity.KV_INT;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Long;
import com.ys.lib_persistence.keyValue.sql.entity.KV_String;

import java.util.List;
import java.util.Objects;

/**
 * Shares the stored settings with the vending programs. Keys carry their type suffix
 * (Constants.KV_SUFFIX_*), which chooses the table: content://AUTHORITY/kv lists every row,
 * content://AUTHORITY/kv/KEY reads one, and an insert of (key, value) stores one and tells the
 * observers of content://AUTHORITY/kv/KEY when the value changed.
 */
public class KeyValueProvider extends ContentProvider {
    public static final String KEY = "key";
    public static final String VALUE = "value";

    private static volatile String authority = Constants.AUTHORITY;

    public static Uri getNotifyUri() {
        return Uri.parse("content://" + authority + "/kv");
    }

    public static void setAuthority(String newAuthority) {
        authority = newAuthority;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private KeyValueDao dao() {
        return KeyValueDatabase.getInstance(getContext()).getKeyValueDao();
    }

    private Object find(String key) {
        KeyValueDao dao = dao();
        KV_Base<?> row;
        if (key.endsWith(Constants.KV_SUFFIX_S)) {
            row = dao.getString(key);
        } else if (key.endsWith(Constants.KV_SUFFIX_I) || key.endsWith(Constants.KV_SUFFIX_B)) {
            row = dao.getInt(key);
        } else if (key.endsWith(Constants.KV_SUFFIX_L)) {
            row = dao.getLong(key);
        } else if (key.endsWith(Constants.KV_SUFFIX_F)) {
            row = dao.getFloat(key);
        } else if (key.endsWith(Constants.KV_SUFFIX_BT)) {
            row = dao.getBytes(key);
        } else {
            return null;
        }
        return row == null ? null : row.value;
    }

    private static void addRows(MatrixCursor cursor, List<? extends KV_Base<?>> rows) {
        for (KV_Base<?> row : rows) {
            cursor.addRow(new Object[]{row.key, row.value});
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY, VALUE});
        if (uri.getPathSegments().size() > 1) {
            String key = uri.getLastPathSegment();
            Object value = find(key);
            if (value != null) {
                cursor.addRow(new Object[]{key, value});
            }
        } else {
            KeyValueDao dao = dao();
            addRows(cursor, dao.getAllStrings());
            addRows(cursor, dao.getAllInts());
            addRows(cursor, dao.getAllLongs());
            addRows(cursor, dao.getAllFloats());
            addRows(cursor, dao.getAllBytes());
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString(KEY);
        Uri keyUri = uri.buildUpon().appendPath(key).build();
        if (Objects.deepEquals(find(key), values.get(VALUE))) {
            return keyUri;
        }
        KeyValueDao dao = dao();
        if (key.endsWith(Constants.KV_SUFFIX_S)) {
            dao.put(new KV_String(key, values.getAsString(VALUE)));
        } else if (key.endsWith(Constants.KV_SUFFIX_I) || key.endsWith(Constants.KV_SUFFIX_B)) {
            dao.put(new KV_INT(key, values.getAsInteger(VALUE)));
        } else if (key.endsWith(Constants.KV_SUFFIX_L)) {
            dao.put(new KV_Long(key, values.getAsLong(VALUE)));
        } else if (key.endsWith(Constants.KV_SUFFIX_F)) {
            dao.put(new KV_Float(key, values.getAsFloat(VALUE)));
        } else if (key.endsWith(Constants.KV_SUFFIX_BT)) {
            dao.put(new KV_Byte(key, values.getAsByteArray(VALUE)));
        } else {
            return null;
        }
        getContext().getContentResolver().notifyChange(keyUri, null);
        return keyUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
