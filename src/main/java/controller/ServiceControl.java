/*
 * Runs a HandlerThread that drives the service's start-up schedule and keep-alive checks through
 * one message handler. Once its looper is ready, initialize builds VendHandler on this thread,
 * queues the start message and delayed steps, registers BroadcastService for custom and package
 * actions, and mirrors config changes into KeyValueStorage. BroadcastService runs on the main
 * thread and mostly just reposts handler messages or sets volatile fields. Message 3 reposts
 * itself every minute, and the retrying messages carry an attempt count in arg1. quit undoes the
 * registrations before stopping the looper.
 */
package controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Observer;

import device.util.SystemHelper;
import app.machine.model.ProgramManager;
import app.update.UpdateManager;
import com.ys.lib_persistence.keyValue.bean.ConfigBean;
import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.work.UploadConfigWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import manager.broadcast.ServiceBroadCast;

public class ServiceControl extends HandlerThread {
    private static final String[] tempSuffixes = new String[]{".tmp", ".cache"};
    private static final String downloadDir = SystemUtils.findSdCardPath() + "/YsDownloadFile";
    /**
     * Static, so all instances share the handler from the latest initialize; sendDelayedMessage
     * does nothing while it is still null.
     */
    private static VendHandler vendHandler = null;
    /**
     * Volatile because the stop broadcast sets it on the main thread while the message-3 loop
     * reads it here; nothing in this class clears it.
     */
    private volatile boolean keepAllAliveStopped = false;
    private long lastUpdateTime = -1;
    /**
     * Swapped whole by the update broadcast on the main thread and trimmed by message 11 here; the
     * copy-on-write list lets both proceed without locking.
     */
    private volatile CopyOnWriteArrayList<String> pendingUpdates = null;
    private Context context = null;
    private BroadcastService broadcastService;
    private ServiceBroadCast serviceBroadCast;
    private Observer<ConfigBean> configObserver;

    public ServiceControl(Context context, String name) {
        super(name);
        this.context = context;
    }

    /**
     * Clearing all messages first keeps delayed steps from running after quit. A single
     * unregisterReceiver drops both filters registered for broadcastService. Nulling context makes
     * a repeated call skip that step.
     */
    private void deInitialize() {
        Log.i("ServiceControl", "ys--deInitialize");
        if (vendHandler != null) {
            vendHandler.removeCallbacksAndMessages(null);
        }

        if (null != context) {
            context.unregisterReceiver(broadcastService);
            context = null;
        }

        if (serviceBroadCast != null) {
            serviceBroadCast.unregister();
            serviceBroadCast = null;
        }
        KeyValueStorage.removeObserver(configObserver);
    }

