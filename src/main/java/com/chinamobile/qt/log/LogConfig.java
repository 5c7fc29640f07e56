package com.chinamobile.qt.log;

import android.util.Log;

/**
 * Thresholds of LogUtils, as android.util.Log priorities.
 */
public class LogConfig {

    // 控制台输出的最低级别
    public static int LogLevel = Log.VERBOSE;

    // 开启后按SaveFileLevel保存到文件、按UploadLevel上传
    public static boolean UploadSwitch = false;

    public static int SaveFileLevel = Log.WARN;

    public static int UploadLevel = Log.ERROR;

    // 日志上传地址
    public static String UploadUrl = "http://127.0.0.1:8090/api/logs";
}
