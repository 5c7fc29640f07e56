/*
 * Hosts the Cordova web app and decides which H5 bundle to show: the copy packaged in assets, or
 * the copy unpacked under files/yddx. The choice depends on whether saveTimeLong, the last applied
 * update time, is below staticTimeLong. On create and on each new intent, processDate reads server
 * addresses from the assets config.json and fetches a version JSON on a background thread. From
 * that JSON it offers an APK update through UpdateService or downloads an H5 zip, which is
 * unpacked into files/yddx, recorded and then reloaded. processDate sets fromWhere, so it must run
 * before chooseLoadingPage. The activity also starts and binds MQTTService, sends push start and
 * stop messages to it through a Messenger, and posts or deletes the device registration of the
 * saved user.
 */
package com.chinamobile.qt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.Toast;

import com.chinamobile.qt.entity.JsonRootBean;
import com.chinamobile.qt.entity.VersionEntity;
import com.chinamobile.qt.global.Constants;
import com.chinamobile.qt.http.MyHttpDelete;
import com.chinamobile.qt.myapplication.MyApplication;
import com.chinamobile.qt.service.UpdateService;
import com.chinamobile.qt.utils.DeviceUtil;
import com.chinamobile.qt.utils.FileUtil;
import com.chinamobile.qt.utils.PrefUtils;
import com.chinamobile.qt.utils.UpdateTimeUtil;
import com.chinamobile.qt.utils.ZipUtil;
import com.velvatix.paho.MQTTService;
import com.velvatix.paho.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.libs.zxing.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.zip.ZipException;

