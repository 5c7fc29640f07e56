/*
 * Application entry point that sets up process-wide state once at start. It stores the instance
 * and the application context in static fields, records the installed version name, lets
 * file-scheme pages use cookies, and installs the crash handler and the FIR SDK. It then registers
 * a receiver that starts MQTTService on each time tick. Other classes read ctx and the other
 * static fields, so these hold valid values only after onCreate has run.
 */
package com.chinamobile.qt.myapplication;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.webkit.CookieManager;

import com.chinamobile.qt.utils.DeviceUtil;
import com.velvatix.paho.MQTTService;

import im.fir.sdk.FIR;

public class MyApplication extends Application {
    private static MyApplication application;
    public static Context ctx;// 全局 Application 上下文
    private final String TAG = "MyApplication";
    private BroadcastReceiver mqttReciver;
    public static NotificationManager nm;
    public static boolean APP_FIRST_START = true;
    public static String newVersionName;// 当前版本名，在应用启动时赋值
    /**
     * Returns null until onCreate has assigned application.
     */
    public static Application getInstence() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // The version is read through the instance itself, since ctx is not yet assigned at this
        // point.
        newVersionName = DeviceUtil.getVersionName(application);
        System.out.println("更新提示-当前版本号" + newVersionName);

        CookieManager.setAcceptFileSchemeCookies(true);// 允许 file 协议的页面使用 Cookie

        // Assigned before the crash handler and the receiver are set up, and before anything loads
        // Constants, whose storage paths depend on it.
        ctx = getApplicationContext();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        FIR.init(this);

        initReciver();
    }

    private void initReciver() {
        // ACTION_TIME_TICK arrives about once a minute, so MQTTService gets a start request every
        // minute; startService on an already running service only delivers a new start command.
        mqttReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                    Intent startSrv = new Intent(context,
                            MQTTService.class);
                    startService(startSrv);
                    Log.d(TAG, "Intent.ACTION_TIME_TICK ");

                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Connectivity and "mqtt" broadcasts are also delivered here, but onReceive acts only on
        // the time tick.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("mqtt");
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Registered in code because the time tick is delivered only to receivers registered at
        // runtime, not to ones declared in the manifest.
        registerReceiver(mqttReciver, filter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The null check and reset keep a second call from unregistering the same receiver twice.
        if (mqttReciver != null) {
            unregisterReceiver(mqttReciver);
            mqttReciver = null;
        }
    }

}
