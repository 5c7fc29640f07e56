/*
 * Static helpers: a single reused Toast, name-based checks for a running service or process
 * through ActivityManager, a network availability check, and a builder for the notification used
 * by the foreground service.
 */
package com.velvatix.paho;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.chinamobile.qt.partyschool.R;

import java.util.List;

public class Utils {

    /**
     * Shared by all calls, so showing a toast again replaces its text instead of queueing another
     * one. The context and duration from the first call remain until cancelToast clears the toast.
     */
    private static Toast mToast;

    public static void showToast(Context context, String content, int length) {

        if (mToast == null) {
            mToast = Toast.makeText(context, content, length);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }

    public static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * 检查服务是否运行
     *
     * @param className 类名
     * @return true 运行；false 没有运行
     */
    public static boolean isServiceWork(Context mContext, String className) {

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service. The check is an exact match on the
        // full class name.
        List<ActivityManager.RunningServiceInfo> myList = am.getRunningServices(Integer.MAX_VALUE);
        boolean isWork = false;
        for (int i = 0; i < myList.size(); i++) {
            if (myList.get(i).service.getClassName().equals(className)) {
                isWork = true;
                break;
            }
        }

        return isWork;
    }

    public static boolean isAppWork(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running process name exactly with the given string.
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        boolean isWork = false;
        for (int i = 0; i < processInfos.size(); i++) {
            if (processInfos.get(i).processName.equals(packageName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    public static boolean isNetworkConnected(Context context) {

        // Returns false for a null context or when there is no active network; otherwise it
        // returns that network's availability.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取通知
     *
     * @param context Context
     * @return Notification
     */
    public static Notification getNotification(Context context, String tittle, String content) {
        // Title and text are used exactly as passed, and setAutoCancel dismisses the notification
        // when it is tapped.
        Notification.Builder builider = new Notification.Builder(context)
                .setAutoCancel(true) //点击后自动消失
                .setContentTitle(tittle)
                .setContentText(content)
                .setSmallIcon(R.drawable.logo64);
        return builider.build();
    }
}