    /**
     * Must run on this thread: the no-argument Handler constructor binds VendHandler to the
     * calling thread's looper, so every message is handled here.
     */
    private void initialize() {
        Log.i("ServiceControl", "ys--initialize currentTimeMillis: " + System.currentTimeMillis() + " getAndroidSN: " + SystemHelper.getSerialNumber() + " getICCID: " + SystemHelper.getSimSerialNumber(context) + " getIMEI: " + SystemHelper.getImei(context));
        // nextInt(900000) + 100000 gives 100,000 to 999,999 ms; with the 120,000 ms base, message
        // 2 fires between 220 s and about 1,120 s after start.
        int randomDelay = new Random().nextInt(15 * 60 * 1000) + (100 * 1000);
        int start10sDelay = 2 * 60 * 1000;
        vendHandler = new VendHandler();
        ProgramManager.getInstance().init(vendHandler, context);

        // 1: started, 5/6/7/15: delayed start steps, 2: randomly delayed lock flag check
        vendHandler.removeMessages(1);
        vendHandler.sendEmptyMessage(1);

        // Timeline: 1 at once, 5 at 20 s, 6 at 30 s, 7 at 60 s (update setup) and 15 at 180 s
        // (config upload).
        vendHandler.removeMessages(5);
        vendHandler.sendEmptyMessageDelayed(5, 20 * 1000);
        vendHandler.removeMessages(6);
        vendHandler.sendEmptyMessageDelayed(6, 30 * 1000);
        vendHandler.removeMessages(7);
        vendHandler.sendEmptyMessageDelayed(7, 60 * 1000);
        vendHandler.removeMessages(15);
        vendHandler.sendEmptyMessageDelayed(15, 180 * 1000);
        vendHandler.removeMessages(2);
        vendHandler.sendEmptyMessageDelayed(2, start10sDelay + randomDelay);

        // Registered without a handler, so onReceive runs on the main thread, not on this
        // HandlerThread.
        broadcastService = new BroadcastService();
        IntentFilter intentFilter = new IntentFilter("action.tcn.UNINSTALL.EXPT");
        intentFilter.addAction("action.tcn.UPDATE.SERVICE");
        intentFilter.addAction("action.ys.STOP_ALL_KEEP_ALIVE_WITHOUT_REBOOT");
        intentFilter.addAction("action.ys.reboot");
        context.registerReceiver(broadcastService, intentFilter);
        // the package events carry the package as data; the actions above come without it
        intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        context.registerReceiver(broadcastService, intentFilter);

        serviceBroadCast = new ServiceBroadCast(context, vendHandler);
        serviceBroadCast.register();

        try {
            // Writes each non-null ConfigBean back under its key; the instance is kept so
            // deInitialize removes the same observer. A failure registering it is swallowed.
            configObserver = new Observer<ConfigBean>() {
                @Override
                public void onChanged(ConfigBean configBean) {
                    if (null == configBean) {
                        return;
                    }

                    KeyValueStorage.put(configBean.key, configBean.value);
                }
            };
            KeyValueStorage.addObserver(configObserver);
        } catch (Exception exception) {

        }
    }

