/*
 * Reads two device facts: this package's versionName from the PackageManager, and the ANDROID_ID
 * from the shared application context.
 */
package com.chinamobile.qt.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.chinamobile.qt.myapplication.MyApplication;

public class DeviceUtil {

    /**
     * 清单文件中的versionName，取不到时返回""
     */
    public static String getVersionName(Context context) {
        try {
            // Asks for the app's own package with no flags; a name-not-found is printed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 本机的设备号（ANDROID_ID），用作推送的客户端id和订阅主题
     */
    public static String getDeviceInfo() {
        // Depends on MyApplication.ctx having been set before this is called.
        return Settings.Secure.getString(MyApplication.ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
