/*
 * Runnable that starts the service named by a ThirdAppDownloadListener's packageName and
 * serviceName through SystemHelper, using the owning UpdateTask's context, and logs whether that
 * call returned true.
 */
package app.update;

import android.util.Log;

import device.util.SystemHelper;

class ServiceStarter implements Runnable {
    final ThirdAppDownloadListener listener;

    ServiceStarter(ThirdAppDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean bRet = SystemHelper.startComponentService(listener.updateTask.context, listener.packageName, listener.serviceName);
        Log.i("UpdateApp", "ex-- 1 handleExThirdApp startExServiceApp packageName " + listener.packageName + " bRet " + bRet);
    }
}
