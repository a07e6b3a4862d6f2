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
        DownloadAndInstallCallback downloadAndInstallCallback = callback;
        downloadAndInstallCallback.programManager.handleKeepAliveType(downloadAndInstallCallback.keepAliveType, callback.packageName);
        downloadAndInstallCallback.programManager.reportUpgradeStatus(downloadAndInstallCallback.upgradeNo, callback.packageName, 2);
    }
}
