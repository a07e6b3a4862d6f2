/*
 * Process-wide entry point for update checks. init stores the context, builds an UpdateTask for
 * the server URL, and posts message 22 to the given handler after 15 seconds. checkUpdate then
 * asks that task to fetch the update descriptor. init must run before checkUpdate, which returns
 * false until then.
 */
package app.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import controller.SystemUtils;

public class UpdateManager {

    private static UpdateManager updateManager;
    private Context context = null;
    private UpdateTask updateTask = null;



    /**
     * Lazily creates one shared instance. The method is synchronized so that concurrent first
     * calls don't build two instances, but the fields set by init are not guarded.
     */
    public static synchronized UpdateManager getInstance() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    /**
     * A null handler means no message is sent, and no error is raised.
     */
    private void sendDelayedMessage(Handler mainUiHandler, int what, int arg1, int arg2, long delayMillis, Object obj) {
        if (mainUiHandler == null) {
            return;
        }
        Message msg = mainUiHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mainUiHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Returns true when a request was started, and false when init has not run or the network
     * check fails.
     */
    public boolean checkUpdate(int checkCount) {
        if (updateTask == null) {
            return false;
        }

        boolean bOk = true;
        // a count of 10 requests the update without checking the network first
        if (checkCount == 10) {
            updateTask.requestUpdate();
        } else if (SystemUtils.isNetworkConnected(context)) {
            updateTask.requestUpdate();
        } else {
            bOk = false;
            Log.i("AppUpdateControl", "ex--checkUpdate no network checkCount: " + checkCount);
        }

        return bOk;
    }

    public void init(Context ctx, String serverUrl, Handler mainUiHandler) {
        context = ctx;
        // Each init call replaces the task, so a later call switches every following check to the
        // new URL and handler.
        updateTask = new UpdateTask(ctx, serverUrl, mainUiHandler);
        // Both arguments are -1 and obj is null. What message 22 does is up to the code that owns
        // the handler.
        sendDelayedMessage(mainUiHandler, 22, -1, -1, 15 * 1000L, null);
    }
}
