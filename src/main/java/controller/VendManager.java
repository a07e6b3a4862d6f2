/*
 * Process-wide singleton that owns the ServiceControl thread, a ready flag and a last-time stamp,
 * and schedules one-shot WorkManager jobs. init must run before scheduleWork or uninstall, because
 * both use the stored context. reset quits the thread and clears the flag so init can start it
 * again.
 */
package controller;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import device.util.SystemHelper;

/**
 * Holds the ServiceControl thread and schedules background work.
 */
public class VendManager {

    /**
     * Guards init so the thread starts only once until reset.
     */
    private volatile boolean m_bInited = false;
    private Context mContext = null;
    /**
     * -1 until setLastTime is called, which makes isTimeoutElapsed return true for any small
     * timeout.
     */
    private volatile long mLastTime = -1;
    private volatile boolean mReady = false;

    /**
     * Static, so the thread is shared across every VendManager object.
     */
    private static ServiceControl m_ServiceControl;

    /**
     * Quits the thread before dropping the reference, then clears the context and the init flag.
     */
    public void reset() {
        if (m_ServiceControl != null) {
            m_ServiceControl.quit();
            m_ServiceControl = null;
        }
        mContext = null;
        m_bInited = false;
    }

    /**
     * メッセージのキューイング
     *
     * @param tag
     * @param workerClass
     */
    public void scheduleWork(String tag, Class<? extends Worker> workerClass) {
        // Cancelling the tag first keeps at most the new request queued under that tag.
        WorkManager.getInstance(mContext.getApplicationContext()).cancelAllWorkByTag(tag);
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(workerClass)
                        .addTag(tag)
                        .build();
        WorkManager.getInstance(mContext.getApplicationContext()).enqueue(workRequest);
    }

    public static VendManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Starts the service control thread once.
     *
     * @param context
     */
    public void init(Context context) {
        Log.i("YsVendIF", "ys--init m_bInited: " + m_bInited);
        if (!m_bInited) {
            m_bInited = true;

            //save the applications context
            mContext = context;

            //define the service control thread
            m_ServiceControl = new ServiceControl(mContext, "ServiceControl");
            //start the service control thread
            m_ServiceControl.start();
        }
    }

    public boolean isReady() {
        return mReady;
    }


    public boolean isTimeoutElapsed(int timeoutSec) {
        // For example, timeoutSec 30 compares the absolute difference against 30000 ms.
        return Math.abs(System.currentTimeMillis() - mLastTime) > (timeoutSec * 1000);
    }

    public void setLastTime(long lastTime) {
        mLastTime = lastTime;
    }

    public void setReady(boolean isReady){
        mReady = isReady;
    }

    public boolean uninstall(String packageName) {
        Log.i("YsVendIF", "uninstall: " + packageName);
        // System apps are refused; otherwise the result comes from SystemHelper.uninstallPackage.
        if(SystemUtils.isSystemApp(mContext, packageName)){
            return false;
        }
        return SystemHelper.uninstallPackage(mContext, packageName);
    }

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class InstanceHolder {
        private static VendManager instance = new VendManager();
    }
}
