/*
 * Starts YsService once the device finishes booting and stores the boot time in milliseconds under
 * LastRebootTime, ignoring any storage error; other actions are only logged.
 */
package controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.system.YsService;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private Context appContext = null;
    private Intent serviceIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        Log.i("BootBroadcastReceiver", "onReceive getAction: " + intent.getAction());
        appContext = context.getApplicationContext();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            serviceIntent = new Intent(appContext, YsService.class);
            // From API 26 a service started from the background must go through
            // startForegroundService, which requires the service to call startForeground shortly
            // after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }

            try {
                KeyValueStorage.put("LastRebootTime", System.currentTimeMillis());
            } catch (Exception exception) {
            }
        }
    }
}
