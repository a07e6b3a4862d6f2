/*
 * Sends debug messages through the shared AppLogger under the lib_persistence tag.
 */
package com.ys.lib_persistence;

import app.log.AppLogger;

public class PersistenceLog extends AppLogger {

    public static void log(String className, String message) {
        getInstance().LoggerDebug("lib_persistence", className, "log", message);
    }

}
