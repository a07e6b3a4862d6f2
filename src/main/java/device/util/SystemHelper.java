/*
 * Gathers device-level operations for Android boards: opening accessibility settings, rebooting,
 * toggling a Wi-Fi hotspot, starting services, installing and uninstalling apps, starting firmware
 * upgrades, and reading serial, IMEI, SIM and system-property values. Many operations first test
 * Build.MODEL, Build.PRODUCT or Build.MANUFACTURER through the is...Device checks. They then hand
 * the work to a vendor broadcast, or run shell commands through openShellProcess, which launches
 * ubiot when present and su otherwise. Shell work writes a command, then writes exit, then waits
 * for the process, so the shell ends on its own. Bare file names given to the install paths are
 * resolved by findFileByName against getExternalStoragePath. All methods are static, and the only
 * field is a constant separator for the accessibility service list.
 */
package device.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import controller.SystemUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class SystemHelper {

    public static void openAccessibilitySettings(Context context) {
        // The system accessibility screen opens only while the FloatKeyService entry is not yet
        // enabled. NEW_TASK is set because the context passed in need not be an Activity.
        if(!isFloatKeyServiceEnabled(context)) {
            try {
                context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                // If the accessibility screen cannot be started, the general settings screen is
                // tried instead. An exception from this second start is not caught and reaches the
                // caller.
                context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                e.printStackTrace();
            }
        }
    }
    public static void reboot(Context context) {
        // The request is made only by broadcast and shell, and nothing is returned, so callers
        // cannot tell whether any path worked.
        if(context == null){
            return;
        }
        // Bkx16 devices rely on the vendor broadcast alone. Every other device gets the generic
        // broadcast and also an su reboot.
        if(isBkx16Device()){
            context.sendBroadcast(new Intent("com.baoking.reboot"));
        }else {
            context.sendBroadcast(new Intent("com.android.action.REBOOT"));
            try {
                // Any IOException from exec, for example when su is absent, is swallowed after the
                // broadcast has already gone out.
                Runtime.getRuntime().exec("su -c reboot");
                // On the rk3126c model a plain reboot is also issued, without su.
                if ("rk3126c".equals(Build.MODEL))
                    Runtime.getRuntime().exec("reboot");
            } catch (IOException e) {
            }
        }
    }
	
	 /**
     * 启用wifi热点
     * context:android 上下文
     * enable:开或关
     * ssid:热点名称
     * preSharedKey:密码
     */
    public static boolean enableWifiHotspot(Context context,boolean enable,String ssid,String preSharedKey){
        // The result depends on which of three paths applies: a product broadcast, the API 26+
        // soft-AP reflection, or the older setWifiApEnabled reflection. A null context or
        // WifiManager returns false early.
        if(context == null){
            return false;
        }
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(manager == null){
            return false;
        }else {
            // Station Wi-Fi is switched off only when enabling. A request to disable the hotspot
            // leaves station Wi-Fi as it is.
            if(enable && manager.isWifiEnabled()){
                manager.setWifiEnabled(false);
            }
            try {
                // On products whose Build.PRODUCT contains k518, the whole request goes out as a
                // broadcast and is reported as true once sent, whatever any receiver then does.
                if(!TextUtils.isEmpty(Build.PRODUCT) && Build.PRODUCT.contains("k518")){ //适配k518热点
                    Log.d("WifiShareConctrol", "openWifiShare 发送广播: com.kiayo.wifApEnable");
                    Intent intent = new Intent();
                    intent.setAction("com.kiayo.wifiApEnable");
                    intent.putExtra("ssid", ssid);
                    intent.putExtra("pwd", preSharedKey);
                    // The enabled flag travels as the string "true" or "false", not as a boolean
                    // extra.
                    intent.putExtra("enabled", enable + "");
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages
                    // that have not been started since install or force-stop.
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    context.sendBroadcast(intent);
                    return true;
                }else {
                    // The current AP configuration is read through the hidden
                    // getWifiApConfiguration method, so fields not supplied keep their stored
                    // values. An empty ssid or preSharedKey leaves that field unchanged.
                    WifiConfiguration config = (WifiConfiguration) manager.getClass().getMethod("getWifiApConfiguration").invoke(manager);
                    if(!TextUtils.isEmpty(ssid)) {
                        config.SSID = ssid;
                    }
                    if(!TextUtils.isEmpty(preSharedKey)){
                        config.preSharedKey = preSharedKey;
                    }
                    // Index 4 is the fallback when the platform's KeyMgmt.strings has no WPA2_PSK
                    // entry. Otherwise the loop finds the real position: with strings NONE,
                    // WPA_PSK, WPA_EAP, IEEE8021X, WPA2_PSK, it sets WPA2 to 4.
                    int WPA2 = 4; //WPA2获得不同系统定义的密钥管理常量
                    for (int i = 0; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
                        if (WifiConfiguration.KeyMgmt.strings[i].equals("WPA2_PSK")) {
                            WPA2 = i;
                            break;
                        }
                    }
                    // This only adds the WPA2 bit to allowedKeyManagement. Bits already set in the
                    // stored config stay set.
                    config.allowedKeyManagement.set(WPA2);
                    // From API 26 the hotspot is driven by the hidden stopSoftAp and startSoftAp
                    // methods instead of setWifiApEnabled.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(!enable){
                            // getMethod throws NoSuchMethodException rather than returning null. A
                            // missing stopSoftAp therefore lands in the outer catch, and the
                            // method returns false.
                            Method stopSoftAp = manager.getClass().getMethod("stopSoftAp");
                            if(stopSoftAp != null) {
                                stopSoftAp.invoke(manager);
                                return true;
                            }else {
                                return false;
                            }
                        }else {
                            boolean value = false;
                            try {
                                // The configuration is stored first and then passed again to
                                // startSoftAp. Any failure in this block is caught locally, so
                                // value keeps whatever it held at that point.
                                Method method = manager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                                method.invoke(manager, config);
                                method = manager.getClass().getMethod("startSoftAp", WifiConfiguration.class);
                                value = (boolean) method.invoke(manager, config);
                                // new Handler() binds to the calling thread's Looper, so the call
                                // must come from a thread that has one, such as the main thread.
                                // Otherwise the constructor throws, the catch below takes it, and
                                // the delayed address step never runs.
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // About 1.2 seconds after the start call, the ap0
                                            // interface is given a fixed address with a /24 mask
                                            // through a plain shell, without su.
                                            Runtime.getRuntime().exec("ifconfig ap0  192.168.44.1/24 ");
                                        } catch (IOException e) {
                                        e.printStackTrace();
                                        }
                                    }
                                },1200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return value;
                        }
                    }else {
                        // Before API 26, one hidden setWifiApEnabled call both applies the config
                        // and switches the hotspot on or off. Its boolean is returned directly.
                        Method method = manager.getClass()
                                .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        return (boolean) method.invoke(manager, config, enable);
                    }
                }
            }catch (Exception e){
                // Any reflection or cast failure ends here and the method returns false. This
                // includes a null config from getWifiApConfiguration, which throws at the field
                // writes.
                Log.e("YsUtility", "ys-- enableWifiHotspot e: " + e);
            }
        }
        return false;
    }

    /**
     * 拉起服务，后台常驻服务
     * */
    public static boolean startComponentService(Context context,String pkgName,String serviceName){
        // True means only that the start call returned without throwing, for example without a
        // SecurityException or IllegalStateException. On API 26+, startForegroundService requires
        // the target service to call startForeground soon after it starts.
        boolean result = false;
        Intent intent = null;
        try {
            intent = new Intent();
            intent.setComponent(new ComponentName(pkgName, serviceName));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(intent);
            }else {
                context.startService(intent);
            }
            result = true;
        }catch (Exception e){

        }
        return result;
    }

    /**
     * 卸载app
     * pkgName:app包名
     * */
    public static boolean uninstallPackage(Context context,String pkgName){
        // Returns false for an empty name or for a package that SystemUtils.isPackageInstalled
        // does not report as installed.
        if(TextUtils.isEmpty(pkgName)){
            return false;
        }
        if(!SystemUtils.isPackageInstalled(context,pkgName)){
            return false;
        }
        // On Bkx16 the vendor uninstall broadcast is sent, yet the root pm uninstall below still
        // runs.
        if(isBkx16Device()){
            Intent intent = new Intent("com.baoking.uninstallapk");
            intent.putExtra("pkgName", pkgName);
            context.sendBroadcast(intent);
        }
        // shellQuote wraps the package name so the shell sees it as exactly one argument.
        String cmd = "pm uninstall " + shellQuote(pkgName);
        // An exit code of 0 from the root shell counts as success. A result of -1 means the shell
        // could not be started or waited on.
        int result = executeRootCommand(cmd + "\n");
        if(result == 0){//卸载成功
            return true;
        }

        // When the root uninstall fails, only non-system apps get the interactive ACTION_DELETE
        // screen. The method still returns false because the user's choice is not known here.
        if(!SystemUtils.isSystemApp(context,pkgName)){
            Uri packageURI = Uri.parse("package:" + pkgName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            context.startActivity(uninstallIntent);
        }
        return false;
    }

    public static boolean openApkInstaller(Context context,String apkFile){
        // True means only that the installer activity was started, not that the APK was installed.
        boolean result = false;
        if(context == null){
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(context, "com.ys.system.fileprovider",
                        new File(apkFile));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }else {
                uri = Uri.fromFile(new File(apkFile));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
            result = true;
        }catch (Exception e){
            Log.e("YsUtility", "ys-- update e: " + e);
        }
        return result;
    }

    /**
     * 升级固件
     * silent:是否是静默升级
     * context:android 上下文
     * uploadFileName：文件路径
     * */
    public static boolean upgradeFirmware(boolean silent,Context context,String uploadFileName){
        // Branches are tested in order: K518, then Bkx16, then Dingc, then yx_rk3288. Any other
        // device, or a silent mode the matching branch does not support, leaves the result false.
        boolean result = false;
        try{
            // K518 accepts only non-silent requests. The current ro.product.ota.version value is
            // sent along with the path.
            if (isK518Device()) { //后台升级
                if(!silent){
                    String version = getSystemProperty(context.getApplicationContext(), "ro.product.ota.version");//当前系统固件版本号
                    Intent intent = new Intent();
                    intent.setAction("com.ys.otaUpgrade");
                    intent.putExtra("url", uploadFileName);
                    intent.putExtra("version", version);
                    context.sendBroadcast(intent);
                    result = true;
                }else {
                  result = false;
               }
            } else if (isBkx16Device()) { //弹出升级界面
                // Bkx16 accepts only silent requests.
                if (silent) {
                    Intent intent = new Intent("com.update.firmware");
                    intent.putExtra("uri", uploadFileName);
                    context.sendBroadcast(intent);
                    result = true;
                }else {
                    result = false;
                }
           } else if (isDingcDevice()) { //后台升级
                Intent intent = new Intent();
                intent.setAction("com.ys.otaUpgrade");
                intent.putExtra("url", uploadFileName);
                context.sendBroadcast(intent);
                result = true;
          } else if (isYxRk3288Device()) { //弹出升级界面
                if (silent) {
                    Intent intent = new Intent();
                    intent.setAction("com.ys.otaUpgrade");
                    // Only the name after the last slash is kept and placed under a fixed download
                    // folder. For example, /sdcard/fw/update.zip becomes
                    // /data/media/0/YsDownloadFile/update.zip. A name with no slash is used whole,
                    // because lastIndexOf returns -1.
                    intent.putExtra("url", "/data/media/0/YsDownloadFile/" + uploadFileName.substring(uploadFileName.lastIndexOf("/") + 1));
                    context.sendBroadcast(intent);
                    result = true;
                }else {
                    result = false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static boolean updateAndReboot(Context context, String path){
        try {
            // The activity is started only on K518 models, and the method returns false even when
            // that start succeeds.
            if (isK518Device()) { //弹出升级界面
                Intent intent = new Intent();
                intent.setClassName("android.rockchip.update.service", "android.rockchip.update.service.UpdateAndRebootActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The path is rewritten the same way as in upgradeFirmware's yx_rk3288 branch: the
                // file name after the last slash goes under the fixed download folder.
                intent.putExtra("android.rockchip.update.extra.IMAGE_PATH", "/data/media/0/YsDownloadFile/" + path.substring(path.lastIndexOf("/") + 1));
                context.startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private static String shellQuote(String arg) {
        // The argument is wrapped in single quotes, and each embedded quote is rewritten as a
        // closing quote, an escaped quote and a reopening quote. For example, it's becomes
        // 'it'\''s', which the shell reads back as it's.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs one command in the shell from openShellProcess and returns its exit code. It returns -1
     * if starting, writing or waiting throws.
     */
    public static int executeRootCommand(String command) {
        Process process = null;
        DataOutputStream dataOutputStream = null;
        int result = -1;
        try {
            process = SystemHelper.openShellProcess();
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.flush();
            // The exit line makes the shell terminate after the command, so waitFor can return.
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            process.waitFor();
            result = process.exitValue();
        } catch (Exception e) {
        } finally {
            // Cleanup runs in finally, so the stream is closed and the process destroyed on every
            // path that created them.
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Tries three sources in order: Build.SERIAL, then the ro.serialno property read by
     * reflection, then Build.getSerial on API 26+. It returns an empty string when every step
     * throws.
     */
    public static String getSerialNumber() {
        String serialNumber = "";
        try {
            String serial = Build.SERIAL;
            // An empty value or Build.UNKNOWN falls through to the property lookup.
            if (!serial.equals("") && !serial.equals(Build.UNKNOWN)) {
                return serial;
            }
        } catch (Exception e) {
        }

        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi") Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so passing c as the receiver is ignored by invoke.
            String serial = (String) (get.invoke(c, "ro.serialno"));
            if (!serial.equals("") && !serial.equals("unknown")) {
                return serial;
            }
            // Build.getSerial throws SecurityException without the required phone-state
            // permission, which leaves the empty string. Below API 26 the property value is kept
            // even when it is empty or unknown.
            serialNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : serial;
        } catch (Exception e) {
        }
        return serialNumber;
    }


    public static Process openShellProcess()
    {
        Process process = null;
        try {
            String cmd = "su";
            // An ubiot binary in /system/bin or /system/xbin takes priority over su.
            if(fileExists(new File("/system/bin/ubiot")) || fileExists(new File("/system/xbin/ubiot"))){
                cmd = "ubiot";
            }
            process = Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            // When exec fails, callers get null instead of a process.
            process = null;
        }
        return process;
    }

    public static boolean fileExists(File file){
        if (file.exists()) {
            return true;
        }
        return false;
    }


    public static String getExternalStoragePath(){
        // Returns /mnt/sdcard when it exists as a directory. Otherwise it returns the mount point
        // parsed from mount output, or an empty string when nothing matches.
        String dir = "";
        try {
            String path = "/mnt/sdcard";
            File file = new File(path);
            if(file.exists() && file.isDirectory()) {
                return path;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines containing secure or asec are skipped before the fat test.
                if ((!line.contains("secure")) && (!line.contains("asec"))) {
                    if (line.contains("fat")) {
                        // Mount lines are space separated, with the mount point in the second
                        // column. For example, /dev/block/vold/8:1 /mnt/usb vfat rw 0 0 yields
                        // /mnt/usb, since vfat passes the fat test.
                        String[] columns = line.split(" ");
                        if ((columns != null) && (columns.length > 1)) {
                            // There is no break, so a later matching line overwrites an earlier
                            // one and the last match wins.
                            dir = columns[1];
                        }
                    }
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return dir;
    }

    public static boolean isBkx16Device(){
        // This is an exact match on Build.MODEL, while the K518 and LE-06 checks use contains.
        if(!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.equals("BKX16")){ //移动硬盘
            return true;
        }
        return false;
    }

    public static boolean isDingcDevice(){
        // Substring test on Build.MANUFACTURER, so any manufacturer string that includes DINGC
        // matches.
        if(!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.contains("DINGC")){ //智能蓝牙板
            return true;
        }
        return false;
    }

    public static boolean isLe06Device(){
        if(!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.contains("LE-06")){
            return true;
        }
        return false;
    }

    public static boolean isMsm8953Board(){
        // Substring test on Build.BOARD, with no empty check before it.
        if(Build.BOARD.contains("msm8953")){
           return true;
        }
        return false;
    }

    public static boolean isK518Device(){
        if(!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.contains("K518")){ //K518
            return true;
        }
        return false;
    }

    public static boolean isYxRk3288Device(){
        // This is an exact, case-sensitive match on the whole model string.
        if(!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.equals("yx_rk3288")){
            return true;
        }
        return false;
    }

    public static boolean isYsta6212Device(){
        // Each call starts a new shell through getFactoryCode, and the output must equal YSTA6212
        // exactly.
        String factory = getFactoryCode();
        return "YSTA6212".equals(factory);
    }

    /**
     * Reads the persist.ys.factroy.code property through the shell from openShellProcess. It
     * returns an empty string when the shell fails or the property is unset.
     */
    public static String getFactoryCode(){
        String res = "";
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        Process p = null;
        try{
            p = openShellProcess();
            dataOutputStream = new DataOutputStream(p.getOutputStream());
            dataInputStream = new DataInputStream(p.getInputStream());
            dataOutputStream.writeBytes("getprop persist.ys.factroy.code" + "\n");
            dataOutputStream.flush();
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            String line = "";
            // DataInputStream.readLine treats each byte as one character. Lines are joined with no
            // separator, so multi-line output runs together.
            while ((line = dataInputStream.readLine()) != null) {
                res += line;
            }
            // The wait comes after the output has been drained, so the shell has exited before the
            // streams are closed in finally.
            p.waitFor();
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return res;
    }

    /**
     * Returns the TelephonyManager SIM serial when READ_PHONE_STATE is granted. Values that are
     * empty or shorter than 20 characters are replaced by the ICCID of the first active
     * subscription when one is found. The result can be null.
     */
    public static final String getSimSerialNumber(Context context) {
        String simSerialNumber = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                simSerialNumber = tm.getSimSerialNumber();
            }
            // Twenty characters is the cut-off: a 19-character value triggers the subscription
            // lookup, while a 20-character value is returned as is.
            if (TextUtils.isEmpty(simSerialNumber) || simSerialNumber.length() < 20) {
                //双卡手机适配
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                    if (subscriptionManager != null) {
                        List<SubscriptionInfo> sis = subscriptionManager.getActiveSubscriptionInfoList();
                        if (sis != null) {
                            // Only the first entry of the active subscription list is used. An
                            // empty list throws, and the catch below keeps the earlier value.
                            SubscriptionInfo simInfo = sis.get(0);
                            if (simInfo != null) {
                                String iccid = simInfo.getIccId();
                                // An empty ICCID leaves the TelephonyManager value in place, even
                                // if it is short.
                                if (!TextUtils.isEmpty(iccid)) {
                                    simSerialNumber = iccid;
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return simSerialNumber;
    }

    public static final String getImei(Context context) {
        // The fifteen-zero placeholder is returned when READ_PHONE_STATE is missing, or when no
        // usable value is found.
        String imei = "000000000000000";
        try {
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return imei;
            }

            // API 26+ uses getImei, and older versions use getDeviceId.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                imei = phoneMgr.getImei();
            }else {
                imei = phoneMgr.getDeviceId();
            }
            // An empty IMEI falls back to the device serial, so the returned string is not always
            // an IMEI.
            if(TextUtils.isEmpty(imei)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = Build.getSerial();
                }else {
                    imei = Build.SERIAL;
                }
            }
            if(!TextUtils.isEmpty(imei) && !"UNKNOWN".equals(imei)){
                return imei;
            }
            return "000000000000000";
        }catch (Exception e){
            // On an exception the method returns whatever imei held at that moment.
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Searches only the top level of getExternalStoragePath for the first regular file whose name
     * contains keyWord, in listFiles order. It returns the full path, adding a slash when the base
     * lacks one. The result is null when the directory is missing or nothing matches.
     */
    public static String findFileByName(String keyWord) {
        File dir;
        File[] files = null;
        String path = null;
        try {
            String str = getExternalStoragePath();
            dir = new File(str);
            // An empty storage path gives a File that does not exist, so the search ends here with
            // null.
            if (!dir.exists()) {
                return null;
            }
            files = dir.listFiles();
            for(int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String name = files[i].getName();
                    if (name.contains(keyWord)) {
                        path = str;
                        if (str.endsWith("/")){
                            name = str + name;
                        } else {
                            name = str + "/" + name;
                        }
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 取系统固件版本号
     */
    public static String getOtaVersion(Context context) {
        // Only models whose name contains K518 report a version; every other model gets null.
        if (!TextUtils.isEmpty(Build.MODEL)) {
            if (Build.MODEL.contains("K518")){
                return getSystemProperty(context, "ro.product.ota.version");
            }
        }
        return null;
    }

    /**
     * modem模式
     */
    public static String getModemMode(Context context) {
        String modemMode = null;
        // K518 reads persist.rild.mode, and Bkx16 reads ro.svt.modem. Other models, or an empty
        // model string, return null.
        if (!TextUtils.isEmpty(Build.MODEL)) {
            if (Build.MODEL.contains("K518")) {
                modemMode = getSystemProperty(context, "persist.rild.mode");
            } else if (isBkx16Device()) {
                modemMode = getSystemProperty(context, "ro.svt.modem");
            }
        }
        return modemMode;
    }

    /**
     * Loads the platform's hidden SystemProperties class through the context's class loader and
     * calls its static get method. A missing class loader or any reflection failure yields null.
     */
    public static String getSystemProperty(Context context, String property){
        ClassLoader cl = context.getClassLoader();
        if (cl == null) {
            return null;
        }
        try {
            Class<?> systemProperties = cl.loadClass("android.os.SystemProperties");
            if (systemProperties == null) {
                return null;
            }
            Method method = systemProperties.getMethod("get", String.class);
            if (method == null) {
                return null;
            }
            return (String) method.invoke(systemProperties, property);
        } catch (Exception e) {
        }
        return null;
    }

    private static boolean sendInstallBroadcast(int start,Context context,String uploadFileName,String pkgName,String activityName){
        // Resolves the file and broadcasts its path along with start and the optional package and
        // activity names. Nulls are sent as empty strings so receivers always find the string
        // extras.
        if(context == null){
            return false;
        }
        if(TextUtils.isEmpty(uploadFileName)){
            return false;
        }
        String apkFile = uploadFileName;
        // Any value containing a slash is treated as a full path and is not checked for existence.
        // Only bare names go through findFileByName.
        if(!apkFile.contains("/")){
            apkFile = findFileByName(uploadFileName);
        }
        if(TextUtils.isEmpty(apkFile)){
            return false;
        }
        Intent intent = new Intent("com.baoking.installapk");
        intent.putExtra("uri", apkFile);
        intent.putExtra("start", start);
        intent.putExtra("pkgName", pkgName == null ? "" : pkgName);
        intent.putExtra("activityName", activityName == null ? "" : activityName);
        context.sendBroadcast(intent);
        return true;
    }

    public static boolean sendInstallCommand(Context context,String uploadFileName) {
        // Resolves the file the same way as sendInstallBroadcast. It then broadcasts a pm install
        // -r command line with the quoted path, where -r lets an installed package be replaced.
        if (context == null) {
            return false;
        }
        if (TextUtils.isEmpty(uploadFileName)) {
            return false;
        }
        String apkFile = uploadFileName;
        if (!apkFile.contains("/")) {
            apkFile = findFileByName(uploadFileName);
        }
        if (TextUtils.isEmpty(apkFile)) {
            return false;
        }
        Intent intent = new Intent();
        intent.setAction("com.kiayo.cmd.custom");
        intent.putExtra("cmd", "pm install -r " + shellQuote(apkFile));
        context.sendBroadcast(intent);
        return true;
    }

    public static boolean installSilently(int start,Context context,String apkFile, String pkgName, String activityName) {
        // Bkx16 returns true straight after its broadcast. K518 triggers sendInstallCommand and
        // continues; LE-06 goes through installAndRestart, which ends this process when the file
        // exists. All remaining cases reach the Ys broadcast and then the root pm install, whose
        // exit code decides the result.
        if (TextUtils.isEmpty(apkFile)) {
            return false;
        }
        if (isBkx16Device()) {
            sendInstallBroadcast(start, context, apkFile, pkgName, activityName);
            return true;
        }
        if (isK518Device()){
            sendInstallCommand(context, apkFile);
        }
        if (isLe06Device()) {
            installAndRestart(context, apkFile);
        }
        try {
            // The Ys broadcast is always attempted on this path, and both its result and any
            // exception are ignored.
            sendInstallBroadcastYs(start, context, apkFile, pkgName, activityName);
        }catch (Exception e){

        }
        if (!apkFile.contains("/")) {
            // The name is resolved here again because the root command needs a real path.
            apkFile = findFileByName(apkFile);
        }
        if (TextUtils.isEmpty(apkFile)) {
            return false;
        }
        String command = "pm install -r " + shellQuote(apkFile);
        Process process = null;
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        try {
            process = SystemHelper.openShellProcess();
            os = new DataOutputStream(process.getOutputStream());
            // The command and the exit line are written before a single flush, so the shell runs
            // the install and then terminates.
            os.write(command.getBytes());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            // The wait happens before stdout and stderr are read. The collected messages are used
            // only for the log after the shell has exited.
            int exitValue = process.waitFor();
            StringBuilder successMsg = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
            if (exitValue != 0) {
                Log.e("YsUtility", "ys-- installSlientSu exitValue: " + exitValue + " " + successMsg + " " + errorMsg);
            }
            // Only exit code 0 counts as success. A nonzero code is logged together with both
            // outputs.
            return exitValue == 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("YsUtility", "ys-- installSlientSu e: " + e);
            // When the shell cannot be used at all, the interactive installer is opened instead.
            // For example, openShellProcess returns null and getOutputStream throws.
            return openApkInstaller(context, apkFile);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static boolean installAndRestart(Context context,String path) {
        // Opens the package installer for the resolved APK and then kills the current process.
        // When this succeeds, nothing after the call in the caller runs.
        if (null == context) {
            return false;
        }

        String filePath = path;
        if (!path.contains("/")) {
            filePath = findFileByName(path);
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File apkFile = new File(filePath);
        // A resolved path that does not point to an existing file returns false before any
        // activity is started.
        if (!apkFile.exists()) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ a content URI comes from a FileProvider authority different from the one
            // in openApkInstaller, so both must be declared for their paths to work.
            uri = FileProvider.getUriForFile(context, "org.unreal.update", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        // The process ends right after the installer is requested, so the true below is reached
        // only if killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }

    private static boolean sendInstallBroadcastYs(int start,Context context,String uploadFileName,String pkgName,String activityName){
        // Behaves like sendInstallBroadcast, with the same resolution and extras, but uses the
        // com.ys.installapk action so a different receiver handles it.
        if(context == null){
            return false;
        }
        if(TextUtils.isEmpty(uploadFileName)){
            return false;
        }
        String apkFile = uploadFileName;
        if(!apkFile.contains("/")){
            apkFile = findFileByName(uploadFileName);
        }
        if(TextUtils.isEmpty(apkFile)){
            return false;
        }
        Intent intent = new Intent("com.ys.installapk");
        intent.putExtra("uri", apkFile);
        intent.putExtra("start", start);
        intent.putExtra("pkgName", pkgName == null ? "" : pkgName);
        intent.putExtra("activityName", activityName == null ? "" : activityName);
        context.sendBroadcast(intent);
        return true;
    }

    // colon ":"
    private static final String COLON_SPLITTER = ":";
    /**
     * 判断自定义服务是否运行
     */
    public static boolean isFloatKeyServiceEnabled(Context context) {
        // Returns true only when accessibility is switched on globally and the colon-separated
        // enabled-services list contains the fixed FloatKeyService component. The comparison
        // ignores case.
        int accessibilityEnabled = 0;
        final String service = "com.joson.adphonelauncher/com.joson.adphonelauncher.fkey.FloatKeyService";
        try {
            // A missing ACCESSIBILITY_ENABLED setting leaves the value at 0, so the method returns
            // false.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(COLON_SPLITTER.charAt(0));

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                // Each entry is a package/class pair; for example, a/a.S:b/b.T splits into a/a.S
                // and b/b.T, and each is compared in turn.
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void enableAccessibilityService(Context context, Class mService){
        // keeps the services already enabled and adds this one
        String services = context.getPackageName() + "/" + mService.getName();
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabled)) {
            // The current list is kept and the new entry is appended after a colon only when the
            // list does not already contain it. For example, a/a.S with b/b.T becomes a/a.S:b/b.T.
            services = enabled.contains(services) ? enabled : enabled + COLON_SPLITTER + services;
        }
        // Writing Settings.Secure requires WRITE_SECURE_SETTINGS. Without it, putString throws
        // SecurityException and neither value is stored.
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
        // The service list is written first; the global switch is then set to 1, so the listed
        // services are active once it takes effect.
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, "1");
    }
}
