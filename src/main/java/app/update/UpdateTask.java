/*
 * Drives the self-update and the extra downloads described by a JSON descriptor at updateUrl.
 * requestUpdate downloads the descriptor through HttpDownloader with command 1.
 * UpdateResponseHandler then parses it into this object's fields. If the remote version differs
 * and is not older, it fetches the new apk with command 2 and installs it silently once that
 * download succeeds. Otherwise it processes the updateMids entries and the single third-party app
 * update through DownloadManager. A single callback object serves both downloads, so its command
 * must be set before each download starts.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ys.lib_persistence.keyValue.core.KeyValueStorage;

import controller.SystemUtils;
import app.download.core.DownloadListener;
import app.download.core.DownloadManager;
import app.http.callback.RequestCallback;
import http.download.HttpDownloader;
import app.machine.model.ProgramManager;
import device.util.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateTask {
    /**
     * Package-visible so that ThirdAppDownloadListener and ServiceStarter can reach the context.
     */
    Context context = null;
    private JSONArray updateMids;
    private String remoteVersionName;
    private int remoteVersionCode;
    private String localVersionName;
    private int localVersionCode;
    private boolean forceUpdate;
    private String thirdDownloadUrl;
    private String thirdPackageName;
    private String thirdServiceName;
    private int thirdVersionCode;
    private String updateUrl = null;
    private HttpDownloader downloader = null;
    /**
     * One instance handles both the descriptor download and the apk download, and its
     * pendingCommand tells the two apart.
     */
    private UpdateResponseHandler downloadCallback = new UpdateResponseHandler();
    /**
     * Package-visible because ThirdAppDownloadListener posts its delayed service start here. This
     * handler also runs the delayed apk deletion.
     */
    Handler handler = null;

    public UpdateTask(Context context, String updateUrl, Handler handler) {
        this.context = context;
        this.updateUrl = updateUrl;
        this.handler = handler;
        initLocalVersion(context);
    }

    /**
     * The incoming string goes through SystemUtils.readFile and is then parsed as a JSON object.
     * Each key is copied only when present, and no field is cleared first, so a value from an
     * earlier descriptor stays when a later one omits the key. An exception stops parsing at that
     * point, which leaves the remaining keys unread, and is only logged.
     */
    private void parseServerData(String serverData) {
        JSONObject root;
        try {
            String jsonData = SystemUtils.readFile(serverData);
            Log.i("UpdateApp", "ex---- analysisData jsonData: " + jsonData);
            root = JSON.parseObject(jsonData);
            if (root.containsKey("versionName")) {
                remoteVersionName = root.getString("versionName");
            }
            if (root.containsKey("versionCode")) {
                remoteVersionCode = root.getIntValue("versionCode");
            }
            if (root.containsKey("forceUpdate")) {
                String forceUpdateStr = root.getString("forceUpdate");
                try {
                    // Boolean.parseBoolean never throws. It gives true only for "true" in any
                    // case, and false for anything else including null.
                    forceUpdate = Boolean.parseBoolean(forceUpdateStr);
                } catch (Exception ignored) {
                }
            }
            if (root.containsKey("updateMid")) {
                root.getString("updateMid");
            }
            if (root.containsKey("describe")) {
                root.getString("describe");
            }
            // The descriptor spells these keys with the prefix thir, not third, and the keys must
            // match that spelling exactly.
            if (root.containsKey("thirDownloadUrl")) {
                thirdDownloadUrl = root.getString("thirDownloadUrl");
            }
            if (root.containsKey("thirPackageName")) {
                thirdPackageName = root.getString("thirPackageName");
            }
            if (root.containsKey("thirServiceName")) {
                thirdServiceName = root.getString("thirServiceName");
            }
            if (root.containsKey("thirVersionCode")) {
                thirdVersionCode = root.getIntValue("thirVersionCode");
            }
            // When the key is absent, updateMids keeps whatever the previous parse stored.
            if (!root.containsKey("updateMids")) {
                return;
            }
            try {
                // A value that is not an array throws, the exception is ignored, and the previous
                // list stays.
                updateMids = root.getJSONArray("updateMids");
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e("UpdateApp", "ex---- analysisData e: " + e + " serverData: " + serverData);
        }
    }

    /**
     * Downloads the self-update apk from the same server directory as updateUrl, and only when the
     * descriptor set forceUpdate. Example: an updateUrl ending in /u/update.json with pkgName
     * app-2.0 gives a URL ending in /u/app-2.0.apk.
     */
    private void downloadPackage(int command, String pkgName) {
        if (!forceUpdate) {
            return;
        }

        File file = new File(downloader.getDownloadPath(), pkgName);
        if (file.exists()) {
            // Removes an earlier file of the same name before the new download.
            file.delete();
        }

        if (downloader == null) {
            downloader = new HttpDownloader();
        }
        // Command 2 makes the shared callback take the install branch when this download succeeds.
        downloadCallback.setCommand(command);

        // the package lies in the same directory as the update descriptor
        int lastIndex = updateUrl.lastIndexOf('/');
        if (lastIndex < 0) {
            // A URL without any slash has no directory to build from, so nothing is downloaded.
            return;
        }

        String urlPrefix = updateUrl.substring(0, lastIndex);
        String dUrl;
        // The check ignores case, and .apk is appended only when missing, so a name already ending
        // in .APK is used unchanged.
        if (!pkgName.toLowerCase().endsWith(".apk")) {
            dUrl = urlPrefix + "/" + pkgName + ".apk";
        } else {
            dUrl = urlPrefix + "/" + pkgName;
        }

        Log.i("UpdateApp", "ex---- downloadPackage dUrl: " + dUrl);

        downloader.download(dUrl, downloadCallback);
    }

    /**
     * Upgrades the single third-party app named by the descriptor's thir fields. It acts only when
     * both the URL and the package name are non-empty, the package is installed, and its installed
     * versionCode is below thirdVersonCode. Example: installed 5 and remote 6 start a download,
     * while remote 5 does nothing.
     */
    private void handleThirdApp(String ysPackageName, String ysServiceName, int thirdVersonCode, String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        if (TextUtils.isEmpty(ysPackageName)) {
            return;
        }

        try {
            PackageInfo packageInfo = SystemUtils.getPackageInfo(context, ysPackageName);
            if (packageInfo == null) {
                // A package that is not installed is skipped, so this path only upgrades and never
                // installs for the first time.
                return;
            }
            if (packageInfo.versionCode >= thirdVersonCode) {
                return;
            }
            Log.i("UpdateApp", "ex-- 1 handleExThirdApp packageInfo.versionCode " + packageInfo.versionCode + " versionCode " + thirdVersonCode);
            // The task is registered under downloadUrl with file type 0 before startDownloads is
            // called with that same URL. Its listener later installs the file and starts
            // ysServiceName.
            DownloadManager.getInstance().addTask(1, 0, null, null, downloadUrl, null, null, new ThirdAppDownloadListener(this, ysPackageName, ysServiceName));
            DownloadManager.getInstance().startDownloads(downloadUrl);
        } catch (Exception e) {
            Log.e("UpdateApp", "ex-- 1 handleExSystemApp Exception e " + e);
        }
    }

    /**
     * Walks each updateMids entry and checks whether it targets this machine. For a matching
     * androidSN it can also write a key-value setting or delete a file. It then queues a download
     * unless the named package already has the listed versionName. The queued URLs are started
     * together after the loop.
     */
    private void handleThirdAppMids(JSONArray updateMids) {
        if (updateMids == null) {
            return;
        }
        if (updateMids.isEmpty()) {
            return;
        }
        Log.i("UpdateApp", "ex---- handleExThirdAppMids updateMidsJsonArry: " + updateMids);

        List<String> updateUrls = new ArrayList<>();
        for (int i = 0; i < updateMids.size(); i++) {
            JSONObject updateObject = updateMids.getJSONObject(i);
            String mid = updateObject.getString("mid");
            String packageName = updateObject.getString("packageName");
            String versionName = updateObject.getString("versionName");
            String downloadUrl = updateObject.getString("downloadUrl");
            String androidSN = null;
            if (updateObject.containsKey("androidSN")) {
                androidSN = updateObject.getString("androidSN");
            }
            boolean bGo = true;
            // An entry that names a mid must match ProgramManager's machine id. An entry without a
            // mid must carry an androidSN, and one with neither is skipped. Example: an empty mid
            // with androidSN X goes on to the serial check below.
            if (TextUtils.isEmpty(mid)) {
                if (TextUtils.isEmpty(androidSN)) {
                    bGo = false;
                }
            } else {
                String localMid = ProgramManager.getInstance().getMachineId();
                if (!mid.equals(localMid)) {
                    Log.e("UpdateApp", "ex---- handleExThirdAppMids localMid: " + localMid + " mid " + mid);
                    bGo = false;
                }
            }
            if (!bGo) {
                continue;
            }

            // When an androidSN is given, it must equal the device serial. Only such entries can
            // run the key-value and deleteFile actions, while entries matched by mid alone go
            // straight to the download checks.
            if (!TextUtils.isEmpty(androidSN)) {
                if (!androidSN.equals(SystemHelper.getSerialNumber())) {
                    Log.e("UpdateApp", "ex---- handleExThirdAppMids androidSN not eq");
                    continue;
                } else {
                    // The key name selects the stored type: keys stores a string, keyi an int, and
                    // keyb a boolean. They are tested in that order, so only the first one present
                    // is used, and any failure is ignored.
                    if (updateObject.containsKey("value")) {
                        try {
                            if (updateObject.containsKey("keys")) {
                                String key = updateObject.getString("keys");
                                KeyValueStorage.put(key, updateObject.getString("value"));
                            } else if (updateObject.containsKey("keyi")) {
                                String key = updateObject.getString("keyi");
                                KeyValueStorage.put(key, updateObject.getIntValue("value"));
                            } else if (updateObject.containsKey("keyb")) {
                                String key = updateObject.getString("keyb");
                                KeyValueStorage.put(key, updateObject.getBoolean("value"));
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if (updateObject.containsKey("deleteFile")) {
                        String deleteFilePath = updateObject.getString("deleteFile");
                        if (!TextUtils.isEmpty(deleteFilePath)) {
                            SystemUtils.deleteFile(deleteFilePath);
                        }
                    }
                }
            }

            // A download needs both a URL and a versionName, and an entry without them is only
            // used for the actions above.
            if (TextUtils.isEmpty(downloadUrl)) {
                continue;
            }
            if (TextUtils.isEmpty(versionName)) {
                continue;
            }

            // The entry is skipped only when the installed versionName is exactly equal. A missing
            // package or an empty packageName still leads to a download. Example: installed 1.2
            // with entry 1.2 is skipped, while entry 1.3 downloads.
            if (!TextUtils.isEmpty(packageName)) {
                PackageInfo packageInfo = SystemUtils.getPackageInfo(context, packageName);
                if (packageInfo == null) {
                    Log.i("UpdateApp", "ex---- handleExThirdAppMids packageInfo null");
                } else {
                    if (versionName.equals(packageInfo.versionName)) {
                        Log.e("UpdateApp", "ex---- handleExThirdAppMids have versionName " + versionName);
                        continue;
                    }
                }
            }

            // The URL is collected here and registered below. The whole list is started after the
            // loop.
            updateUrls.add(downloadUrl);

            // .bin files are driver images, .txt files are plain data, everything else is an apk
            String absDir = null;
            int fileType = 0;
            // Suffixes are compared in lowercase. absDir is set only for .bin URLs containing one
            // of the two markers, and every other file passes a null absDir to DownloadManager.
            if (downloadUrl.toLowerCase().endsWith(".bin")) {
                if (downloadUrl.toLowerCase().contains("ys_updata_drive_") || downloadUrl.toLowerCase().contains("ys_update_drive_")) {
                    absDir = "/mnt/sdcard";
                }
                fileType = 6;
            } else if (downloadUrl.toLowerCase().endsWith(".txt")) {
                fileType = 7;
            }

            // update.json gives no checksum, so no check is asked for (the listener gets -1)
            DownloadManager.getInstance().addTask(1, fileType, null, null, downloadUrl, absDir, null, new DownloadListener() {
                @Override
                public void onPause(File file) {
                    Log.i("UpdateApp", "ex-- 1 handleExSystemApp  onPause onPause");
                }

                @Override
                public void onCancel(File file) {

                    Log.i("UpdateApp", "ex-- 1 handleExSystemApp onCancel onCancel");
                }

                @Override
                public void onFinished(File file, int fileType, int result) {
                    if (file == null) {
                        Log.e("UpdateApp", "ex-- 1 handleExThirdAppMids onFinished file null");
                        return;
                    }
                    if (!file.exists()) {
                        Log.e("UpdateApp", "ex-- 1 handleExThirdAppMids onFinished file not exists");
                        return;
                    }

                    Log.i("UpdateApp", "ex-- 1 handleExThirdAppMids onFinished getAbsolutePath " + file.getAbsolutePath() + " fileType " + fileType + " verifiResult " + result);
                    // Only type-0 files are installed here. Types 6 and 7 are left where the
                    // download put them, and unlike ThirdAppDownloadListener no service is
                    // started.
                    if (fileType == 0 && result != 1) {
                        SystemHelper.installSilently(0, context, file.getAbsolutePath(), null, null);
                    }
                }

                @Override
                public void onProgressFraction(float progress, File file) {
                }
            });
        }

        // When no entry qualified, nothing is started.
        if (updateUrls.isEmpty()) {
            return;
        }

        try {
            String[] urlArray = updateUrls.toArray(new String[updateUrls.size()]);
            // All URLs go to DownloadManager in one call. An exception is only logged, which
            // leaves the tasks registered but not started.
            DownloadManager.getInstance().startDownloads(urlArray);
        } catch (Exception e) {
            Log.e("UpdateApp", "ex-- 11 handleExSystemApp e: " + e.toString());
        }
    }

    /**
     * Reads this app's own versionCode and versionName through SystemUtils. A null context leaves
     * the previous values.
     */
    private void initLocalVersion(Context context) {
        if (context == null) {
            return;
        }
        localVersionCode = SystemUtils.getVersionCode(context);
        localVersionName = SystemUtils.getVersionName(context);
    }

    /**
     * Re-reads the local version on every check so an install since the last check is taken into
     * account. It then fetches the descriptor with command 1 on the reused HttpDownloader.
     */
    public void requestUpdate() {
        initLocalVersion(context);
        if (downloader == null) {
            downloader = new HttpDownloader();
        }
        downloadCallback.setCommand(1);
        downloader.download(updateUrl, downloadCallback);
    }

    /**
     * The single callback for both downloads. pendingCommand 1 means the descriptor arrived and 2
     * means the apk arrived. At the initial -1, neither branch runs. Because there is one field,
     * overlapping downloads all see the command set last.
     */
    private class UpdateResponseHandler implements RequestCallback {
        private int pendingCommand = -1;

        @Override
        public void onSuccess(String responseBody) {
            try {
                if (1 == pendingCommand) {
                    parseServerData(responseBody);
                    // Updates when the remote name is non-empty, does not contain the local name,
                    // and has a code not below the local one. Example: local 1.0.3/103 against
                    // remote 1.0.4/104 updates. A remote name such as app-1.0.3-release contains
                    // 1.0.3, so it does not update. The return skips the mids and the third-party
                    // app for this round, even when forceUpdate is false and downloadPackage does
                    // nothing.
                    if (!TextUtils.isEmpty(remoteVersionName) && !remoteVersionName.contains(localVersionName) && remoteVersionCode >= localVersionCode) {
                        try {
                            // Removes the file named after the local version, and a failure here
                            // does not stop the update.
                            SystemUtils.deleteFile(HttpDownloader.DOWNLOAD_PATH + "/" + localVersionName);
                        } catch (Exception ignored) {
                        }
                        downloadPackage(2, remoteVersionName);
                        return;
                    }
                    handleThirdAppMids(updateMids);
                    handleThirdApp(thirdPackageName, thirdServiceName, thirdVersionCode, thirdDownloadUrl);
                } else if (2 == pendingCommand) {
                    // Rebuilds the downloaded file's path from remoteVersionName with the same
                    // .apk rule that downloadPackage used for the URL.
                    final String apkUrl = HttpDownloader.DOWNLOAD_PATH + "/" + remoteVersionName;
                    String path;
                    if (!apkUrl.toLowerCase().endsWith(".apk")) {
                        path = apkUrl + ".apk";
                    } else {
                        path = apkUrl;
                    }
                    boolean bRet = SystemHelper.installSilently(0, context, path, null, null);
                    // The apk is deleted one minute after the install call, whatever that call
                    // returned, and the result is only logged.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SystemUtils.deleteFile(path);
                        }
                    }, 1 * 60 * 1000);
                    Log.i("UpdateApp", "ex---- onFinish CMD_DOWNLOAD_APK apkUrl: " + path + " bRet: " + bRet);
                }
            } catch (Exception e) {
                Log.e("UpdateApp", "ex---- onFinish Exception e: " + e);
            }
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStart() {
        }

        /**
         * Must be called before each download starts, because onSuccess branches on the value
         * current when the response arrives.
         */
        public void setCommand(int command) {
            pendingCommand = command;
        }

        @Override
        public void onFailure(String erroInfo) {
            // Failures are only logged, and there is no retry here, so the next check has to come
            // from outside.
            Log.e("UpdateApp", "ex---- onFinish erroInfo: " + erroInfo);
        }
    }
}
