package manager.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.ys.system.YsService;

import controller.SystemUtils;
import controller.VendManager;

import java.util.List;

public class MonitorTouchService extends AccessibilityService {
    private long lastPackageTime = 0;
    private String packageName;
    private InactivityTimer idleTimer;

    private Context appContext = null;
    private PackageReceiver packageReceiver;
    private Handler handler;

    private class PackageHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // 52: sent 25 s after a package was added, replaced or removed
            if (msg.what == 52) {
                VendManager.getInstance().setReady(true);
                // 启动主程序进程
                if (!SystemUtils.isServiceRunning(appContext, "com.ys.system.YsService")) {
                    Intent mIntent = new Intent(getApplicationContext(), YsService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(mIntent);
                    } else {
                        startService(mIntent);
                    }
                }
                String processName = (String) msg.obj;
                if ("com.ys.service".equals(processName)) {
                    if (!SystemUtils.isProcessRunning(appContext, processName)) {
                        startAppService("com.ys.service", "com.ys.service.YsService");
                    }
                }
            }
        }
    }

    private void scheduleMessage(boolean remove,
                                 int what,
                                 int arg1,
                                 int arg2,
                                 long delayMillis, Object obj) {
        if (handler == null) {
            return;
        }
        if (remove) {
            handler.removeMessages(what);
        }
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Log.i("AliAccessibilityService", "ys--onReceive ACTION_PACKAGE_ADDED getDataString " + intent.getDataString());
                lastPackageTime = System.currentTimeMillis();
                String dataString = intent.getDataString();
                int startIndex = dataString.indexOf(":");
                if (startIndex > 0) {
                    packageName = dataString.substring(startIndex + 1);
                }
                scheduleMessage(true, 52, -1, -1, 25 * 1000, packageName);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                Log.i("AliAccessibilityService", "ys--onReceive ACTION_PACKAGE_REPLACED getDataString " + intent.getDataString());
                lastPackageTime = System.currentTimeMillis();
                String dataString = intent.getDataString();
                int startIndex = dataString.indexOf(":");
                if (startIndex > 0) {
                    packageName = dataString.substring(startIndex + 1);
                }
                scheduleMessage(true, 52, -1, -1, 25 * 1000, packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                Log.i("AliAccessibilityService", "ys--onReceive ACTION_PACKAGE_REMOVED getDataString " + intent.getDataString());

                lastPackageTime = System.currentTimeMillis();
                String dataString = intent.getDataString();
                int startIndex = dataString.indexOf(":");
                if (startIndex > 0) {
                    packageName = dataString.substring(startIndex + 1);
                }
                scheduleMessage(true, 52, -1, -1, 25 * 1000, packageName);
            }
        }
    }

    private void startAppService(String packageName, String serviceName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (TextUtils.isEmpty(serviceName)) {
            return;
        }
        try {
            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName(packageName, serviceName));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(mIntent);
            } else {
                appContext.startService(mIntent);
            }
        } catch (Exception e) {
            Log.e("AliAccessibilityService", "ys--startAppService Exception e: " + e);
        }
    }

    private boolean isInstallFinish = false;
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        if (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED || eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER || eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            try {
                VendManager.getInstance().setLastTime(System.currentTimeMillis());
                idleTimer.cancel();
                idleTimer.start();
                String packageName = event.getPackageName().toString();
                AccessibilityNodeInfo accessibilityNodeInfo = getRootInActiveWindow();
                if (accessibilityNodeInfo == null) {return;}

                String textDesc = "";
                if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType()) {
                    List<AccessibilityNodeInfo> nodeInfoList = null;
                    switch (packageName) {
                        case "com.android.packageinstaller":
                            // 找节点列表
                            nodeInfoList = accessibilityNodeInfo.findAccessibilityNodeInfosByText("安装");
                            if (nodeInfoList == null || nodeInfoList.isEmpty()) {
                                nodeInfoList = accessibilityNodeInfo.findAccessibilityNodeInfosByText("INSTALL");
                                if (nodeInfoList == null || nodeInfoList.isEmpty()) {
                                    nodeInfoList = accessibilityNodeInfo.findAccessibilityNodeInfosByText("Install");
                                    if (nodeInfoList == null || nodeInfoList.isEmpty()) {
                                        Log.d("AliAccessibilityService", "ys---s----into onAccessibilityEvent==>> packageName " + packageName + " nodeInfoList.get(0) == null");
                                    } else {
                                        for (AccessibilityNodeInfo nodeInfo : nodeInfoList) {
                                            CharSequence nodeText = nodeInfo.getText();
                                            if (TextUtils.isEmpty(nodeText)) {
                                                continue;
                                            }
                                            CharSequence clsName = nodeInfo.getClassName();
                                            if ("android.widget.Button".equals(clsName)) {
                                                textDesc = "Install";
                                                if (textDesc.equals(nodeInfo.getText().toString())) {
                                                    isInstallFinish = true;
                                                    nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                                }
                                            }

                                        }
                                    }
                                } else {
                                    for (AccessibilityNodeInfo nodeInfo : nodeInfoList) {
                                        CharSequence nodeText = nodeInfo.getText();
                                        if (TextUtils.isEmpty(nodeText)) {
                                            continue;
                                        }
                                        CharSequence clsName = nodeInfo.getClassName();
                                        if ("android.widget.Button".equals(clsName)) {
                                            textDesc = "INSTALL";
                                            if (textDesc.equals(nodeInfo.getText().toString())) {
                                                isInstallFinish = true;
                                                nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                            }
                                        }

                                    }
                                }
                            } else {
                                for (AccessibilityNodeInfo nodeInfo : nodeInfoList) {
                                    CharSequence nodeText = nodeInfo.getText();
                                    if (TextUtils.isEmpty(nodeText)) {
                                        continue;
                                    }
                                    CharSequence clsName = nodeInfo.getClassName();
                                    if ("android.widget.Button".equals(clsName)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                            Log.d("AliAccessibilityService", "ys---s----into onAccessibilityEvent==>> packageName " + packageName + " ACTION_CLICK getPackageName " + nodeInfo.getPackageName() + " getClassName " + nodeInfo.getClassName() + " getWindowId " + nodeInfo.getWindowId());
                                        }
                                        textDesc = "安装";
                                        if (textDesc.equals(nodeInfo.getText().toString())) {
                                            isInstallFinish = true;
                                            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                        }
                                    }

                                }
                            }

                            break;
                    }
                } // end TYPE_WINDOW_STATE_CHANGED

            } catch (Exception e) {
                Log.e("AliAccessibilityService", "ys---s----into onAccessibilityEvent e " + e);
            }
        }

        if (AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED == event.getEventType()) {
            try {
                if (!isInstallFinish) {
                    return;
                }
                String packageName = event.getPackageName().toString();

                AccessibilityNodeInfo accessibilityNodeInfo = getRootInActiveWindow();
                List<AccessibilityNodeInfo> nodeInfoListInstallFinish = null;
                if (accessibilityNodeInfo == null) {
                    Log.e("AliAccessibilityService", "ys---s----into onAccessibilityEvent==>> " + "TYPE_WINDOW_CONTENT_CHANGED "
                            + "accessibilityNodeInfo null ");
                    return;
                }
                switch (packageName) {
                    case "com.android.packageinstaller":
                        nodeInfoListInstallFinish = accessibilityNodeInfo.findAccessibilityNodeInfosByText("打开");

                        if (nodeInfoListInstallFinish == null || nodeInfoListInstallFinish.isEmpty()) {
                            nodeInfoListInstallFinish = accessibilityNodeInfo.findAccessibilityNodeInfosByText("OPEN");
                        }

                        if (nodeInfoListInstallFinish == null || nodeInfoListInstallFinish.isEmpty()) {
                            Log.i("AliAccessibilityService", "ys---s----into onAccessibilityEvent==>> " + "TYPE_WINDOW_CONTENT_CHANGED "
                                    + "nodeInfoListInstallFinish null ");
                        } else {
                            // only open the app right after com.tcn.vending was installed
                            if (!"com.tcn.vending".equals(this.packageName)) {
                                return;
                            }

                            for (AccessibilityNodeInfo nodeInfo : nodeInfoListInstallFinish) {
                                CharSequence nodeText = nodeInfo.getText();
                                if (TextUtils.isEmpty(nodeText)) {
                                    Log.e("AliAccessibilityService", "ys---s----into onAccessibilityEvent==>> " + "TYPE_WINDOW_CONTENT_CHANGED "
                                            + "nodeInfo.getText null ");
                                    continue;
                                }
                                CharSequence clsName = nodeInfo.getClassName();
                                if ("android.widget.Button".equals(clsName)) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        Log.d("AliAccessibilityService", "ys---s----into TYPE_WINDOW_CONTENT_CHANGED onAccessibilityEvent==>> " + "packageName " +
                                                packageName + " ACTION_CLICK getPackageName " + nodeInfo.getPackageName() + " getClassName " +
                                                nodeInfo.getClassName() + " getWindowId " + nodeInfo.getWindowId());
                                    }

                                    String textDesc = "打开";
                                    if (textDesc.equals(nodeInfo.getText().toString()) || "OPEN".equals(nodeInfo.getText().toString())) {
                                        isInstallFinish = false;
                                        // 点击打开
                                        nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    }
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e("AliAccessibilityService", "ys---s----into onAccessibilityEvent==>> TYPE_WINDOW_CONTENT_CHANGED e " + e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        handler = new PackageHandler();

        packageReceiver = new PackageReceiver();
        IntentFilter pkgfilter = new IntentFilter();
        pkgfilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgfilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgfilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgfilter.addDataScheme("package");
        registerReceiver(packageReceiver, pkgfilter);

        try {
            // 启动主程序进程
            if (!SystemUtils.isServiceRunning(appContext, "com.ys.system.YsService")) {
                Intent mIntent = new Intent(getApplicationContext(), YsService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(mIntent);
                } else {
                    startService(mIntent);
                }
            }
        } catch (Exception e) {
            Log.e("AliAccessibilityService", "ys---onCreate e " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AliAccessibilityService", "ys---s----onDestroy");
        idleTimer.cancel();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        unregisterReceiver(packageReceiver);
    }

    @Override
    public void onInterrupt() {
        Log.d("AliAccessibilityService", "ys---s----onInterrupt");
        idleTimer.cancel();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d("AliAccessibilityService", "into onServiceConnected");
        idleTimer = new InactivityTimer(60 * 1000, 1000, this);
        idleTimer.start();
    }
}
