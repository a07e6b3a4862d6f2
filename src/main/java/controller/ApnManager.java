/*
 * Reads and edits the telephony APN table through the ContentResolver. useApn first scans every
 * row for one whose apn column equals the given name. Only when none matches does it insert a
 * default-type row built from the SIM operator code and then point the preferred-APN URI at the
 * new row's _id.
 */
package controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class ApnManager {

    public static final Uri carriersUri = Uri.parse("content://telephony/carriers");

    public static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

    private Context context;

    public ApnManager(Context context) {
        this.context = context;
    }

    /**
     * Writes the id into apn_id of the preferred-APN URI; the updated row count is not checked, so
     * true only means nothing threw.
     */
    private boolean setPreferredApnId(int id) {
        boolean isSuccess = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("apn_id", id);
            contentResolver.update(preferApnUri, values, null, null);
            isSuccess = true;
        } catch (Exception e) {

        }
        return isSuccess;
    }

    /**
     * A matching row returns true without touching the preferred APN; otherwise false when the
     * insert gives -1 or the preference write throws.
     */
    public boolean useApn(String apnName) {
        if (hasApn(apnName)) {
            return true;
        }

        int id = insertApn(apnName);
        return id != -1 && setPreferredApnId(id);
    }

    /**
     * Gives the new row's _id, or -1 when the operator code is empty or the provider returns no
     * row URI. The code splits after three digits, so "12345" gives mcc "123" and mnc "45"; proxy,
     * port, credential and MMS fields are stored empty.
     */
    public int insertApn(String apnName) {
        int id = -1;
        String numeric = getSimOperator(context);
        if (TextUtils.isEmpty(numeric)) {
            return -1;
        }

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("name", apnName);
        values.put("apn", apnName);
        values.put("type", "default");
        values.put("numeric", numeric);
        values.put("mcc", numeric.substring(0, 3));
        values.put("mnc", numeric.substring(3, numeric.length()));
        values.put("proxy", "");
        values.put("port", "");
        values.put("mmsproxy", "");
        values.put("mmsport", "");
        values.put("user", "");
        values.put("server", "");
        values.put("password", "");
        values.put("mmsc", "");
        Cursor c = null;

        Uri newRow = resolver.insert(carriersUri, values);
        if (newRow != null) {
            c = resolver.query(newRow, null, null, null, null);
            int index = c.getColumnIndex("_id");
            c.moveToFirst();
            id = c.getInt(index);
        }
        if (c != null) {
            c.close();
        }
        return id;
    }

    /**
     * Compares each row's apn column exactly with apnName; a null cursor or a query exception
     * yields false, and finally closes the cursor.
     */
    public boolean hasApn(String apnName) {
        boolean isExist = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(carriersUri, null, null, null, null);
            while (c != null && c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("apn"));
                if (apnName.equals(name)) {
                    isExist = true;
                    break;
                }
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isExist;
    }

    protected String getSimOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String cardOperator = telephonyManager.getSimOperator();
        return cardOperator;
    }

}
