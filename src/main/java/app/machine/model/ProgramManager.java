/*
 * Manages programs on the device against one HTTP server: requestAuth obtains a token and, when
 * asked, schedules requestMachineAction and uploadConfig on the shared handler.
 * requestMachineAction sends hardware and installed-package details, and the reply lists packages
 * to uninstall and files to fetch; downloadAndInstall passes these to DownloadManager with a
 * DownloadAndInstallCallback or to startFirmwareUpdate. Requests sent with the token are signed by
 * buildSignedPayload, and each reply is checked with SignUtils.verifySign before use. Per-package
 * settings from the server are kept in KeyValueStorage under suffixed keys, which later drive
 * handleKeepAliveType and handleAllKeepAliveTypes. init must supply the handler and context first.
 */
package app.machine.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.ys.lib_persistence.keyValue.core.KeyValueStorage;
import com.ys.lib_persistence.keyValue.core.TcnConstant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.download.core.DownloadListener;
import app.download.core.DownloadManager;
import app.machine.sign.JsonSorter;
import app.machine.sign.SignUtils;
import app.net.http.HttpClient;
import controller.SystemUtils;
import controller.VendManager;
import device.util.SystemHelper;

public class ProgramManager {
    private static final String TAG = "ProgramManager";
    /**
     * volatile so the double-checked locking in getInstance cannot publish a partly constructed
     * instance.
     */
    private static volatile ProgramManager instance;
    /**
     * Null until a login reply passes every check in requestAuth; the three later requests send it
     * as the Bearer token, and it is also mirrored to KeyValueStorage under YsToken.
     */
    private String accessToken = null;
    /**
     * Both set by init. They are package-private so the runnables and DownloadAndInstallCallback
     * in this package can install and post work through them.
     */
    Context context = null;
    Handler handler = null;

    public ProgramManager() {

    }

