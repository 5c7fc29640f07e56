/*
 * Logging front end in which each of five levels has four overloads that map to an Android
 * priority and funnel into one of two private println methods, with or without a Throwable. Those
 * methods gate console output by LogConfig.LogLevel. Only while LogConfig.UploadSwitch is on do
 * they also write to file and send to a server through LogPrint. Overloads without isUpLoad pass
 * false, so file and server output then depends on the level thresholds alone.
 */
package com.chinamobile.qt.log;

public class LogUtils {

    /**
     * Passing isUpLoad true forces the file save and the upload regardless of their level
     * thresholds, but only while LogConfig.UploadSwitch is on. Console output still depends on
     * LogLevel.
     */
    public static void v(String tagString, String explainString, Throwable throwable, boolean isUpLoad) {
        println(android.util.Log.VERBOSE, tagString, explainString, throwable, isUpLoad);
    }

    public static void v(String TAG, String msg) {
        println(android.util.Log.VERBOSE, TAG, msg, false);
    }

    public static void v(String TAG, String msg, boolean isUpLoad) {
        println(android.util.Log.VERBOSE, TAG, msg, isUpLoad);
    }

    public static void v(String tagString, String explainString, Throwable throwable) {
        println(android.util.Log.VERBOSE, tagString, explainString, throwable, false);
    }

    public static void d(String tagString, String explainString, Throwable throwable, boolean isUpLoad) {
        println(android.util.Log.DEBUG, tagString, explainString, throwable, isUpLoad);
    }

    public static void d(String TAG, String msg) {
        println(android.util.Log.DEBUG, TAG, msg, false);
    }

    public static void d(String TAG, String msg, boolean isUpLoad) {
        println(android.util.Log.DEBUG, TAG, msg, isUpLoad);
    }

    public static void d(String tagString, String explainString, Throwable throwable) {
        println(android.util.Log.DEBUG, tagString, explainString, throwable, false);
    }

    public static void i(String tagString, String explainString, Throwable throwable, boolean isUpLoad) {
        println(android.util.Log.INFO, tagString, explainString, throwable, isUpLoad);
    }

    public static void i(String TAG, String msg) {
        println(android.util.Log.INFO, TAG, msg, false);
    }

    public static void i(String TAG, String msg, boolean isUpLoad) {
        println(android.util.Log.INFO, TAG, msg, isUpLoad);
    }

    public static void i(String tagString, String explainString, Throwable throwable) {
        println(android.util.Log.INFO, tagString, explainString, throwable, false);
    }

    public static void w(String tagString, String explainString, Throwable throwable, boolean isUpLoad) {
        println(android.util.Log.WARN, tagString, explainString, throwable, isUpLoad);
    }

    public static void w(String TAG, String msg) {
        println(android.util.Log.WARN, TAG, msg, false);
    }

    public static void w(String TAG, String msg, boolean isUpLoad) {
        println(android.util.Log.WARN, TAG, msg, isUpLoad);
    }

    public static void w(String tagString, String explainString, Throwable throwable) {
        println(android.util.Log.WARN, tagString, explainString, throwable, false);
    }

    public static void e(String tagString, String explainString, Throwable throwable, boolean isUpLoad) {
        println(android.util.Log.ERROR, tagString, explainString, throwable, isUpLoad);
    }

    public static void e(String TAG, String msg) {
        println(android.util.Log.ERROR, TAG, msg, false);
    }

    public static void e(String TAG, String msg, boolean isUpLoad) {
        println(android.util.Log.ERROR, TAG, msg, isUpLoad);
    }

    public static void e(String tagString, String explainString, Throwable throwable) {
        println(android.util.Log.ERROR, tagString, explainString, throwable, false);
    }

    /**
     * The console check and the upload handling are independent, so a message below LogLevel can
     * still be saved or uploaded, and the reverse.
     */
    private static void println(int priority, String tagString, String explainString, boolean isUpLoad) {
        if (priority >= LogConfig.LogLevel) {
            LogPrint.println(priority, tagString, explainString);
        }
        // With the switch off nothing goes to file or server, even when isUpLoad is true.
        if (LogConfig.UploadSwitch) {
            if (isUpLoad) {
                // Only the message is passed on; the tag is neither saved nor uploaded.
                LogPrint.saveLogToFile(priority, explainString);
                LogPrint.uploadToServer(priority, explainString);
            } else {// 直接输出判断是否开启自动上传日志和保存文件的功能
                // Thresholds compare Android priorities (VERBOSE 2 up to ERROR 6). For example,
                // with SaveFileLevel at WARN and UploadLevel at ERROR, w() saves to file only,
                // while e() both saves and uploads.
                if (priority >= LogConfig.SaveFileLevel) {// 先判断是否保存文件
                    LogPrint.saveLogToFile(priority, explainString);
                }
                if (priority >= LogConfig.UploadLevel) {// 然后判断是否自动上传
                    LogPrint.uploadToServer(priority, explainString);
                }
            }
        }
    }

    /**
     * Same routing as the version without a Throwable, but hands the throwable to every LogPrint
     * call so it is printed, saved and uploaded with the message.
     */
    private static void println(int priority, String tagString, String explainString, Throwable throwable, boolean isUpLoad) {
        if (priority >= LogConfig.LogLevel) {
            LogPrint.println(priority, tagString, explainString, throwable);
        }
        if (LogConfig.UploadSwitch) {
            if (isUpLoad) {
                LogPrint.saveLogToFile(priority, explainString, throwable);
                LogPrint.uploadToServer(priority, explainString, throwable);
            } else {// 直接输出判断是否开启自动上传日志和保存文件的功能
                if (priority >= LogConfig.SaveFileLevel) {// 先判断是否保存文件
                    LogPrint.saveLogToFile(priority, explainString, throwable);
                }
                if (priority >= LogConfig.UploadLevel) {// 然后判断是否自动上传
                    LogPrint.uploadToServer(priority, explainString, throwable);
                }
            }
        }
    }
}
