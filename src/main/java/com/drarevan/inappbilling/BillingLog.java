package com.drarevan.inappbilling;

import android.util.Log;

public class BillingLog {

    public static final int LOG_LEVEL_OFF = 0;

    public static final int LOG_LEVEL_DEBUG = 1;

    public static final int LOG_LEVEL_VERBOSE = Integer.MAX_VALUE;

    public static final int LOG_LEVEL_WARN = 2;

    public static final int LOG_LEVEL_ERROR = 4;

    private static int logLevel = LOG_LEVEL_VERBOSE;
    
    private static String debugLogTag = "BillingService";
    
    /** 
     * Sets the log level.
     * @param value Defines the log level.
     *  Use LOG_LEVEL_OFF to disable logging
     *  Use LOG_LEVEL_DEBUG to log debug information which is only intended for debugging the application
     *  Use LOG_LEVEL_WARN to log warnings
     *  Use LOG_LEVEL_ERROR to log error messages
     */
    public static void setLogLevel(int value) {
       logLevel = value;
    }

    public static void debug(String msg) {
        if ((logLevel & LOG_LEVEL_DEBUG) != 0) {
            Log.d(BillingLog.debugLogTag, msg);
        }
    }
    
    public static void debug(String msg, int responseCode) {
        if ((logLevel & LOG_LEVEL_DEBUG) != 0) {
            Log.d(BillingLog.debugLogTag, msg + " ResponseCode: " + Integer.toString(responseCode) + " Msg: "
            + BillingConstants.getResponseDescription(responseCode));
        }
    }
    
    public static void warn(String msg) {
        if ((logLevel & LOG_LEVEL_WARN) != 0) {
            Log.w(BillingLog.debugLogTag, msg);
        }
    }

    public static void error(String msg) {
        if ((logLevel & LOG_LEVEL_ERROR) != 0) {
            Log.e(BillingLog.debugLogTag, msg);
        }
    }

    public static void error(String msg, int responseCode) {
        if ((logLevel & LOG_LEVEL_ERROR) != 0) {
            Log.e(BillingLog.debugLogTag, msg + " ResponseCode: " + Integer.toString(responseCode) + " Msg: "
            + BillingConstants.getResponseDescription(responseCode));
        }
    }
}