    /**
     * Must run before any request or keep-alive call, since those read context and handler without
     * setting them.
     */
    public void init(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * 获取ProgramManager的唯一实例 （单例）
     *
     * 使用双重检查锁定
     *
     * @return ProgramManager实例
     */
    public static ProgramManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ProgramManager.class) {
                if (instance == null) {
                    instance = new ProgramManager();
                }
            }
        }
        return instance;
    }


    /**
     * Only tests that some token is present; nothing here tracks its expiry.
     */
    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(accessToken);
    }


    /**
     * Posts the login credentials unsigned. The token is stored only when the reply passes the
     * signature check, has code 200 and carries access_token in data. With isReqAction true it
     * then schedules requestMachineAction after 1000 ms and uploadConfig after 85000 ms, so both
     * run with the new token.
     */
    public void requestAuth(boolean isReqAction) {
        Log.i(TAG, "reqAuth isToReqAction= " + isReqAction);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", "YOUR_USERNAME");
        jsonObject.put("password", "YOUR_PASSWORD");

        final Request request = buildJsonRequest(toRequestBody(jsonObject), "http://server.example:19100/auth/login");
        HttpClient.getInstance().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onResponse reqAuth onFailure e= " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String result = response.body().string();
                    Log.i(TAG, "onResponse reqAuth result received");
                    JSONObject jsonObject = JSON.parseObject(result);

                    // The reply is sorted before it is turned into a map, giving the key order
                    // that SignUtils.verifySign checks against; buildSignedPayload applies the
                    // same sort when signing.
                    Map<String, Object> map = JSON.toJavaObject(JsonSorter.sortJson(jsonObject), Map.class);
                    boolean isSignatureValid = SignUtils.verifySign(map, "YOUR_SIGN_KEY");
                    if (!isSignatureValid) {
                        Log.e(TAG, "onResponse reqAuth isSignatureValid false");
                        return;
                    }

                    // Each failed check returns silently and leaves any earlier token in place.
                    if (!jsonObject.containsKey("code")) {
                        return;
                    }

                    int code = jsonObject.getIntValue("code");
                    if (code != 200) {
                        return;
                    }

                    // A reply without data throws at the next call and lands in the catch, which
                    // only logs.
                    JSONObject data_jsonObject = jsonObject.getJSONObject("data");
                    if (!data_jsonObject.containsKey("access_token")) {
                        return;
                    }

                    accessToken = data_jsonObject.getString("access_token");
                    // A storage failure is ignored, because the in-memory token is already set.
                    try {
                        KeyValueStorage.put("YsToken", accessToken);
                    } catch (Exception e) {
                    }

                    int expires_in = data_jsonObject.getIntValue("expires_in");

                    if (isReqAction) {

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestMachineAction();
                            }
                        }, 1000);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploadConfig();
                            }
                        }, 85000);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "onResponse reqAuth Exception e= " + e);
                }
            }
        });
    }


    /**
     * Does nothing until init has given a context. A verified code-200 reply from queryAction is
     * parsed as UpgradeInfo, whose list first drives uninstalls and then downloads.
     */
    public void requestMachineAction() {
        if (context == null) {
            return;
        }
        Log.i(TAG, "reqMachineAction");
        // Fields not set here, such as camera, chip, flag, remark, extend and platformVersion, are
        // still read by buildSignedPayload.
        MachineHardwareInfo machineHardwareInfo = new MachineHardwareInfo();
        machineHardwareInfo.setIccid(SystemHelper.getSimSerialNumber(context));
        machineHardwareInfo.setImei(SystemHelper.getImei(context));
        machineHardwareInfo.setMachineId(getMachineId());
        machineHardwareInfo.setPlatformModel(Build.MODEL);
        machineHardwareInfo.setPlatformSn(SystemHelper.getSerialNumber());
        machineHardwareInfo.setPlatformName("android");
        machineHardwareInfo.setPlatformVersionName(Build.DISPLAY);
        machineHardwareInfo.setPlatformVersionNameInternal(SystemHelper.getOtaVersion(context));
        machineHardwareInfo.setNetworkModuleType(SystemHelper.getModemMode(context));

        MachineInfo machineInfo = new MachineInfo();
        machineInfo.setMachineHardwareInfo(machineHardwareInfo);
        machineInfo.setMachineProgramInfos(buildProgramInfoList());

        JSONObject jsonObject = buildSignedPayload(machineInfo);

        Log.i(TAG, "reqMachineAction machineInfo wewe jsonObject= " + jsonObject);

        // accessToken is read when the request is built, so this call uses whatever token
        // requestAuth last stored.
        Request request = buildAuthorizedRequest(
                toRequestBody(jsonObject),
                "http://server.example:19100/program/program/v1/queryAction",
                accessToken
        );

        HttpClient.getInstance().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure IOException e= " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String result = response.body().string();
                    Log.i(TAG, "onResponse result= " + result);

                    JSONObject jsonObject = JSON.parseObject(result);

                    Map<String, Object> map = JSON.toJavaObject(JsonSorter.sortJson(jsonObject), Map.class);
                    boolean isSignatureValid = SignUtils.verifySign(map, "YOUR_SIGN_KEY");
                    if (!isSignatureValid) {
                        Log.e(TAG, "onResponse reqMachineAction isSignatureValid false");
                        return;
                    }

                    if (!jsonObject.containsKey("code")) {
                        return;
                    }

                    int code = jsonObject.getIntValue("code");
                    if (code != 200) {
                        return;
                    }
                    // SupportNonPublicField lets fastjson fill UpgradeInfo fields that have no
                    // public setter.
                    UpgradeInfo mUpgradeInfo = JSON.parseObject(jsonObject.getString("data"), UpgradeInfo.class, Feature.SupportNonPublicField);
                    Log.i(TAG, "onResponse mUpgradeInfo= " + mUpgradeInfo);

                    // Uninstalls run before downloads over the same list, so an entry with
                    // authType 1 is removed and then still passed to downloadAndInstall.
                    uninstallUnauthorizedPackages(mUpgradeInfo.getUpgradeProgramInfoList());
                    handleUpgradeInfoList(mUpgradeInfo.getUpgradeProgramInfoList());

                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception e= " + e);
                }
            }
        });
    }

    /**
     * 构建程序信息列表，包含已安装应用的信息
     */
    private List<MachineProgramInfo> buildProgramInfoList() {
        // Returns null rather than an empty list when there is no context or no package.
        List<PackageInfo> packageInfos = getNonSystemPackages();
        if (packageInfos == null || packageInfos.isEmpty()) {
            return null;
        }

        List<MachineProgramInfo> list = new ArrayList<>();
        for (PackageInfo pi : packageInfos) {
            MachineProgramInfo machineProgramInfo = new MachineProgramInfo();
            machineProgramInfo.setMachineId(getMachineId());
            machineProgramInfo.setPlatformModel(Build.MODEL);
            machineProgramInfo.setPlatformSn(SystemHelper.getSerialNumber());
            machineProgramInfo.setPackageName(pi.packageName);
            machineProgramInfo.setVersionCode(pi.versionCode);
            machineProgramInfo.setVersionName(pi.versionName);
            try {
                // Name, flag and remark are read from package-suffixed keys, each defaulting to
                // empty; _Name is the one of these that handleUpgradeInfoList writes. A storage
                // exception leaves the remaining fields unset.
                machineProgramInfo.setProgramName(KeyValueStorage.getString(pi.packageName + "_Name", ""));
                String flag = KeyValueStorage.getString(pi.packageName + "_Flag", "");
                String remark = KeyValueStorage.getString(pi.packageName + "_Remark", "");
                machineProgramInfo.setFlag(flag);
                machineProgramInfo.setRemark(remark);
            } catch (Exception e) {
            }

            // authType is always sent as 0. The server's authType 1 in replies triggers an
            // uninstall instead.
            machineProgramInfo.setAuthType(0);

            // 判断系统应用(1)与非系统应用(0）
            int isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM);
            // getNonSystemPackages also lets unfiltered system apps through, so both systemType
            // values occur.
            if (isSystem == 0) {
                machineProgramInfo.setSystemType(0);
            } else {
                machineProgramInfo.setSystemType(1);
            }
            list.add(machineProgramInfo);
        }
        return list;
    }

    /**
     * Builds the ID as an optional letter prefix taken from the UseCustomerIP setting, followed by
     * the stored machine number. Each step has its own catch, so an error is logged and the parts
     * gathered so far are still returned.
     */
    public String getMachineId() {
        String machineId = "";
        StringBuilder sb = new StringBuilder();
        try {
            String controlIp = "";
            try {
                // The default is the first USE_TCN_OR_CUSTOMER_IP entry, which gives prefix A.
                controlIp = KeyValueStorage.getString("UseCustomerIP", TcnConstant.USE_TCN_OR_CUSTOMER_IP[0]);
            } catch (Exception e) {
                Log.i("ProgramManager", "getMachined 0 e= " + e);
            }

            // 按 UseCustomerIP 的取值在机器号前加字母前缀
            try {
                // The letter follows the setting's position in USE_TCN_OR_CUSTOMER_IP: A to K for
                // positions 0 to 10 and Y beyond that. No letter is added if the setting is empty
                // or not in the array.
                int index = -1;
                if (!TextUtils.isEmpty(controlIp)) {
                    for (int i = 0; i < TcnConstant.USE_TCN_OR_CUSTOMER_IP.length; i++) {
                        if (controlIp.equals(TcnConstant.USE_TCN_OR_CUSTOMER_IP[i])) {
                            index = i;
                            break;
                        }
                    }
                    if (index == 0) {
                        sb.append("A");
                    } else if (index == 1) {
                        sb.append("B");
                        // B and D also append two characters of the stored ip. They start just
                        // after the first dot when a second dot exists, otherwise at the start.
                        // With the first dot at index 3 and another dot later, start is 4 and
                        // characters 4 and 5 are appended; with a single dot, characters 0 and 1
                        // are appended.
                        String ip = KeyValueStorage.getString("ip", "");
                        if (!TextUtils.isEmpty(ip) && ip.contains(".")) {
                            int start = 0;
                            int afterDot = ip.indexOf(".") + 1;
                            if (ip.indexOf(".", afterDot) > 0) {
                                start = afterDot;
                            }
                            if (start > -1) {
                                sb.append(ip.substring(start, start + 2));
                            }
                        }
                    } else if (index == 2) {
                        sb.append("C");
                    } else if (index == 3) {
                        sb.append("D");
                        // Same ip handling as the B case.
                        String ip = KeyValueStorage.getString("ip", "");
                        if (!TextUtils.isEmpty(ip) && ip.contains(".")) {
                            int start = 0;
                            int afterDot = ip.indexOf(".") + 1;
                            if (ip.indexOf(".", afterDot) > 0) {
                                start = afterDot;
                            }
                            if (start > -1) {
                                sb.append(ip.substring(start, start + 2));
                            }
                        }
                    } else if (index == 4) {
                        sb.append("E");
                    } else if (index == 5) {
                        sb.append("F");
                    } else if (index == 6) {
                        sb.append("G");
                    } else if (index == 7) {
                        sb.append("H");
                    } else if (index == 8) {
                        sb.append("I");
                    } else if (index == 9) {
                        sb.append("J");
                    } else if (index == 10) {
                        sb.append("K");
                    } else if (index > 10) {
                        sb.append("Y");
                    }
                }
            } catch (Exception e) {
                Log.i("ProgramManager", "getMachined 1 e= " + e);
            }

            try {
                // Setting position 6 reads the machine number from V4_MACHINE_ID; every other
                // setting reads id.
                if (TcnConstant.USE_TCN_OR_CUSTOMER_IP[6].equals(controlIp)) {
                    machineId = KeyValueStorage.getString("V4_MACHINE_ID", "");
                } else {
                    machineId = KeyValueStorage.getString("id", "");
                }
            } catch (Exception e) {
                Log.i("ProgramManager", "getMachined 2 e= " + e);
            }

            // When storage has no number, SystemUtils.readMachineId is tried, and if it gives one
            // the letter prefix is dropped. For example, prefix A, empty id and a read value of
            // 123 return 123.
            if (TextUtils.isEmpty(machineId)) {
                machineId = SystemUtils.readMachineId();
                if (!TextUtils.isEmpty(machineId)) {
                    sb = new StringBuilder("");
                } else {
                    machineId = "";
                }
            }
        } catch (Exception e) {
            Log.i("ProgramManager", "getMachined e= " + e);
        }
        sb.append(machineId);
        return sb.toString();
    }

    /**
     * 获取已安装的应用列表（非系统应用，以及未被过滤的系统应用）
     * @return 已安装应用程序信息
     */
    private List<PackageInfo> getNonSystemPackages() {
        // Keeps every non-system package, plus system packages whose names contain none of a fixed
        // list of substrings and are not exactly android.
        if (context == null) {
            return null;
        }
        // 获取包管理器
        PackageManager pm = context.getPackageManager();
        // 存储结果应用
        List<PackageInfo> packages = new ArrayList<>();
        // 获取所有已安装的应用
        List<PackageInfo> allInstalledPackages = pm.getInstalledPackages(0);
        for (PackageInfo pi : allInstalledPackages) {
            // 判断是否是系统应用 ApplicationInfo.FLAG_SYSTEM
            boolean isSystem = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            if (!isSystem) {
                System.out.println("ys-- 非系统应用 MainActivity.getAppList, packageInfo=" + pi.packageName);
                packages.add(pi);
            } else {
                if (!pi.packageName.contains("com.android") && !pi.packageName.contains("com.google") && !pi.packageName.contains("com.rockchip")
                        && !pi.packageName.contains("android.ext") && !pi.packageName.contains("com.svox.pico") && !pi.packageName.contains("com.kiayo")
                        && !pi.packageName.contains("jp.co.omronsoft.openwnn") && !pi.packageName.contains("com.ezrobot.ewatchdog")
                        && !pi.packageName.equals("android") && !pi.packageName.contains("com.DeviceTest")) {
                    packages.add(pi);
                }
            }
        }
        return packages;
    }


    /**
     * 从已安装包列表中查找指定包
     */
    private PackageInfo findInstalledPackage(String packageName) {
        // Linear scan of all installed packages that returns null when packageName is absent. It
        // needs a non-null context and packageName.
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo pi : packageInfos) {
            if (packageName.equals(pi.packageName)) {
                return pi;
            }
        }
        return null;
    }

    /**
     * 构建发送 JSON 的请求
     */
    private Request buildJsonRequest(RequestBody body, String url) {
        // Used only for the unsigned login request, so it adds no Authorization header.
        return new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();
    }

    /**
     * 构建带 Authorization 头的请求
     */
    private Request buildAuthorizedRequest(RequestBody body, String url, String token) {
        // Used for the three calls made after login; token is whatever accessToken held when the
        // caller built the request.
        return new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();
    }

    /**
     * 转换 JSONObject 为 RequestBody
     */
    private RequestBody toRequestBody(JSONObject jsonObject) {
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toJSONString());
    }

    /**
     * Copies the fields the server expects for MachineConfig, UpdateAction or MachineInfo; any
     * other object gets only the common fields. The sign is computed over the sorted JSON after
     * addCommonFields and before the sign key exists, so it covers machineId, nonce and timeStamp
     * but not itself. Any field added after the sign is put would not be covered by it.
     */
    private JSONObject buildSignedPayload(Object sourceObject) {
        JSONObject jsonObject = new JSONObject();

        if (sourceObject instanceof MachineConfig) {
            MachineConfig machineConfig = (MachineConfig) sourceObject;
            jsonObject.put("machineId", machineConfig.getMachineId());
            jsonObject.put("platformModel", machineConfig.getPlatformModel());
            jsonObject.put("platformSn", machineConfig.getPlatformSn());
            jsonObject.put("platformVersionName", machineConfig.getPlatformVersionName());
            jsonObject.put("kvMap", JSON.toJSON(machineConfig.getKvMap()));
        } else if (sourceObject instanceof UpdateAction) {
            UpdateAction updateAction = (UpdateAction) sourceObject;
            jsonObject.put("machineId", updateAction.getMachineId());
            jsonObject.put("platformModel", updateAction.getPlatformModel());
            jsonObject.put("platformSn", updateAction.getPlatformSn());
            jsonObject.put("upgradeNo", updateAction.getUpgradeNo());
            // The key is spelled upgradeStauts; renaming it changes both the signed content and
            // what the server receives.
            jsonObject.put("upgradeStauts", updateAction.getUpgradeStatus());
            jsonObject.put("packageName", updateAction.getPackageName());
            jsonObject.put("versionName", updateAction.getVersionName());
            jsonObject.put("versionCode", updateAction.getVersionCode());
        } else if (sourceObject instanceof MachineInfo) {
            MachineInfo machineInfo = (MachineInfo) sourceObject;
            MachineHardwareInfo machineHardwareInfo = machineInfo.getMachineHardwareInfo();

            JSONObject hw_jsonObject = new JSONObject();
            hw_jsonObject.put("machineId", machineHardwareInfo.getMachineId());
            hw_jsonObject.put("platformModel", machineHardwareInfo.getPlatformModel());
            hw_jsonObject.put("platformSn", machineHardwareInfo.getPlatformSn());
            hw_jsonObject.put("platformName", machineHardwareInfo.getPlatformName());
            hw_jsonObject.put("platformVersionName", machineHardwareInfo.getPlatformVersionName());
            hw_jsonObject.put("platformVersionNameInternal", machineHardwareInfo.getPlatformVersionNameInternal());
            hw_jsonObject.put("platformVersion", machineHardwareInfo.getPlatformVersion());
            hw_jsonObject.put("cameraSn", machineHardwareInfo.getCameraSn());
            hw_jsonObject.put("cameraSoftVersion", machineHardwareInfo.getCameraSoftVersion());
            hw_jsonObject.put("chipType", machineHardwareInfo.getChipType());
            hw_jsonObject.put("chipSn", machineHardwareInfo.getChipSn());
            hw_jsonObject.put("networkModuleType", machineHardwareInfo.getNetworkModuleType());
            hw_jsonObject.put("iccid", machineHardwareInfo.getIccid());
            hw_jsonObject.put("imei", machineHardwareInfo.getImei());
            hw_jsonObject.put("flag", machineHardwareInfo.getFlag());
            hw_jsonObject.put("remark", machineHardwareInfo.getRemark());
            hw_jsonObject.put("extend", machineHardwareInfo.getExtend());
            jsonObject.put("machineHardwareInfo", hw_jsonObject);

            List<MachineProgramInfo> machineProgramInfos = machineInfo.getMachineProgramInfos();
            JSONArray jsonArray = new JSONArray();
            // Each installed package becomes one object; the systemType set in
            // buildProgramInfoList is not copied into it.
            for (MachineProgramInfo programInfo : machineProgramInfos) {
                JSONObject programJson = new JSONObject();
                programJson.put("machineId", programInfo.getMachineId());
                programJson.put("platformModel", programInfo.getPlatformModel());
                programJson.put("platformSn", programInfo.getPlatformSn());
                programJson.put("programName", programInfo.getProgramName());
                programJson.put("packageName", programInfo.getPackageName());
                programJson.put("versionCode", programInfo.getVersionCode());
                programJson.put("versionName", programInfo.getVersionName());
                programJson.put("authType", programInfo.getAuthType());
                programJson.put("flag", programInfo.getFlag());
                programJson.put("remark", programInfo.getRemark());

                jsonArray.add(programJson);
            }
            jsonObject.put("machineProgramInfos", jsonArray);
        }

        // machineId is overwritten here with getMachineId, even when a branch above already set
        // it.
        addCommonFields(jsonObject);
        String sign = SignUtils.buildSign((Map<String, Object>) JSON.toJavaObject(JsonSorter.sortJson(jsonObject), Map.class), "YOUR_SIGN_KEY");
        jsonObject.put("sign", sign);
        return jsonObject;
    }

    /**
     * nonce is a fresh random UUID and timeStamp is whole seconds as a string, so 1234567 ms gives
     * 1234; two bodies with the same content still get different signatures.
     */
    private JSONObject addCommonFields(JSONObject json) {
        json.put("machineId", getMachineId());
        json.put("nonce", UUID.randomUUID().toString());
        json.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        return json;
    }

    /**
     * authType 1 marks a package for uninstall through VendManager, and other values are left
     * alone. A null or empty list only logs.
     */
    private void uninstallUnauthorizedPackages(List<UpgradeProgramInfo> upgradeProgramInfoList) {
        if (upgradeProgramInfoList == null || upgradeProgramInfoList.isEmpty()) {
            Log.e(TAG, "uninstallUnAuthPackage upgradeProgramInfoLit null");
            return;
        }

        for (UpgradeProgramInfo upgradeProgramInfo : upgradeProgramInfoList) {
            if (upgradeProgramInfo.getAuthType() == 1) {
                VendManager.getInstance().uninstall(upgradeProgramInfo.getPackageName());
            }
        }
    }

    /**
     * Saves per-package settings before each download. _KpAliveType is always overwritten, while
     * _Name and _Service are written only when non-empty, so earlier values survive a blank field.
     * A storage error skips the remaining saves for that entry but not its download.
     */
    private void handleUpgradeInfoList(List<UpgradeProgramInfo> upgradeProgramInfoList) {
        if (upgradeProgramInfoList == null || upgradeProgramInfoList.isEmpty()) {
            Log.e(TAG, "handUpgradeProgramInfo upgradeProgramInfoLit null");
            return;
        }

        for (UpgradeProgramInfo upgradeProgramInfo : upgradeProgramInfoList) {
            Log.i(TAG, "handUpgradeProgramInfo getProgramName= " + upgradeProgramInfo.getProgramName());

            try {
                KeyValueStorage.put(upgradeProgramInfo.getPackageName() + "_KpAliveType", upgradeProgramInfo.getKeepAliveType());
                if (!TextUtils.isEmpty(upgradeProgramInfo.getProgramName())) {
                    KeyValueStorage.put(upgradeProgramInfo.getPackageName() + "_Name", upgradeProgramInfo.getProgramName());
                }
                if (!TextUtils.isEmpty(upgradeProgramInfo.getServiceName())) {
                    KeyValueStorage.put(upgradeProgramInfo.getPackageName() + "_Service", upgradeProgramInfo.getServiceName());
                }
            } catch (Exception e) {
            }

            downloadAndInstall(
                    upgradeProgramInfo.getUpgradeNo(),
                    upgradeProgramInfo.getDownloadType(),
                    upgradeProgramInfo.getFileType(),
                    upgradeProgramInfo.getFileSizeKb(),
                    upgradeProgramInfo.getKeepAliveType(),
                    upgradeProgramInfo.getPackageName(),
                    upgradeProgramInfo.getDownloadAddr(),
                    upgradeProgramInfo.getFileSign()
            );
        }
    }

    /**
     * An empty URL ends the request without any status report.
     */
    private void downloadAndInstall(String upgradeNo, int downloadType, int fileType, int fileSizeKB, int keepAliveType, String packageName, String downloadUrl, String fileSign) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        Log.i(TAG, "downloadAndInstall downloadType: " + downloadType +
                " fileType: " + fileType +
                " fileSizeKB: " + fileSizeKB +
                " keepAliveType: " + keepAliveType +
                " packageName: " + packageName +
                " downloadUrl: " + downloadUrl +
                " fileSign: " + fileSign);
        // The speed level grows with size in KB: above 30720 gives 2, above 102400 gives 3 and
        // above 204800 gives 4. A 153600 KB file gets 3, and sizes of 0 or less get 1.
        int fileSpeedLevel = 1;
        if (fileSizeKB > 200 * 1024) {
            fileSpeedLevel = 4;
        } else if (fileSizeKB > 100 * 1024) {
            fileSpeedLevel = 3;
        } else if (fileSizeKB > 30 * 1024) {
            fileSpeedLevel = 2;
        }

        // downloadType 0 queues the file with DownloadAndInstallCallback and starts it at once.
        // Type 1 only queues the task with a listener that logs. Type 3 skips downloading and
        // passes the URL to startFirmwareUpdate unverified. Any other type does nothing.
        if (downloadType == 0) {
            DownloadManager.getInstance().addTask(fileSpeedLevel, fileType, "MD5", fileSign, downloadUrl, null, null, new DownloadAndInstallCallback(this, upgradeNo, packageName, keepAliveType, downloadUrl));
            DownloadManager.getInstance().startDownloads(downloadUrl);
        } else if (downloadType == 1) {
            DownloadManager.getInstance().addTask(fileSpeedLevel, fileType, "MD5", fileSign, downloadUrl, null, null, new DownloadListener() {
                @Override
                public void onPause(File file) {
                    Log.i(TAG, "onPause 1 " + file.getAbsolutePath());
                }

                @Override
                public void onCancel(File file) {
                    Log.i(TAG, "onCancel 1 " + file.getAbsolutePath());
                }

                @Override
                public void onFinished(File file, int fileType, int verifyResult) {
                    if (file == null) {
                        Log.e(TAG, "onFinished 1 file null");
                        return;
                    }
                    String filePath = file.getAbsolutePath();
                    Log.i(TAG, "downloadAndInstall 1 filePath: " + filePath + " verifiResult: " + verifyResult + " fileType: " + fileType);
                }

                @Override
                public void onProgressFraction(float progress, File file) {

                }
            });
        } else if (downloadType == 3) {
            // Under downloadType 3 only fileType 1 and 3 act, and restart is set for 3.
            if (fileType == 1) {
                startFirmwareUpdate(false, false, null, downloadUrl);
            } else if (fileType == 3) {
                startFirmwareUpdate(false, true, null, downloadUrl);
            }
        }
    }

    /**
     * Returns without effect when init has not set the handler. Otherwise it queues
     * FirmwareUpdateRunnable, which raises the GPIO line and schedules the update itself 2000 ms
     * later.
     */
    void startFirmwareUpdate(boolean verified, boolean restart, File file, String path) {
        if (handler == null) {
            return;
        }
        try {
            handler.post(new FirmwareUpdateRunnable(this, verified, restart, file, path));
        } catch (Exception e) {
            Log.e(TAG, "updateFirmware Exception e ： " + e);
        }
    }

    /**
     * Type 1 starts the package's service when no process for it is running. It uses the stored
     * _Service class name or, failing that, one found among running services, which is then
     * cached. Type 2 launches the app unconditionally, and type 3 force-stops it. Any exception is
     * swallowed.
     */
    void handleKeepAliveType(int keepAliveType, String packageName) {
        Log.i(TAG, "handleKeepAliveType keepAliveType: " + keepAliveType + " packageName: " + packageName);
        try {
            if (keepAliveType == 1) {
                String processName = SystemUtils.getProcessName(context, packageName);
                boolean hasRunningProcess = SystemUtils.hasRunningProcess(context, processName);
                if (!hasRunningProcess) {
                    String service_className = KeyValueStorage.getString(packageName + "_Service", "");
                    if (TextUtils.isEmpty(service_className)) {
                        service_className = SystemUtils.findRunningServiceName(context, packageName);
                        if (!TextUtils.isEmpty(service_className)) {
                            KeyValueStorage.put(packageName + "_Service", service_className);
                        }
                    }
                    startAppService(packageName, service_className);
                }
            } else if (keepAliveType == 2) {
                startApp(packageName);
            } else if (keepAliveType == 3) {
                forceStopPackage(context, packageName);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Status 2 is sent after the post-install delay and 3 on each failure path in
     * DownloadAndInstallCallback. Version fields come from the package as it is now installed and
     * stay unset if it is not installed. The reply is only signature-checked and logged, and
     * nothing is retried.
     */
    void reportUpgradeStatus(String upgradeNo, String packageName, int upgradeStatus) {
        Log.i(TAG, "updateAction upgradeNo= " + upgradeNo + " packageName " + packageName + " upgradeStauts " + upgradeStatus);

        UpdateAction updateAction = new UpdateAction();
        updateAction.setUpgradeNo(upgradeNo);
        updateAction.setMachineId(getMachineId());
        updateAction.setPlatformModel(Build.MODEL);
        updateAction.setPlatformSn(SystemHelper.getSerialNumber());
        updateAction.setPackageName(packageName);

        PackageInfo packageInfo = findInstalledPackage(packageName);
        if (packageInfo != null) {
            updateAction.setVersionName(packageInfo.versionName);
            updateAction.setVersionCode(packageInfo.versionCode);
        }

        updateAction.setUpgradeStatus(upgradeStatus);

        JSONObject jsonObject = buildSignedPayload(updateAction);

        Request request = buildAuthorizedRequest(
                toRequestBody(jsonObject),
                "http://server.example:19100/program/program/v1/updateAction",
                accessToken
        );

        HttpClient.getInstance().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "updateAction onFailure Exception e= " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "updateAction onResponse mUpgradeInfo= " + response);
                try {
                    String result = response.body().string();
                    Log.i(TAG, "onResponse result= " + result);

                    JSONObject jsonObject = JSON.parseObject(result);
                    Map<String, Object> map = JSON.toJavaObject(JsonSorter.sortJson(jsonObject), Map.class);
                    boolean isSignatureValid = SignUtils.verifySign(map, "YOUR_SIGN_KEY");
                    if (!isSignatureValid) {
                        Log.e(TAG, "onResponse updateAction isSignatureValid false");
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onResponse updateAction Exception e: " + e);
                }
            }
        });
    }

    /**
     * Needs a context and a non-empty name. A package without a launch intent makes startActivity
     * fail inside the try, where the error is caught and logged.
     */
    public void startApp(String packageName) {
        Log.i(TAG, "ys--startApp packageName: " + packageName);
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "ys--startApp Exception e: " + e);
        }
    }

    /**
     * Both names must be non-empty. From API 26 the service is started with
     * startForegroundService, which requires the target to call startForeground soon after
     * starting.
     */
    public void startAppService(String packageName, String className) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (TextUtils.isEmpty(className)) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "ys--startAppService Exception e: " + e);
        }
    }

    /**
     * LastReqMachineConfigTime is recorded before sending, so it is stored even if the request
     * fails. kvMap comes from getConfigMap(0); after a storage error the config is sent without
     * it.
     */
    public void uploadConfig() {
        MachineConfig machineConfig = new MachineConfig();

        try {
            KeyValueStorage.put("LastReqMachineConfigTime", System.currentTimeMillis());
            Map<String, Object> map = KeyValueStorage.getConfigMap(0);
            machineConfig.setKvMap(map);
        } catch (Exception e) {
        }
        machineConfig.setMachineId(getMachineId());
        machineConfig.setPlatformModel(Build.MODEL);
        machineConfig.setPlatformSn(SystemHelper.getSerialNumber());
        machineConfig.setPlatformVersionName(Build.DISPLAY);

        JSONObject jsonObject = buildSignedPayload(machineConfig);

        Log.i(TAG, "uploadConfig jsonObject= " + jsonObject);

        Request request = buildAuthorizedRequest(
                toRequestBody(jsonObject),
                "http://server.example:19100/program/program/v1/queryConfig",
                accessToken
        );

        HttpClient.getInstance().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure queryConfig IOException e= " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String result = response.body().string();
                    Log.i(TAG, "onResponse queryConfig result= " + result);

                    JSONObject jsonObject = JSON.parseObject(result);
                    Map<String, Object> map = JSON.toJavaObject(JsonSorter.sortJson(jsonObject), Map.class);
                    boolean isSignatureValid = SignUtils.verifySign(map, "YOUR_SIGN_KEY");
                    if (!isSignatureValid) {
                        Log.e(TAG, "onResponse queryConfig isSignatureValid false");
                        return;
                    }

                    if (!jsonObject.containsKey("code")) {
                        return;
                    }
                    jsonObject.getIntValue("code");

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Calls the hidden ActivityManager.forceStopPackage by reflection; setAccessible allows a
     * non-public method to be invoked. Each reflection failure is only logged.
     */
    public void forceStopPackage(Context context, String packageName) {
        Log.i(TAG, "forceStopPackage packageName = " + packageName);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            //利用反射 调用forceStopPackage方法
            Method forceStopPackage = activityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(activityManager, packageName);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "forceStopPackage NoSuchMethodException error = " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "forceStopPackage IllegalAccessException error = " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "forceStopPackage InvocationTargetException error = " + e.getMessage());
        }
    }

    /**
     * Re-applies keep-alive for every package with a stored _KpAliveType key. Unlike
     * handleKeepAliveType, type 2 relaunches only when the process is in the background, and type
     * 3 is not acted on. A missing int reads as -1 and does nothing.
     */
    public void handleAllKeepAliveTypes() {
        try {
            String keepAliveType_suffix = "_KpAliveType";
            List<String> keyList = KeyValueStorage.getAllKeysContainSuffixExceptAT(keepAliveType_suffix);
            if (keyList == null) {
                Log.i(TAG, "ys-- handleKeepAliveTypeAll keyList null");
                return;
            }

            for (String key : keyList) {
                // The package name is everything before the first occurrence of the suffix, so key
                // com.x_KpAliveType gives com.x.
                String packageName = key.substring(0, key.indexOf(keepAliveType_suffix));
                int keepAliveType = KeyValueStorage.getInt(key, -1);
                Log.i(TAG, "ys-- handleKeepAliveTypeAll keepAliveType= " + keepAliveType + " packageName " + packageName + " key= " + key);
                if (keepAliveType == 1) {
                    // Same service-restart path as type 1 in handleKeepAliveType.
                    String processName = SystemUtils.getProcessName(context, packageName);
                    boolean hasRunningProcess = SystemUtils.hasRunningProcess(context, processName);
                    if (!hasRunningProcess) {
                        String service_className = KeyValueStorage.getString(packageName + "_Service", "");
                        if (TextUtils.isEmpty(service_className)) {
                            service_className = SystemUtils.findRunningServiceName(context, packageName);
                            if (!TextUtils.isEmpty(service_className)) {
                                KeyValueStorage.put(packageName + "_Service", service_className);
                            }
                        }
                        startAppService(packageName, service_className);
                    }
                } else if (keepAliveType == 2) {
                    boolean isBackground = SystemUtils.isProcessBackground(context, packageName);
                    if (isBackground) {
                        startApp(packageName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleAllKeepAliveTypes Exception e= " + e);
        }
    }

    /**
     * Empty body, so a call has no effect.
     */
    public void reservedNoOp(String unused, String unused2, String unused3) {
    }
}
