/*
 * Formats messages and forwards them to LogPrinter.print. The three levelled methods join msg,
 * tabFlag and the last string with single spaces, so their output is built the same way.
 */
package app.log;

public class AppLogger {
    private volatile static AppLogger m_Instance;

    public AppLogger() {
    }

    public static AppLogger getInstance() {
        // Every call takes the class lock, even after the instance exists.
        synchronized (AppLogger.class) {
            if (m_Instance == null) {
                m_Instance = new AppLogger();
            }
            return m_Instance;
        }
    }

    public void LoggerInfo(String tag, String msg, String tabFlag, String startStr) {
        LogPrinter.print(tag, msg + " " + tabFlag
                + " " + startStr);
    }

    public void LoggerDebug(String tag, String msg, String tabFlag, String endStr) {
        LogPrinter.print(tag, msg + " " + tabFlag
                + " " + endStr);
    }

    public void LoggerError(String tag, String msg, String tabFlag, String endStr) {
        LogPrinter.print(tag, msg + " " + tabFlag
                + " " + endStr);
    }

    public void LoggerDebugNoTitle(String tag, String msg) {
        // The caller's tag is folded into the message under the fixed tag "AppUI"; ("Net", "ok")
        // prints "Net ----> ok".
        LogPrinter.print("AppUI", tag + " ----> " + msg);
    }
}
