package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Android's telephony carriers provider (content://telephony/carriers), which
 * Robolectric lacks: an in-memory table. Insert gives the row's URI by its _id, query lists the
 * rows or reads one (or the preferred one at /preferapn), and an update of /preferapn keeps the
 * chosen apn_id.
 */
public class CarriersProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "name", "apn", "type", "numeric", "mcc", "mnc"};

    private final List<ContentValues> rows = new ArrayList<>();
    public volatile long preferredId = -1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String last = uri.getLastPathSegment();
        // Selection, projection and sort order are ignored and all columns are returned, unlike
        // Android's telephony provider, which applies them.
        long id = "preferapn".equals(last) ? preferredId : "carriers".equals(last) ? -2 : Long.parseLong(last);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            if (id == -2 || row.getAsLong("_id") == id) {
                Object[] values = new Object[COLUMNS.length];
                for (int i = 0; i < COLUMNS.length; i++) {
                    values[i] = row.get(COLUMNS[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put("_id", id);
        rows.add(row);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"preferapn".equals(uri.getLastPathSegment()) || !values.containsKey("apn_id")) {
            return 0;
        }
        preferredId = values.getAsLong("apn_id");
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike Android's provider, which removes the matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
