/*
 * Runs 25000 ms after a successful silent install: it deletes the downloaded APK, applies the
 * package's keep-alive type, then reports status 2 for the upgrade.
 */
package app.machine.model;

import controller.SystemUtils;

class PostInstallRunnable implements Runnable {
    final DownloadAndInstallCallback callback;
    final String filePath;

    PostInstallRunnable(DownloadAndInstallCallback callback, String filePath) {
        this.callback = callback;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        SystemUtils.deleteFile(filePath);
        callback.programManager.handleKeepAliveType(callback.keepAliveType, callback.packageName);
        callback.programManager.reportUpgradeStatus(callback.upgradeNo, callback.packageName, 2);
    }
}
