package manager.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.lib_persistence.keyValue.core.TcnConstant;

import controller.ApnManager;
import app.machine.model.ProgramManager;
import device.util.SystemHelper;

/**
 * 接收系统与服务广播并执行对应命令
 */
public class ServiceBroadCast extends BroadcastReceiver {
    private Context context = null;
    private Handler handler = null;

    /**
     * @param context 上下文
     * @param handler 用于延时执行的Handler
     */
    public ServiceBroadCast(Context context, Handler handler) {
        Log.d("sjc", "ServiceBroadCast");
        this.context = context;
        this.handler = handler;
    }


    /**
     * 发送cmd给YsSystem
     *
     * @param context 上下文
     * @param cmd     命令
     * @param message 需要发送的消息系，或者附带的参数
     */
    private void sendCommand(Context context, int cmd, String message) {
        Intent mIntent = new Intent("com.ys.system.send");
        mIntent.putExtra("CMD_KEY", cmd);
        mIntent.putExtra("MESSAGE_KEY", message);
        context.sendBroadcast(mIntent);
    }

    /**
     * 注册意图接收器
     */
    public void register() {
        IntentFilter filter = new IntentFilter("com.ys.system.receiver");
        filter.addAction("com.ys.service.send");
        context.registerReceiver(this, filter);
    }

    /**
     * 解除注册
     */
    public void unregister() {
        context.unregisterReceiver(this);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("sjc", "onReceive action: " + action);

        try {
            if ("com.ys.system.receiver".equals(action)) {
                int cmd = intent.getIntExtra("CMD_KEY", 0);
                if (cmd == 1) {
                    SystemHelper.reboot(this.context);
                } else if (cmd == 8) {
                    SystemHelper.openAccessibilitySettings(this.context);
                } else if (cmd == 20) {
                    String apn = intent.getStringExtra("apn");
                    Log.i("sjc", "CMD_SET_APN apn: " + apn);
                    ApnManager apnWrapper = new ApnManager(context);
                    sendCommand(this.context, 20, apnWrapper.useApn(apn) ? "success" : "fail");
                } else if (cmd == 5) {
                    // 打开热点
                    String ssid = intent.getStringExtra("ssid");
                    String preSharedKey = intent.getStringExtra("preSharedKey");
                    Log.i("sjc", "CMD_OPEN_WIFIAP ssid: " + ssid);

                    if (this.handler != null) {
                        SystemHelper.enableWifiHotspot(this.context, false, ssid, preSharedKey);
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SystemHelper.enableWifiHotspot(ServiceBroadCast.this.context, true, ssid, preSharedKey);
                                sendCommand(ServiceBroadCast.this.context, 5, "success");
                            }
                        }, 3000);
                    } else {
                        SystemHelper.enableWifiHotspot(this.context, true, ssid, preSharedKey);
                        sendCommand(this.context, 5, "success");
                    }

                } else if (cmd == 6) {
                    // 关闭热点
                    SystemHelper.enableWifiHotspot(this.context, false, null, null);
                    sendCommand(this.context, 6, "success");
                } else if (cmd == 25) {
                    String serveType = intent.getStringExtra("serveType");
                    try {
                        String id = intent.getStringExtra("mid");
                        String[] customerIpTypes = TcnConstant.USE_TCN_OR_CUSTOMER_IP;
                        if (customerIpTypes[6].equals(serveType)) {
                            KeyValueStorage.put("V4_MACHINE_ID", id);
                        } else {
                            String value = KeyValueStorage.getString("UseCustomerIP", customerIpTypes[0]);
                            if (value.equals(customerIpTypes[6])) {
                                KeyValueStorage.put("V4_MACHINE_ID", id);
                            } else {
                                KeyValueStorage.put("id", id);
                            }
                        }
                    } catch (Exception e) {

                    }


                }

            } else if ("com.ys.service.send".equals(action)) {
                int cmd = intent.getIntExtra("CMD_KEY", -1);
                if (cmd == 1) {
                    String lat = intent.getStringExtra("Latitude");
                    String lng = intent.getStringExtra("Longitude");
                    String addInfo = intent.getStringExtra("Address");
                    ProgramManager.getInstance().reservedNoOp(lat, lng, addInfo);
                } else if (cmd == 2) {
                    final String packageName = intent.getStringExtra("PackageName");
                    final String serviceName = intent.getStringExtra("ServiceName");
                    intent.getStringExtra("ActivityName");
                    final String actionStart = intent.getStringExtra("ActionStart");
                    Log.i("sjc", "ys---- packageName: " + packageName + " serviceName " + serviceName);//服务自启动

                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!actionStart.equals("0")) {
                                if (actionStart.equals("1")) {
                                    Intent mIntent = new Intent();
                                    mIntent.setComponent(new ComponentName(packageName, serviceName));

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(mIntent);
                                    } else {
                                        context.startService(mIntent);
                                    }
                                } else if (actionStart.equals("2")) {
                                    ProgramManager.getInstance().startApp(packageName);
                                }
                            }
                        }
                    }, 12000);
                }
            }
        } catch (Exception e) {
            Log.e("sjc", "ys---- e: " + e);
        }
    }
}
