package app.log;

import android.util.Log;

/**
 * Prints AppLogger's lines to Android's log.
 */
public class LogPrinter {

    public static void print(String tag, String message) {
        Log.i(tag, message);
    }
}
