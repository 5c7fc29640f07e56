/*
 * Classifies the active connection through ConnectivityManager, using the shared application
 * context.
 */
package com.chinamobile.qt.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.chinamobile.qt.myapplication.MyApplication;

public class NetworkUtil {

    /**
     * 当前网络类型：1 WiFi，0 移动数据，-1 没有网络
     */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and one that is not yet connected both count as no network.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type other than WiFi, such as Ethernet, reports 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