    /**
     * True within 120 s of lastUpdateTime in either direction; with its initial -1 the gap is
     * roughly the whole epoch time, so the result is false.
     */
    private boolean isRecentlyUpdated() {
        if (Math.abs(System.currentTimeMillis() - lastUpdateTime) < 120 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only a non-empty run of ASCII digits; the length check excludes the empty string
     * that the pattern alone would match.
     */
    private boolean isNumeric(String str) {
        if (str == null || str.length() < 1) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[0-9]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * With isRemoveMessages true, every queued message of the same what is dropped first, so
     * exactly one stays pending; the retry chains rely on this.
     */
    private void sendDelayedMessage(boolean isRemoveMessages, int what, int arg1, int arg2, long delayMillis, Object object) {
        Handler handler = vendHandler;
        if (null == handler) {
            return;
        }

        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;
        if (isRemoveMessages) {
            handler.removeMessages(what);
        }
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Needs at least 18 digits that parse to 10 or more, which rejects all zeros;
     * "123456789012345678" splits into "1234567890123456" and "78", and the second must equal
     * SystemUtils.charSum of the first.
     */
    public boolean isLockFlagValid() {
        String code = LockFlagManager.getInstance().getLockFlagNumber();
        boolean flag = false;
        // 16 digits followed by their checksum
        if (isNumeric(code) && !TextUtils.isEmpty(code)
                && code.length() >= 18
                && Long.parseLong(code) >= 10) {
            String str1 = code.substring(0, 16);
            String str2 = code.substring(16);
            flag = str2.equals(SystemUtils.charSum(str1));
        }

        return flag;
    }

    /**
     * Runs on the new thread after its looper exists and before looping starts, which is what lets
     * initialize create the handler here.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        Log.i("ServiceControl", "ys--initialize YsSystem onLooperPrepared");
        initialize();
    }

    @Override
    public boolean quit() {
        deInitialize();
        return super.quit();
    }

    @Override
    public void run() {
        super.run();
        Log.i("ServiceControl", "run");
    }

    private class VendHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only when VendManager reports ready are the app check (30, after 30 s) and
                // machine-action request (50, after 20 s) queued; the minute loop and folder
                // clean-up always start.
                case 1: {
                    Log.i("ServiceControl", "ys--VendHandler CMD_VEND_STARED......AndroidSN " + SystemHelper.getSerialNumber() + " DISPLAY " + Build.DISPLAY + " VERSION_NAME YsSystem_Client_v1.0.5");
                    if (VendManager.getInstance().isReady()) {
                        sendDelayedMessage(true, 30, -1, -1, 30 * 1000, null);
                        sendDelayedMessage(true, 50, -1, -1, 20 * 1000, null);
                    }

                    sendDelayedMessage(true, 3, -1, -1, 1000, null);
                    SystemUtils.deleteExcept(downloadDir, tempSuffixes);
                    String subDownloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YsDownloadFile" + File.separator;
                    SystemUtils.deleteExcept(subDownloadDir, tempSuffixes);
                    break;
                }
                case 2: {
                    Log.i("ServiceControl", "ys-- VendHandler CMD_VEND_STARED_DELAY_RANDOMS isFlagUlk: " + isLockFlagValid());
                    break;
                }
                case 5: {
                    Log.i("ServiceControl", "ys-- CMD_VEND_START_DELAY_20S");
                    break;
                }
                case 6: {
                    Log.i("ServiceControl", "ys--CMD_VEND_START_DELAY_30S");
                    break;
                }
                case 7: {
                    Log.i("ServiceControl", "ys--CMD_VEND_START_DELAY_60S currentTimeMillis: " + System.currentTimeMillis());
                    UpdateManager.getInstance().init(context, "http://updates.example:4103/Android/YsSystem/Client/update.json", vendHandler);
                    break;
                }
                // Without network, message 25 takes over after 600 s with arg1 -1.
                case 15: {
                    Log.i("ServiceControl", "ys--CMD_VEND_START_DELAY_180S");
                    if (SystemUtils.isNetworkConnected(context)) {
                        VendManager.getInstance().scheduleWork("UploadConfig", UploadConfigWorker.class);
                    } else {
                        Log.i("ServiceControl", "ys--CMD_VEND_START_DELAY_180S no network");
                        sendDelayedMessage(true, 25, -1, -1, 600 * 1000, null);
                    }
                    break;
                }
                // Text after the last "/" is the package to start: "dir/com.example.app" starts
                // com.example.app, while a slash at index 0 or at the end starts nothing; the
                // whole string then leaves pendingUpdates.
                case 11: {
                    String updateData = (String) msg.obj;
                    Log.i("ServiceControl", "ys--VendHandler CMD_VEND_UPDATE_FINISH updateData: " + updateData);
                    if (!TextUtils.isEmpty(updateData)) {
                        int startPointIndex = updateData.lastIndexOf("/");
                        if (startPointIndex > 0 && updateData.length() > (startPointIndex + 1)) {
                            String pkgName = updateData.substring(startPointIndex + 1);
                            ProgramManager.getInstance().startApp(pkgName);
                        }
                        if (null != pendingUpdates && pendingUpdates.size() > 0 && pendingUpdates.contains(updateData)) {
                            pendingUpdates.remove(updateData);
                        }
                    }
                }
                break;
                // obj is the package from a package broadcast, or null when posted by the update
                // broadcast, which lands in the last branch. There each of the vending app and
                // service is started only if its process is absent. Message 30 then follows with
                // arg1 -1.
                case 52: {
                    // a package was installed, replaced or removed: make sure the vending app and service run
                    VendManager.getInstance().setReady(true);
                    String programPkg = (String) msg.obj;
                    if ("com.tcn.vending".equals(programPkg)) {
                        ProgramManager.getInstance().startApp(programPkg);
                    } else if ("com.ys.service".equals(programPkg)) {
                        boolean isStart = SystemUtils.isProcessRunning(context, programPkg);
                        if (!isStart) {
                            ProgramManager.getInstance().startAppService("com.ys.service", "com.ys.service.YsService");
                        }
                    } else {
                        if (!SystemUtils.isProcessRunning(context, "com.tcn.vending")) {
                            ProgramManager.getInstance().startApp("com.tcn.vending");
                        }

                        if (!SystemUtils.isProcessRunning(context, "com.ys.service")) {
                            ProgramManager.getInstance().startAppService("com.ys.service", "com.ys.service.YsService");
                        }
                    }

                    sendDelayedMessage(true, 30, -1, -1, 30 * 1000, null);
                    break;
                }
                // A running app marks VendManager not ready, which ends the chain; otherwise the
                // app is started and the check repeats. Reposting stops once arg1 reaches 5, so
                // from -1 there are at most seven runs.
                case 30: {
                    // check that the vending app is running, up to 5 retries
                    if (!SystemUtils.isProcessRunning(context, "com.tcn.vending")) {
                        ProgramManager.getInstance().startApp("com.tcn.vending");
                    } else {
                        VendManager.getInstance().setReady(false);
                    }

                    if (VendManager.getInstance().isReady()) {
                        if (msg.arg1 < 5) {
                            sendDelayedMessage(true, 30, (msg.arg1 + 1), msg.arg2, 30 * 1000, null);
                        }
                    }
                    break;
                }
                case 4: {
                    Log.i("ServiceControl", "ys--VendHandler CMD_CP_LOG_AD");
                    break;
                }
                case 50: {
                    // request the machine action, authenticating first if there is no token
                    if (ProgramManager.getInstance().hasAccessToken()) {
                        ProgramManager.getInstance().requestMachineAction();
                    } else {
                        ProgramManager.getInstance().requestAuth(true);
                    }
                    break;
                }
                case 40: {
                    ProgramManager.getInstance().requestMachineAction();
                    break;
                }
                // arg1 is passed to checkUpdate and incremented for each repeat; a true result
                // ends the chain.
                case 22: {
                    // retry the update check every 30 minutes
                    if (!UpdateManager.getInstance().checkUpdate(msg.arg1)) {
                        sendDelayedMessage(true, 22, (++msg.arg1), msg.arg2, 30 * 60 * 1000, null);
                    }
                    break;
                }
                // From 15's -1, runs with arg1 -1 through 6 each retry after 30 minutes; the ninth
                // offline run, at 7, schedules the upload regardless.
                case 25: {
                    // retry the config upload; schedule it anyway after several attempts without network
                    if (SystemUtils.isNetworkConnected(context)) {
                        VendManager.getInstance().scheduleWork("UploadConfig", UploadConfigWorker.class);
                    } else {
                        if (msg.arg1 > 6) {
                            VendManager.getInstance().scheduleWork("UploadConfig", UploadConfigWorker.class);
                        } else {
                            msg.arg1 = msg.arg1 + 1;
                            sendDelayedMessage(true, 25, msg.arg1, msg.arg2, 30 * 60 * 1000, null);
                        }
                    }
                    break;
                }
                case 41: {
                    ProgramManager.getInstance().uploadConfig();
                    break;
                }
                // Reposts itself every 60 s in both paths, so the loop never ends by itself; while
                // stopped it only skips the keep-alive work.
                case 3: {
                    Log.i("ServiceControl", "ys--CMD_VEND_LOOP m_bStopKeepAllAlive " + keepAllAliveStopped);
                    if (keepAllAliveStopped) {
                        sendDelayedMessage(true, 3, -1, -1, 60 * 1000, null);
                        return;
                    }
                    if (VendManager.getInstance().isTimeoutElapsed(120)) {
                        ProgramManager.getInstance().handleAllKeepAliveTypes();
                    }
                    sendDelayedMessage(true, 3, -1, -1, 60 * 1000, null);
                    break;
                }
            }
        }
    }

    /**
     * Package events replace pending 50 and 52, so a burst of changes yields one check of the last
     * package after 15 s and one machine-action request after 20 s.
     */
    public class BroadcastService extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            Log.i("ServiceControl", "ys--onReceive getAction: " + intent.getAction());

            if ("action.tcn.UNINSTALL.EXPT".equals(intent.getAction())) {
                ArrayList<String> unistexpt = intent.getStringArrayListExtra("unstexpt");
                if (null != unistexpt && unistexpt.size() > 0) {
                    StringBuilder str = new StringBuilder();
                    for (CharSequence tmp : unistexpt) {
                        str.append(tmp);
                        str.append("|");
                    }

                    int pos = str.length();
                    str.delete(pos - 1, pos);
                }

                // Unless an update was recorded in the last two minutes, moves the pending lock
                // flag check (2) to two minutes from now.
                if (!isRecentlyUpdated()) {
                    if (vendHandler != null) {
                        vendHandler.removeMessages(2);
                        vendHandler.sendEmptyMessageDelayed(2, 2 * 60 * 1000);
                    }
                }
            } else if ("action.tcn.UPDATE.SERVICE".equals(intent.getAction())) {
                // Message 52 with no package comes after 60 s, so both the vending app and the
                // service are checked. A non-empty list replaces pendingUpdates, and message 11
                // later removes each finished entry.
                vendHandler.removeMessages(52);
                vendHandler.sendEmptyMessageDelayed(52, 60 * 1000);
                ArrayList<String> updateList = intent.getStringArrayListExtra("updateList");
                if (null != updateList && updateList.size() > 0) {
                    pendingUpdates = new CopyOnWriteArrayList<>(updateList);

                    intent.getBooleanExtra("delayUpdate", false);
                }
                vendHandler.removeMessages(8);
                vendHandler.sendEmptyMessageDelayed(8, 20 * 60 * 1000);
            } else if ("action.ys.STOP_ALL_KEEP_ALIVE_WITHOUT_REBOOT".equals(intent.getAction())) {
                // Stops the keep-alive work but not the message-3 loop.
                keepAllAliveStopped = true;
            } else if ("action.ys.reboot".equals(intent.getAction())) {
                SystemHelper.reboot(ServiceControl.this.context);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Log.i("ServiceControl", "ys--onReceive ACTION_PACKAGE_ADDED getDataString " + intent.getDataString());
                vendHandler.removeMessages(50);
                vendHandler.sendEmptyMessageDelayed(50, 20 * 1000);
                String pkg = intent.getDataString();
                // For "package:com.example.app" the colon is at index 7, so "com.example.app"
                // remains; without a colon the whole string is kept.
                int pos = pkg.indexOf(":");
                if (pos > 0) {
                    pkg = pkg.substring(pos + 1);
                }

                // Only the latest package event survives, handled after 15 s, five seconds before
                // the machine-action request.
                vendHandler.removeMessages(52);
                Message msg = vendHandler.obtainMessage();
                msg.what = 52;
                msg.obj = pkg;
                vendHandler.sendMessageDelayed(msg, 15 * 1000);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                // Handled like an added package.
                Log.i("ServiceControl", "ys--onReceive ACTION_PACKAGE_REPLACED getDataString " + intent.getDataString());
                vendHandler.removeMessages(50);
                vendHandler.sendEmptyMessageDelayed(50, 20 * 1000);
                String pkg = intent.getDataString();
                int pos = pkg.indexOf(":");
                if (pos > 0) {
                    pkg = pkg.substring(pos + 1);
                }

                vendHandler.removeMessages(52);
                Message msg = vendHandler.obtainMessage();
                msg.what = 52;
                msg.obj = pkg;
                vendHandler.sendMessageDelayed(msg, 15 * 1000);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // Handled like an added package.
                Log.i("ServiceControl", "ys--onReceive ACTION_PACKAGE_REMOVED getDataString " + intent.getDataString());
                vendHandler.removeMessages(50);
                vendHandler.sendEmptyMessageDelayed(50, 20 * 1000);
                String pkg = intent.getDataString();
                int pos = pkg.indexOf(":");
                if (pos > 0) {
                    pkg = pkg.substring(pos + 1);
                }

                vendHandler.removeMessages(52);
                Message msg = vendHandler.obtainMessage();
                msg.what = 52;
                msg.obj = pkg;
                vendHandler.sendMessageDelayed(msg, 15 * 1000);
            }
        }
    }
}
