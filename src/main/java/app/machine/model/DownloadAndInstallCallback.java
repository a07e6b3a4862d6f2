/*
 * Takes the result of one download queued by ProgramManager.downloadAndInstall and chooses the
 * next step: a silent APK install followed by a delayed PostInstallRunnable, a firmware update
 * through ProgramManager.startFirmwareUpdate, or a status-3 report to the server. The fields carry
 * the upgrade's identity from the server reply, so later reports and keep-alive handling refer to
 * the same upgrade and package.
 */
package app.machine.model;

import android.util.Log;

import app.download.core.DownloadListener;
import device.util.SystemHelper;

import java.io.File;

class DownloadAndInstallCallback implements DownloadListener {
    private static final String TAG = "ProgramManager";
    /**
     * Back-reference whose context and handler must already be set by init, because onFinished
     * installs with the context and posts to the handler.
     */
    final ProgramManager programManager;
    final String upgradeNo;
    final String packageName;
    final int keepAliveType;
    final String downloadUrl;

    DownloadAndInstallCallback(ProgramManager programManager, String upgradeNo, String packageName, int keepAliveType, String downloadUrl) {
        this.programManager = programManager;
        this.upgradeNo = upgradeNo;
        this.packageName = packageName;
        this.keepAliveType = keepAliveType;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onPause(File file) {
        Log.i(TAG, "onPause " + file.getAbsolutePath());
    }

    @Override
    public void onCancel(File file) {
        Log.i(TAG, "onCancel " + file.getAbsolutePath());
    }

    @Override
    public void onProgressFraction(float progress, File file) {

    }

    @Override
    public void onFinished(File file, int fileType, int verifyResult) {
        // A null file ends the upgrade with status 3, the value reported on every failure path in
        // this method.
        if (file == null) {
            Log.e(TAG, "onFinished file null");
            programManager.reportUpgradeStatus(upgradeNo, packageName, 3);
            return;
        }
        String filePath = file.getAbsolutePath();
        Log.i(TAG, "downloadAndInstall filePath: " + filePath + " verifiResult: " + verifyResult + " fileType: " + fileType);
        // fileType 0 is installed as a package, while 1 and 3 both go to startFirmwareUpdate and
        // differ only in the restart flag. Any other fileType reports nothing.
        if (fileType == 0) {
            boolean isInstalled = false;
            if (verifyResult == 0) {
                isInstalled = SystemHelper.installSilently(0, programManager.context, filePath, null, null);
            }

            Log.i(TAG, "downloadAndInstall 1 isInstalled: " + isInstalled);
            if (isInstalled) {
                // Cleanup, keep-alive handling and the status-2 report run 25000 ms after a
                // successful install, on the manager's handler.
                programManager.handler.postDelayed(new PostInstallRunnable(this, filePath), 25000);
            } else {
                programManager.reportUpgradeStatus(upgradeNo, packageName, 3);
            }
        } else if (fileType == 1) {
            if (verifyResult == 0) {
                programManager.startFirmwareUpdate(true, false, file, downloadUrl);
            } else {
                programManager.reportUpgradeStatus(upgradeNo, packageName, 3);
            }
        } else if (fileType == 3) {
            if (verifyResult == 0) {
                programManager.startFirmwareUpdate(true, true, file, downloadUrl);
            } else {
                programManager.reportUpgradeStatus(upgradeNo, packageName, 3);
            }
        }
    }
}
