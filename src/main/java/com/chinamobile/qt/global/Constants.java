/*
 * Gathers app-wide constants: deep-link and download addresses, locations of the bundled web pages
 * in assets and of the downloaded zip and its unpacked copy in app storage, and notification
 * setting names with their defaults. The two storage paths read MyApplication.ctx when this class
 * is first initialised. The class must therefore not be touched before MyApplication.onCreate has
 * assigned ctx, or its initialisation fails with a NullPointerException.
 */
package com.chinamobile.qt.global;

import com.chinamobile.qt.myapplication.MyApplication;

public class Constants {

    /**
     * Ends with an empty pid parameter, so callers append the id directly to this string.
     */
    public static final String WDAPP_URL = "chinamobilelearning://parim.net.mobile.chinamobile/?jumpType=DJAPP&pid=";

    // 测试地址，页面路径
    public static final String SERVER_TEST_URL = "http://work.example/";

    //我的大学app的包名
    public static final String WDAPP = "parim.net.mobile.chinamobile";

    //第一次进入我的大学app跳转的类
    public static final String WDAPP_TAEGET_ACTIVITY = "parim.net.mobile.chinamobile.activity.partyconstruction.JumpSplashActivity";

    //下载我的大学
    public static final String DOWNLOAD_WDAPP = "http://learning.example/mls/mls/jsp/mobile.jsp";

    // 压缩包下载的保存路径
    public static final String DOWNLOADH5_TARGET = MyApplication.ctx.getFilesDir().getAbsolutePath() + "/yddx.zip";

    // 解压后的首页路径
    public static final String UNZIP_DEFAULT_PATH = MyApplication.ctx.getFilesDir().getAbsolutePath() + "/yddx/index.html";

    public static final String H5_UPDATE_TIME_INCODE = "2017-06-15 12:00:00";

    // 压缩包内的静态文件存放位置
    public static final String H5_ASSETS_URL = "file:///android_asset";

    public static final String ASSETS_TEST_PATH = "file:///android_asset/www/qt/index.html";
    public static final String ASSETS_ENTER_PATH = "file:///android_asset/www/index.html";
    /**
     * Unlike the zip paths above, these SD_ paths are fixed strings rather than derived from the
     * context, so they only match when the files directory sits at this location.
     */
    public static final String SD_FIRSTPAGE_PATH = "file:///data/data/com.chinamobile.qt.partyschool.develop/files" + "/yddx/index.html";

    /**
     * The hash part is a route inside the single-page index, joined to the page URL at compile
     * time.
     */
    public static final String ASSETS_NOTIFY_URL = "file:///android_asset/www/index.html#/login" + "/from/native/to/message/arg/none";
    public static final String SD_TESTPAGE_PATH = "file:///data/data/com.chinamobile.qt.partyschool.develop/files" + "/yddx/qt/index.html";
    /**
     * Same route suffix as ASSETS_NOTIFY_URL, applied to the unpacked copy instead of the bundled
     * assets.
     */
    public static final String SD_NOTIFYPAGE_PATH = "file:///data/data/com.chinamobile.qt.partyschool.develop/files" + "/yddx/index.html#/login" + "/from/native/to/message/arg/none";

    public static final String apkDownloadUrl = "http://download.example/androidapk/";

    /**
     * These names are not final, so any class can reassign them at runtime.
     */
    public static String NOTIFY_VOICE = "notify_voice";
    public static String NOTIFY_VIBRATE = "notify_vibrate";
    public static String NOTIFY_ALERT = "notify_alert";
    public static String NOTIFY_SERVICE = "notify_service";

    /**
     * Mutable and shared across the process, unlike the final flags below.
     */
    public static boolean SPLASH_FIRST_SHOW = true;

    /**
     * Notification sound, vibration and alert all start enabled.
     */
    public static final boolean DEFAULT_NOTIFY_VOCIE = true;
    public static final boolean DEFAULT_NOTIFY_VIBRATE = true;
    public static final boolean DEFAULT_NOTIFY_ALERT = true;
}
