/*
 * Download listener for the single third-party app update that UpdateTask.handleThirdApp queues.
 * When a download finishes with a file on disk and type 0, it installs the file silently and
 * schedules a ServiceStarter on the UpdateTask's handler to start the app's service. Pause and
 * cancel are only logged, and progress is ignored.
 */
package app.update;

import android.util.Log;

import app.download.core.DownloadListener;
import device.util.SystemHelper;

import java.io.File;

class ThirdAppDownloadListener implements DownloadListener {
    /**
     * Supplies the context and handler used after the download, so the task's handler must be
     * non-null whenever an install is triggered.
     */
    final UpdateTask updateTask;

    final String packageName;

    final String serviceName;

    ThirdAppDownloadListener(UpdateTask updateTask, String packageName, String serviceName) {
        this.updateTask = updateTask;
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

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
        // Without a file on disk there is nothing to install, and the listener returns quietly.
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }

        Log.i("UpdateApp", "ex-- 1 handleExThirdApp onFinished getAbsolutePath " + file.getAbsolutePath() + " fileType " + fileType + " verifiResult " + result);
        // result 1 is a failed check: the package is not installed
        if (fileType == 0 && result != 1) {
            // Type 0 is the file type handleThirdApp passes to addTask for this listener. Without
            // the posted ServiceStarter, the service would not be started after the upgrade.
            SystemHelper.installSilently(0, updateTask.context, file.getAbsolutePath(), null, null);
            // give the installation time to finish before starting the service
            updateTask.handler.postDelayed(new ServiceStarter(this), 15 * 1000L);
        }
    }

    @Override
    public void onProgressFraction(float progress, File file) {
    }
}