import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    /**
     * Time parsed from the stored h5_update_time string. The default "1970-00-00 00:00:00" is used
     * when no H5 update has been applied yet. It is reassigned after a downloaded zip unpacks
     * successfully.
     */
    private long saveTimeLong;
    /**
     * Value from UpdateTimeUtil.getLocalTime(). When saveTimeLong is below it, the assets bundle
     * is loaded instead of files/yddx.
     */
    private long staticTimeLong;
    /**
     * Preference key holding the server updatetime string of the last H5 zip that unpacked
     * successfully. It is read in onCreate and processDate and written in downLoadH5.
     */
    private static String H5_UPDATE_TIME = "h5_update_time";
    private static String H5_SERVER_TIME = "h5_server_time";
    /**
     * Static reference set in onCreate. Anonymous callbacks and worker threads use it for
     * preferences, files and runOnUiThread.
     */
    public static MainActivity ctx;
    /**
     * Written by the version-check thread and read later by the unzip callback, which persists it
     * once the new bundle is in place.
     */
    private String updatetime;
    /**
     * Overwritten from config.json by processDate and chooseLoadingPage. When it is empty, the
     * device-registration calls fall back to the built-in host. A non-empty value needs a trailing
     * slash, because "api/..." is appended to it directly.
     */
    public static String server_url = "";

    /**
     * Both are set from the "h5_updateUrl" and "download_url" keys of the assets config.json in
     * processDate. They stay "" if that parse fails.
     */
    public String h5_updateUrl = "";
    public String apkDownload_url = "";

    /**
     * Wraps the binder returned by MQTTService. It is null until the connection completes and
     * again after a disconnect.
     */
    private Messenger mMessenger;
    private ServiceConnection serviceConnection;
    private static final String TAG = "MainActivity";
    /**
     * Value of the intent extra "where", read at the end of processDate. "notification" makes
     * chooseLoadingPage open the message page.
     */
    private String fromWhere;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * after launch always shows the toast.
     */
    private long exitTime = 0;
    /**
     * Full-screen dialog shown behind the update dialogs and the download progress dialog, and
     * dismissed together with them.
     */
    private Dialog dialog_full;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("activity创建");
        ctx = this;
        // 全屏对话框，用于弹窗时遮挡页面
        dialog_full = new Dialog(ctx, R.style.Dialog_Fullscreen);
        dialog_full.setContentView(R.layout.activity_main);

        // 旧版本系统需要手动同步Cookie
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(ctx);
            CookieSyncManager.getInstance().startSync();
        }
        // The stored string is parsed before processDate and chooseLoadingPage run, because both
        // compare saveTimeLong with staticTimeLong.
        String saveTime = PrefUtils.getString(ctx, H5_UPDATE_TIME, "1970-00-00 00:00:00");
        saveTimeLong = UpdateTimeUtil.getSaveTime(saveTime);
        staticTimeLong = UpdateTimeUtil.getLocalTime();
        // 处理数据
        processDate();
        // 选择加载的页面
        chooseLoadingPage();

        // By this point chooseLoadingPage has assigned server_url from the config.json of
        // whichever bundle it picked. A diagnostic note saying whether the default URL applies is
        // stored in preferences.
        if (server_url.equals("")) {
            PrefUtils.putString(ctx, "bugHD_serverUrl", "从h5中获取到的server_url为空，默认用Constants中的url" + "http://app.example/");
        } else {
            PrefUtils.putString(ctx, "bugHD_serverUrl", "从h5中获取到的server_url:" + server_url);
        }

        // 开启推送服务
        startService(new Intent(this, MQTTService.class));
        // Push starts only when the notify preference is on (default true) and a user name has
        // been saved. startPush receives the device info string as its token value.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // 获取ServiceConnection返回的信使对象
                mMessenger = new Messenger(service);
                // 开启推送
                boolean notifyState = PrefUtils.getBoolean(ctx, Constants.NOTIFY_ALERT, true);
                String token = PrefUtils.getString(ctx, "saveUserName", "");
                Log.d(TAG, "notifyState: " + notifyState);
                Log.d(TAG, "token: " + token);
                if (notifyState && !TextUtils.isEmpty(token)) {
                    startPush(DeviceUtil.getDeviceInfo());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mMessenger = null;
            }
        };
        // The service was also started explicitly, so it keeps running after unbindService in
        // onDestroy.
        bindService(new Intent(this, MQTTService.class), serviceConnection, BIND_AUTO_CREATE);
        Log.d(TAG, "onCreate: " + ctx.getFilesDir().getAbsolutePath() + "/yddx");
    }

    // 应用处于栈顶时，点击通知启动MainActivity时执行此方法
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent() in processDate read the "where" extra of the
        // notification that just arrived.
        setIntent(intent);
        // 处理数据
        processDate();
        // 选择加载的页面
        chooseLoadingPage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cookie syncing through CookieSyncManager is only done below Lollipop. Sync is stopped on
        // resume, and onPause flushes cookies with sync().
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any toast still shown, such as the exit prompt, once the activity is no longer
        // visible.
        Utils.cancelToast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        // Resetting the flag makes a later notification launch go through the full loadUrl path in
        // chooseLoadingPage.
        Constants.SPLASH_FIRST_SHOW = true;
        Log.d(TAG, "MainActivity销毁");
        // Marks the first open as done and records the current version name. The H5 dialog in
        // processDate uses both values to decide between prompting and downloading silently.
        PrefUtils.putBoolean(ctx, "isInstallorUpdateFirstOpen", false);
        PrefUtils.putString(ctx, "tempVersionName", MyApplication.newVersionName);
    }

    /**
     * 选择加载的页面
     */
    private void chooseLoadingPage() {
        // If the assets bundle is newer, server_url comes from the assets config. Otherwise it
        // comes from files/yddx/qt/config.json, falling back to the assets copy when that read
        // returns empty. On a JSONException server_url keeps its previous value.
        if (saveTimeLong < staticTimeLong) {
            String json = FileUtil.getJsonFromAssets(ctx, "www/qt/config.json");
            System.out.println("获取到json转成字符串：" + json);
            try {
                JSONObject object = new JSONObject(json);
                server_url = (String) object.get("server_url");
                Log.d(TAG, "apk本新，server_url:" + server_url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            String json = FileUtil.getFileFromSD("file://" + MyApplication.ctx.getFilesDir().getAbsolutePath() + "/yddx/qt/config.json");
            System.out.println("sd卡获取到json转成字符串：" + json);
            if (TextUtils.isEmpty(json)) {
                System.out.println("sd卡下的json文件不存在");
                json = FileUtil.getJsonFromAssets(ctx, "www/qt/config.json");
            }
            try {
                JSONObject object = new JSONObject(json);
                server_url = (String) object.get("server_url");
                Log.d(TAG, "apk本旧，server_url:" + server_url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 选择跳转的页面
        if ("notification".equals(fromWhere)) {
            if (saveTimeLong < staticTimeLong) {
                // When the flag is true, Cordova's full loadUrl initialises the web view.
                // Otherwise the existing engine loads the URL, passing false for clearing
                // navigation history.
                if (Constants.SPLASH_FIRST_SHOW == true) {
                    Log.d(TAG, "杀死应用再打开的通知页面，且apk中的h5是最新的" + Constants.ASSETS_NOTIFY_URL);
                    loadUrl(Constants.ASSETS_NOTIFY_URL);
                } else {
                    Log.d(TAG, "应用没有退出再打开的通知页面，且apk中的h5是最新的" + Constants.ASSETS_NOTIFY_URL);
                    appView.getEngine().loadUrl(Constants.ASSETS_NOTIFY_URL, false);
                }
                // The URL just loaded is recorded in preferences for diagnostics.
                PrefUtils.putString(ctx, "bugHD_location", Constants.ASSETS_NOTIFY_URL);
            } else {
                // Hash route into the unpacked bundle that leads through login to the message
                // page.
                String url = "file://" + ctx.getFilesDir().getAbsolutePath() + "/yddx/index.html#/login/from/native/to/message/arg/none";
                if (Constants.SPLASH_FIRST_SHOW == true) {
                    loadUrl(url);
                    Log.d(TAG, "杀死应用再打开的通知页面，且apk中的h5是最新的" + url);
                } else {
                    appView.getEngine().loadUrl(url, false);
                    Log.d(TAG, "应用没有退出再打开的通知页面，且apk中的h5是最新的" + url);
                }
                PrefUtils.putString(ctx, "bugHD_location", "file://" + ctx.getFilesDir().getAbsolutePath() + "/yddx/index.html#/login/from/native/to/message/arg/none");
            }
        } else {
            // Appends a random k from 0 to 9999, for example index.html?k=4821, so each load gets
            // a distinct URL.
            String url = "file://" + ctx.getFilesDir().getAbsolutePath() + "/yddx/index.html?k=" + new Random().nextInt(10000);
            // Assets bundle is newer, so its entry page loads with the same kind of random k.
            if (saveTimeLong < staticTimeLong) {
                loadUrl(Constants.ASSETS_ENTER_PATH + "?k=" + new Random().nextInt(10000));
                Log.d(TAG, "apk中的h5是最新的" + Constants.ASSETS_ENTER_PATH);
                PrefUtils.putString(ctx, "bugHD_location", Constants.ASSETS_ENTER_PATH);
            } else {
                loadUrl("file://" + ctx.getFilesDir().getAbsolutePath() + "/yddx/index.html");
                Log.d(TAG, "apk中的h5不是最新的" + url);
                PrefUtils.putString(ctx, "bugHD_location", url);
            }
        }
    }

    /**
     * 向服务器发送请求，记录此次登录的设备信息
     */
    public void tellDJServiceOpen() {
        // Reads the saved user name and access token. The URL is built in the same way as in
        // tellDJServiceClose.
        final String userName = PrefUtils.getString(ctx, "saveUserName", "");
        String saveToken = PrefUtils.getString(ctx, "saveToken", "");
        final String requestUrl;
        String url = "";
        if (server_url.equals("")) {
            url = "http://app.example/api/user_platforms/" + userName + "?" + "access_token=" + saveToken;
            // The logged text is cut at '?', so the token is not printed. The '?' is always
            // present because it is appended above.
            System.out.println("apk没取到server_url:" + url.substring(0, url.indexOf("?")));
        } else {
            url = server_url + "api/user_platforms/" + userName + "?" + "access_token=" + saveToken;
            System.out.println("apk取到了server_url:" + url.substring(0, url.indexOf("?")));
        }

        requestUrl = url;
        // 向服务器发送一次请求，告诉对方此次登录的信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("请求张总服务器url:" + requestUrl.substring(0, requestUrl.indexOf("?")));
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost method = new HttpPost(requestUrl);
                try {
                    // Sends {identifier, platformType, deviceInfoCode} as a UTF-8 application/json
                    // body in a POST.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("identifier", userName);
                    jsonParam.put("platformType", "android");
                    String deviceInfoCode = DeviceUtil.getDeviceInfo();
                    jsonParam.put("deviceInfoCode", deviceInfoCode);
                    StringEntity entity = new StringEntity(jsonParam.toString(), "utf-8");// 解决中文乱码问题
                    entity.setContentEncoding("UTF-8");
                    entity.setContentType("application/json");
                    method.setEntity(entity);
                    HttpResponse results = httpClient.execute(method);
                    String resData = EntityUtils.toString(results.getEntity());
                    System.out.println("请求返回结果" + resData);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A new client is created per call, so its connection manager is shut down
                    // each time to release the connection.
                    httpClient.getConnectionManager().shutdown();
                }

            }
        }).start();
    }


    /**
     * Uses the same URL as tellDJServiceOpen, but sends an HTTP DELETE whose JSON body carries
     * only platformType and deviceInfoCode.
     */
    public void tellDJServiceClose() {
        final String userName = PrefUtils.getString(ctx, "saveUserName", "");
        String saveToken = PrefUtils.getString(ctx, "saveToken", "");
        final String requestUrl;
        String url = "";
        if (server_url.equals("")) {
            url = "http://app.example/api/user_platforms/" + userName + "?" + "access_token=" + saveToken;
            System.out.println("apk没取到server_url:" + url.substring(0, url.indexOf("?")));
        } else {
            url = server_url + "api/user_platforms/" + userName + "?" + "access_token=" + saveToken;
            System.out.println("apk取到了server_url:" + url.substring(0, url.indexOf("?")));
        }
        requestUrl = url;
        // 向服务器发送一次请求，告诉对方此次登出
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("post请求begin");

                // 发送http delete请求
                System.out.println("delete请求！");
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // MyHttpDelete accepts an entity through setEntity, so the DELETE can carry a JSON
                // body.
                MyHttpDelete method = new MyHttpDelete(requestUrl);
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("platformType", "android");
                    String deviceInfoCode = DeviceUtil.getDeviceInfo();
                    jsonParam.put("deviceInfoCode", deviceInfoCode);
                    StringEntity entity = new StringEntity(jsonParam.toString(), "utf-8");// 解决中文乱码问题
                    entity.setContentEncoding("UTF-8");
                    entity.setContentType("application/json");
                    method.setEntity(entity);
                    HttpResponse results = httpClient.execute(method);
                    String resData = EntityUtils.toString(results.getEntity());
                    System.out.println("请求注销结果" + resData);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        }).start();
    }

    /**
     * 登录时开启推送
     */
    public void startPush(String token) {
        // 用信使对象向服务传递数据
        try {
            // 存在就开启推送
            Message message = Message.obtain();
            // what=1 asks MQTTService to start push, and stopPush sends what=0. Both put the value
            // under the "token" key. Before the service connects, mMessenger is null, send throws,
            // and the exception is only printed, so the request is dropped.
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            message.setData(bundle);
            message.replyTo = mMessenger;
            mMessenger.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登出时关闭推送
     */
    public void stopPush(String token) {
        // 用信使对象向服务传递数据
        try {
            // 存在就关闭推送
            Message message = Message.obtain();
            // what=0 marks a stop request; the bundle layout is the same as in startPush.
            message.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            message.setData(bundle);
            message.replyTo = mMessenger;
            mMessenger.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求服务器的版本信息，判断是否需要更新apk或h5
     */
    public void processDate() {
        // The version check runs only with a network connection; otherwise a toast is shown.
        // fromWhere is read from the intent in both cases.
        boolean networkAvailable = Utils.isNetworkConnected(ctx);
        if (networkAvailable) {
            String json = FileUtil.getJsonFromAssets(ctx, "www/qt/config.json");
            Log.d(TAG, "www/qt/config.json: " + json);
            try {
                // Reads server_url, h5_updateUrl and download_url from the assets config.json. If
                // parsing fails, h5_updateUrl may stay "", and new URL then throws
                // MalformedURLException, which is caught below.
                JSONObject object = new JSONObject(json);
                server_url = (String) object.get("server_url");
                h5_updateUrl = object.getString("h5_updateUrl");
                apkDownload_url = object.getString("download_url");
                Log.d(TAG, "h5的version.json文件下载地址: " + h5_updateUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 子线程连接网络
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection httpConn = null;
                    try {
                        URL url = new URL(h5_updateUrl);
                        httpConn = (HttpURLConnection) url.openConnection();
                        // A 3000 ms connect timeout. Responses other than 200 are ignored, with no
                        // retry and no message to the user.
                        httpConn.setConnectTimeout(3000);
                        httpConn.setDoInput(true);
                        httpConn.setRequestMethod("GET");
                        int respCode = httpConn.getResponseCode();
                        if (respCode == HttpURLConnection.HTTP_OK) {
                            // 服务器资源号获取流
                            InputStream inputStream = httpConn.getInputStream();
                            // 将流中的数据转换成json字符串
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // Copies the whole response through a 1024-byte buffer. The bytes are
                            // then decoded with the platform default charset.
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                out.write(buffer, 0, len);
                            }
                            // 获取到服务器的json字符串数据
                            String jsonStr = new String(out.toByteArray());
                            System.out.println("获取到的json字符串" + jsonStr);

                            Gson gson = new Gson();
                            // Gson maps the body onto JsonRootBean. A null root or a missing
                            // android entry ends the check silently. Malformed JSON raises
                            // JsonParseException, which is caught below.
                            JsonRootBean root = gson.fromJson(jsonStr, JsonRootBean.class);
                            // 获得下载地址，服务器时间，服务器apkVersionName
                            VersionEntity versionEntity = root == null ? null : root.getAndroid();
                            if (versionEntity == null) {
                                return;
                            }
                            updatetime = versionEntity.getUpdatetime();
                            final String h5DownloadUrl = versionEntity.getUrl();
                            final String version = versionEntity.getVersion();
                            // The server APK version is stored before any comparison, so
                            // preferences hold it even when no dialog appears.
                            PrefUtils.putString(ctx, "server_apk_version", version);

                            final String h5Version = versionEntity.geth5Version();
                            Log.d(TAG, "地址：服务器: " + h5DownloadUrl);
                            Log.d(TAG, "时间：服务器: " + updatetime);
                            Log.d(TAG, "apk版本号：服务器: " + version);
                            Log.d(TAG, "H5版本：服务器: " + h5Version);

                            // 判断本地是否为最新版本
                            long serverTimeLong = UpdateTimeUtil.getServerTime(updatetime);
                            // Takes the later of the two local times. For example, with saved 1000
                            // and static 2000 the value is 2000, so an H5 update needs a server
                            // time above 2000.
                            long localTimeLong = saveTimeLong > staticTimeLong ? saveTimeLong : staticTimeLong;

                            // 字符串比较
                            String saveH5Updatetime = PrefUtils.getString(ctx, H5_UPDATE_TIME, Constants.H5_UPDATE_TIME_INCODE);
                            Log.d(TAG, "saveH5Updatetime: " + saveH5Updatetime);

                            // 若本地apk版本不是最新版本
                            String versionNames = DeviceUtil.getVersionName(ctx);
                            System.out.println("本地版本名" + versionNames);
                            // Any mismatch in version name, not only an older one, shows the APK
                            // dialog. For example, local "1.2" against server "1.3" shows it. In
                            // that case the H5 check is skipped.
                            if (!DeviceUtil.getVersionName(ctx).equals(version)) {
                                // 在弹窗里显示软件升级的内容
                                showApkUpdate(version);
                            } else if (!saveH5Updatetime.equals(updatetime) && serverTimeLong > localTimeLong) {
                                System.out.println("需要更新h5");
                                // 若服务器的时间大于本地时间戳
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Dialog myDialog = new Dialog(ctx, R.style.MyDialog);
                                        myDialog.setContentView(com.chinamobile.qt.partyschool.R.layout.updateh5_dialog);
                                        myDialog.setCanceledOnTouchOutside(false);
                                        Button btnConfirm = myDialog.findViewById(R.id.confirm);
                                        Button btnCancel = myDialog.findViewById(R.id.cancel);

                                        boolean isInstallorUpdateFirstOpen = PrefUtils.getBoolean(ctx, "isInstallorUpdateFirstOpen", true);
                                        String tempVersionName = PrefUtils.getString(ctx, "tempVersionName", "11");
                                        System.out.println("更新提示-存储的之前的版本号" + tempVersionName);
                                        // 如果不是第一次安装且更新前后的版本号相同，弹窗提示更新
                                        if (!isInstallorUpdateFirstOpen && tempVersionName.endsWith(MyApplication.newVersionName)) {
                                            dialog_full.show();
                                            myDialog.show();
                                            Log.d(TAG, "不是第一次安装，弹窗提示更新h5");
                                        } else {
                                            Log.d(TAG, "第一次安装，之前的版本名：" + tempVersionName + "此时的版本名：" + MyApplication.newVersionName);

                                            downLoadH5(h5DownloadUrl, "正在更新数据");
                                            PrefUtils.putBoolean(ctx, "isInstallorUpdateFirstOpen", false);
                                            PrefUtils.putString(ctx, "tempVersionName", MyApplication.newVersionName);
                                            Log.d(TAG, "第一次安装，更新数据，更新此时的版本名：" + MyApplication.newVersionName);
                                        }

                                        // The listeners are attached in both branches, but they
                                        // only act when the dialog was shown.
                                        btnConfirm.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // web更新
                                                downLoadH5(h5DownloadUrl, "正在下载更新");
                                                myDialog.dismiss();
                                                dialog_full.dismiss();
                                            }
                                        });

                                        btnCancel.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                myDialog.dismiss();
                                                dialog_full.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    } catch (IOException | JsonParseException e1) {
                        e1.printStackTrace();
                    } finally {
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }
                }
            }).start();
        } else {
            Toast.makeText(getApplicationContext(), "当前没有可用网络!请检查网络", Toast.LENGTH_SHORT).show();
        }
        fromWhere = getIntent().getStringExtra("where");
    }

    public void showApkUpdate(final String version) {
        // The dialog is built on the UI thread because callers such as processDate run on a worker
        // thread.
        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 自定义一个dialog布局文件
                final Dialog myDialog = new Dialog(ctx, R.style.MyDialog);
                myDialog.setContentView(com.chinamobile.qt.partyschool.R.layout.updateapk_dialog);
                myDialog.setCanceledOnTouchOutside(false);
                Button btnConfirm = myDialog.findViewById(R.id.confirm);
                Button btnCancel = myDialog.findViewById(R.id.cancel);

                dialog_full.show();
                myDialog.show();

                btnConfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // apk下载链接
                        String apkDownloadUrl = apkDownload_url + version + "/zydjy.apk";

                        System.out.println("apk下载链接" + apkDownloadUrl);
                        downLoadAPK(apkDownloadUrl);
                        myDialog.dismiss();
                        dialog_full.dismiss();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        dialog_full.dismiss();
                    }
                });
            }
        });
    }

    /**
     * 下载apk
     */
    private void downLoadAPK(String apkDownloadUrl) {
        // The download itself is left to UpdateService, which receives the app name and URL as
        // extras.
        Intent intent = new Intent(ctx, UpdateService.class);
        intent.putExtra("Key_App_Name", "zydjy");
        intent.putExtra("Key_Down_Url", apkDownloadUrl);
        ctx.startService(intent);
    }

    /**
     * 下载H5资源
     */
    private void downLoadH5(String h5DownloadUrl, String msg) {
        Log.d(TAG, "h5下载地址" + h5DownloadUrl);
        // Horizontal progress dialog that the back key can cancel but an outside touch cannot.
        final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(msg);
        HttpUtils http = new HttpUtils();
        // HttpUtils downloads the zip to Constants.DOWNLOADH5_TARGET and reports progress through
        // these callbacks.
        http.download(h5DownloadUrl, Constants.DOWNLOADH5_TARGET, new RequestCallBack<File>() {

            @Override
            public void onStart() {
                super.onStart();

                dialog_full.show();
                dialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // total and current are byte counts cast to int, used as the bar's maximum and
                // position.
                dialog.setMax((int) total);
                // 获取当前下载进度
                dialog.setProgress((int) current);
            }

            @Override
            public void onSuccess(final ResponseInfo<File> responseInfo) {
                System.out.println("下载成功");
                // Unzipping runs on a separate thread because it is file I/O. Only after it
                // succeeds are the update time stored and the page reloaded. If the unzip fails,
                // the old time stays, and the next check can offer the update again.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ZipUtil.upZipFile(responseInfo.result, ctx.getFilesDir().getAbsolutePath() + "/yddx");
                            ctx.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "H5保存路径: " + ctx.getFilesDir().getAbsolutePath() + "/yddx");
                                    PrefUtils.putString(ctx, H5_UPDATE_TIME, updatetime);
                                    // Refreshing saveTimeLong lets later checks in this session
                                    // compare the server time against the bundle just applied.
                                    saveTimeLong = UpdateTimeUtil.getSaveTime(updatetime);
                                    Log.d(TAG, "将服务器的h5时间保存H5_UPDATE_TIME:" + updatetime);
                                    reStartApp();
                                }
                            });
                        } catch (ZipException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // The dialogs close as soon as the unzip thread starts, not when it finishes.
                dialog.dismiss();
                dialog_full.dismiss();

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed download is only logged and the dialogs closed. Nothing is stored, so
                // the next check offers the update again.
                Log.e("HttpException", msg);
                dialog.dismiss();
                dialog_full.dismiss();
                Log.d(TAG, "下载失败");
            }
        });

    }

    /**
     * 重新加载更新后的页面
     */
    private void reStartApp() {
        Log.d(TAG, "更新成功重启应用");
        // Reloads the unpacked entry page with a random k rather than restarting the process.
        loadUrl("file://" + ctx.getFilesDir().getAbsolutePath() + "/yddx/index.html?k=" + new Random().nextInt(10000));
    }

    @Override
    public Object onMessage(String id, Object data) {
        // The onReceivedError message carries JSON with errorCode, description and url, which are
        // forwarded to CordovaActivity's onReceivedError.
        if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            try {
                onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            System.out.println("MainActivity,返回键被点击了");

            // A logged-in user must press back twice within 2000 ms. For example, a press at 10000
            // ms shows the toast, a press at 11500 finishes, and a press at 12500 shows the toast
            // again. Without login the activity finishes at once.
            boolean islogin = PrefUtils.getBoolean(ctx, "isLogin", false);
            if (islogin) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Utils.showToast(ctx, "再按一次退出程序", Toast.LENGTH_SHORT);
                    exitTime = System.currentTimeMillis();

                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        // Returns null for every id, whether or not the id was handled.
        return null;
    }
}
