/*
 * Android service that drives VendManager: onCreate initialises it with the application context
 * and onDestroy resets it. On API 26 and later, each start request creates a high-importance
 * notification channel and moves the service to the foreground with a notification on that
 * channel. For the service's lifetime a process-wide uncaught-exception handler is installed. The
 * handler stops the service, logs the stack trace and passes the exception on to the handler it
 * replaced. onDestroy puts that earlier handler back.
 */
package com.ys.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;

import controller.VendManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class YsService extends Service {
    private static final String TAG = "YsService";
    private Thread.UncaughtExceptionHandler exceptionHandler = null;
    /**
     * Holds the default handler that was in place before onCreate; uncaught exceptions are
     * forwarded to it, and onDestroy reinstalls it.
     */
    private Thread.UncaughtExceptionHandler platformHandler = null;

    /**
     * Needs API 26 because NotificationChannel and Builder.setChannelId exist only from that level
     * on; onStartCommand guards the call with the same SDK check.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundChannel() {
        String channelId = "YsSystem";
        String channelName = "YsSystem";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("YsSystem");
        // Configure the notification channel.
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("YsSystem")
                .setContentText("You've received new messages.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId(channelId);
        Notification notification = builder.build();
        // This runs on every start command with the same id 1, so repeated starts update one
        // notification instead of adding more.
        startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This replaces the default handler for the whole process, not just this service. Any
        // uncaught exception stops the service and is logged, then goes on to the handler it
        // replaced (the platform crash path).
        platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The whole stack trace is rendered into a string so it fits in a single log call.
                ex.printStackTrace(pw);
                String exception = sw.toString();
                stopSelf();
                Log.i(TAG, "ys--YsService uncaughtException exception: " + exception);
                // When no handler existed before onCreate, the exception stops here after logging
                // and is not passed on.
                if (platformHandler != null) {
                    platformHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        Log.i(TAG, "ys--YsService onCreate");
        VendManager.getInstance().init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ys--YsService onDestroy");
        VendManager.getInstance().reset();
        // The anonymous handler captures this service, so restoring the saved handler keeps a
        // destroyed service from staying the process-wide handler.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ys--onStartCommand flags: " + flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundChannel();
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
