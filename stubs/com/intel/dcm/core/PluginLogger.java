// Stand-in for the DCM host's plug-in logger: writes each line to standard error.
package com.intel.dcm.core;

public final class PluginLogger {
    private PluginLogger() {
    }

    private static void log(String level, String message) {
        System.err.println("[" + level + "] " + message);
    }

    public static void info(String message) {
        log("INFO", message);
    }

    public static void warn(String message) {
        log("WARN", message);
    }

    public static void error(String message) {
        log("ERROR", message);
    }

    public static void trace(String message) {
        log("TRACE", message);
    }
}
