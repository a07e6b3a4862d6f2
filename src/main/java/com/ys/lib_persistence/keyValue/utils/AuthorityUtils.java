/*
 * Chooses the content provider authority the key-value provider should use, then records it in the
 * database under the key "KVAuthority@s" and hands it to KeyValueProvider.setAuthority. The
 * authority of the provider's notify URI is tried first. If no provider resolves for it, installed
 * packages are scanned instead. Any exception ends the search and is at most logged.
 */
package com.ys.lib_persistence.keyValue.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import com.ys.lib_persistence.keyValue.sql.KeyValueDatabase;
import com.ys.lib_persistence.keyValue.sql.KeyValueProvider;
import com.ys.lib_persistence.keyValue.sql.entity.KV_String;

import app.log.AppLogger;

import java.util.List;

public class AuthorityUtils {
    public static void setAuthority(Context context) {
        try {
            // resolveContentProvider returns null when no installed provider has that authority,
            // and that null selects the scanning branch.
            ProviderInfo info = context.getPackageManager().resolveContentProvider(KeyValueProvider.getNotifyUri().getAuthority(), 0);
            if (info != null) {
                KeyValueDatabase.getInstance(context).getKeyValueDao().put(new KV_String("KVAuthority@s", KeyValueProvider.getNotifyUri().getAuthority()));
                KeyValueProvider.setAuthority(KeyValueProvider.getNotifyUri().getAuthority());
            } else {
                // Falls back to scanning this app and the installed com.ys or com.tcn packages
                // signed as it for a "<package>.sql" provider; every match overwrites the previous
                // one, so the last match in list order wins.
                List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo : installedPackages) {
                    String packageName = packageInfo.applicationInfo.packageName;
                    if ((packageName.startsWith("com.ys") || packageName.startsWith("com.tcn"))
                            && (packageName.equals(context.getPackageName())
                            || context.getPackageManager().checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH)) {
                        // The candidate authority is the package name plus ".sql", so a package
                        // com.ys.demo is probed as com.ys.demo.sql.
                        info = context.getPackageManager().resolveContentProvider(packageName + ".sql", 0);
                        if (info != null) {
                            KeyValueDatabase.getInstance(context).getKeyValueDao().put(new KV_String("KVAuthority@s", info.authority));
                            KeyValueProvider.setAuthority(info.authority);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions whose message is null or empty are swallowed without any log line.
            if (!TextUtils.isEmpty(e.getMessage())) {
                AppLogger.getInstance().LoggerDebugNoTitle("setAuthority", e.getMessage());
            }
        }
    }
}
