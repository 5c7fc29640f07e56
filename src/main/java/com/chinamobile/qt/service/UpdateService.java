/*
 * Started service that downloads an APK named by its start intent into the app's external files
 * directory, using xUtils HttpUtils. Each progress callback rebuilds and reposts one notification
 * under a fixed id. On success that notification is removed and the package installer is opened on
 * the file; on failure it is turned into an error message. The service stops itself on either
 * outcome.
 */
package com.chinamobile.qt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.chinamobile.qt.partyschool.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 下载apk，在通知栏显示进度，下载完成后打开安装界面
 */
public class UpdateService extends Service {
    /**
     * One id for every update of the download notification, so each notify replaces the last one
     * and cancel removes it.
     */
    private static final int NOTIFY_ID = 102;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding gets no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The app name is also the file name: a name "Foo" is saved as Foo.apk.
        String appName = intent.getStringExtra("Key_App_Name");
        String downUrl = intent.getStringExtra("Key_Down_Url");
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.logo64)
                .setContentTitle(appName)
                .setContentText("正在下载");
        File apk = new File(getExternalFilesDir(null), appName + ".apk");

        new HttpUtils().download(downUrl, apk.getAbsolutePath(), new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // When the total size is unknown (zero or less), the bar turns indeterminate.
                builder.setProgress((int) total, (int) current, total <= 0);
                nm.notify(NOTIFY_ID, builder.build());
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                nm.cancel(NOTIFY_ID);
                // 打开安装界面
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");
                // NEW_TASK is required when a Service context starts an activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                stopSelf();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // setProgress(0, 0, false) removes the bar, leaving a plain text notification that
                // shows the failure.
                builder.setProgress(0, 0, false).setContentText("下载失败：" + msg);
                nm.notify(NOTIFY_ID, builder.build());
                stopSelf();
            }
        });
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }
}
