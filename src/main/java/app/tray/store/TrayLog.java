package app.tray.store;

public class TrayLog {

    private static String tag = "Tray";

    public static boolean loggable = android.util.Log.isLoggable(tag,
            android.util.Log.VERBOSE);

    public static void debug(String msg) {
        if (msg == null) {
            msg = "";
        }
        android.util.Log.d(tag, msg);
    }

    public static void verbose(String msg) {
        if (loggable) {
            if (msg == null) {
                msg = "";
            }
            android.util.Log.v(tag, msg);
        }
    }

    public static void warn(String msg) {
        if (msg == null) {
            msg = "";
        }
        android.util.Log.w(tag, msg);
    }
}
