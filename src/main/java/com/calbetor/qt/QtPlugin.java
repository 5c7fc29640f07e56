/*
 * Connects web-page actions to native Android work. execute branches on the action name to do
 * several jobs: store and read preference values, report version and device info, save
 * notification switches, record a login or logout and register push, download a web bundle and
 * unzip it, open an external study app, and pick a new avatar. The static UPDATE_CODE is written
 * by download and then read by the done Runnable passed to it. The callbackContext field is set by
 * changeHead, so onActivityResult can answer that same page call later. initialize must run first,
 * because every preference call uses the context it stores.
 */
package com.calbetor.qt;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.qt.MainActivity;
import com.chinamobile.qt.PhotoActivity;
import com.chinamobile.qt.global.Constants;
import com.chinamobile.qt.myapplication.MyApplication;
import com.chinamobile.qt.utils.DesUtil;
import com.chinamobile.qt.utils.DeviceUtil;
import com.chinamobile.qt.utils.NetworkUtil;
import com.chinamobile.qt.utils.PrefUtils;
import com.chinamobile.qt.utils.ZipUtil;
import com.libs.zxing.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.utils.OKHttpManager;
import com.utils.OkHttpCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class QtPlugin extends CordovaPlugin {
    private CallbackContext callbackContext;       // 回调上下文
    /**
     * Static, so every plugin instance shares it. download writes it just before it calls its done
     * Runnable, and that Runnable reads it to choose the reply.
     */
    protected static int UPDATE_CODE;    //保存下载后返回的状态码
    protected static final int UPDATE_DIALOG = 0;
    protected static final int NO_UPDATE = 1;
    protected static final int NET_ERROR = 2;
    protected static final int URL_ERROR = 3;
    protected static final int JSON_ERROR = 4;
    private static final int INSTALL_APK_CODE = 5;
    /**
     * UPDATE_SUCCESS and UPDATE_FAILED are also the only values toWdStudy returns, so the wdStudy
     * branch switches on them as well.
     */
    protected static final int UPDATE_SUCCESS = 100;
    protected static final int UPDATE_FAILED = 101;
    protected static final int SDCARD_ERROR = 102;
    protected static final int APK_UNISTALL = 103;
    private final String TAG = "QtPlugin";
    private Context context;
    private String url;
    private int serverVer;
    private String localVer;
    private String updateContent;
    private boolean force = false;
    /**
     * Request code sent with the PhotoActivity launch; onActivityResult ignores results that carry
     * any other code.
     */
    private final int REQUEST = 9002;
    /**
     * get和set：设置保存本地数据；
     * getLocalVersion：获取安装包版本号；
     * updateH5：通过下载文件更新h5；
     * update:是否进入应用市场；
     */
    public void initialize (CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context is kept for preferences, toasts and starting activities.
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which
        // enterMainActivity and installApk both add.
        context = cordova.getActivity().getApplicationContext();

    }

    //获取主页已保存的userInfo，并返回
    private String getUser() {
        // Returns the raw string last stored by setUser, or the empty default when nothing has
        // been saved.
        return PrefUtils.getString(context, "userInfo", "");
    }

    /**
     * Holds the token parsed by the latest successful setUser; regeistPush sends it as the bearer
     * credential.
     */
    private String token;
    //保存userInfo，json字符串，解析后保存
    public void setUser(String userInfo) {
        Log.d(TAG, "setUser");
        // The raw string is saved before any parsing, so getUser returns it even when the JSON
        // below fails to parse.
        PrefUtils.putString(context,"userInfo",userInfo);
        // Both an empty object and an empty string count as a logout and take the else branch.
        if (!"{}".equals(userInfo) && !TextUtils.isEmpty(userInfo)) {

            try {

                // getString throws if "username" or "token" is missing. The catch then leaves the
                // login flags and token at their earlier values, while "userInfo" already holds
                // the new string.
                JSONObject userObj = new JSONObject(userInfo);

                //获取到userName
                String userName = userObj.getString("username");
                token = userObj.getString("token");

                PrefUtils.putString(context,"saveToken", token);

                System.out.println("登陆传递过来的userName:"+userName);

                PrefUtils.putBoolean(context, "isLogin", true);
                PrefUtils.putString(context,"saveUserName", userName);

                // userName is reused here to hold the device info string. From this point it is
                // the identifier used to register push, not the login name.
                userName = DeviceUtil.getDeviceInfo();
                // Push is registered only when the alert switch is on. The switch defaults to true
                // when it has never been saved.
                boolean notifyState = PrefUtils.getBoolean(context,Constants.NOTIFY_ALERT,true);
                if(notifyState){
                    //注册消息推送
                    MainActivity.ctx.startPush(userName);

                    //注册作项系发布的推送
                    regeistPush(token, userName);

                    //请求党建接口，开启消重推送
                    MainActivity.ctx.tellDJServiceOpen();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            //后台关闭消息推送
            boolean notifyState = PrefUtils.getBoolean(context,Constants.NOTIFY_ALERT,true);
            if(notifyState){
                System.out.println("点击退出登录关闭推送");
                MainActivity.ctx.stopPush("");
                //请求党建接口，关闭消重推送
                MainActivity.ctx.tellDJServiceClose();
            }

            PrefUtils.putString(context,"saveUserName","");
            PrefUtils.putBoolean(context, "isLogin", false);
            PrefUtils.putString(context,"saveToken","");
        }
    }

    /**
     * Branches on the action name and returns true whenever it completes normally. Some branches
     * reply at once, some reply from Cordova's thread pool, and save, update, noticeAlert,
     * noticeSound, noticeVibrate and setUser never call the callback. A JSONException from a
     * required argument propagates out of this method.
     */
    public boolean execute(String action, CordovaArgs args,
                           CallbackContext callbackContext) throws JSONException {
        if ("save".equals(action)) {
            System.out.println("save被调用");
            // The write runs on the thread pool, so a get sent straight after may still read the
            // previous value.
            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    // optString yields an empty string for a missing argument, so a save with no
                    // arguments stores "" under the "" key.
                    String key = args.optString(0);
                    String value = args.optString(1);
                    saveDate(key, value);

                }
            });

        } else if ("get".equals(action)) {
            System.out.println("get被调用");
            String key = args.optString(0);
            System.out.println("get被调用key："+key);
            // Reads through MyApplication.ctx, the same context saveDate writes with, so get and
            // save use one store.
            String values = PrefUtils.getString(MyApplication.ctx, key,"");
            System.out.println("返回的values:"+values);
            callbackContext.success(values);
        } else if ("getLocalVersion".equals(action)) {
            JSONObject json = new JSONObject();
            String localVer = DeviceUtil.getVersionName(context);
            // An empty version name from DeviceUtil counts as failure and produces an error with
            // code 107.
            if(localVer.equals("")) {
                json.put("code", 107);
                json.put("msg", "获取本地版本号失败");
                callbackContext.error(json);
            }else{
                System.out.println("返回的应用版本号："+localVer);
                json.put("localVer",localVer);
                json.put("platform",  "android");
                callbackContext.success(json);
            }
        } else if("update".equals(action)){
            // getString throws if no first argument is given; checkUpade then compares the
            // installed version with the stored server version.
            String downloadUrl = args.getString(0);
            System.out.println("李工传过来的url"+downloadUrl);
            checkUpade();
        }else if(action.equals("updateH5")){
            System.out.println("下载更新h5代码");
            String url = args.getString(0);
            System.out.println("下载更新h5地址："+url);
            // The Runnable runs after download finishes. It turns the shared UPDATE_CODE into a
            // success or error reply for this call.
            download(url, Constants.DOWNLOADH5_TARGET, new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject();
                        // Only four codes get a reply. If UPDATE_CODE holds any other value, the
                        // page gets no answer.
                        switch (UPDATE_CODE){
                            case UPDATE_SUCCESS:
                                callbackContext.success("更新成功");
                                // After replying, MainActivity is started again in a new task, so
                                // the page reloads.
                                enterMainActivity();
                                break;
                            case UPDATE_FAILED:
                                obj.put("code",UPDATE_CODE);
                                obj.put("msg","下载失败");
                                callbackContext.error(obj);
                                break;
                            case SDCARD_ERROR:
                                obj.put("code",UPDATE_CODE);
                                obj.put("msg","SD卡未挂载");
                                callbackContext.error(obj);
                                break;
                            case 104:
                                obj.put("code",UPDATE_CODE);
                                obj.put("msg","SD卡存储空间不足");
                                callbackContext.error(obj);
                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if("noticeAlert".equals(action)){
            final boolean alert = args.getBoolean(0);
            // The switch is saved before the background call, so a getAlertStatus sent right after
            // already sees the new value.
            PrefUtils.putBoolean(context,Constants.NOTIFY_ALERT,alert);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if(alert){
                        MainActivity.ctx.tellDJServiceOpen();
                    }else{
                        MainActivity.ctx.tellDJServiceClose();

                    }
                }
            });

        } else if("noticeSound".equals(action)){
            boolean sound = args.getBoolean(0);
            PrefUtils.putBoolean(context,Constants.NOTIFY_VOICE,sound);
        } else if("noticeVibrate".equals(action)){
            System.out.println("noticeVibrat被调用");
            boolean vibrate = args.getBoolean(0);
            PrefUtils.putBoolean(context,Constants.NOTIFY_VIBRATE,vibrate);
        }else if("getAlertStatus".equals(action)){
            System.out.println("getAlertStatus被调用");
            // Each switch defaults to true when unset, the same default setUser uses for the alert
            // switch.
            boolean noticeAlert = PrefUtils.getBoolean(context,Constants.NOTIFY_ALERT,true);
            boolean noticeSound = PrefUtils.getBoolean(context,Constants.NOTIFY_VOICE,true);
            boolean noticeVibrate = PrefUtils.getBoolean(context,Constants.NOTIFY_VIBRATE,true);
            final JSONObject obj = new JSONObject();
            obj.put("alert", noticeAlert);
            obj.put("sound",noticeSound);
            obj.put("vibrate",noticeVibrate);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(obj);

                }
            });
        }else if("getUser".equals(action)){
            System.out.println("getUser被调用");
            String userInfo = getUser();
            callbackContext.success(userInfo);
        }else if("setUser".equals(action)){

           // If the first argument is missing or not a string, setUser("") runs, which takes the
           // logout path.
           cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    String userInfo;
                    try {
                        userInfo = args.getString(0);
                        setUser(userInfo);
                    } catch (JSONException e) {
                        setUser("");
                    }

                }
            });

        }else if("getDeviceInfo".equals(action)){
            System.out.println("getDeviceInfo被调用");
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(DeviceUtil.getDeviceInfo());
                }
            });

        }else if("wdStudy".equals(action)){

            JSONObject errorObj=new JSONObject();
            // These getString calls sit outside the try below, so a missing field throws out of
            // execute before any reply is sent.
            JSONObject obj = args.getJSONObject(0);
            String number=obj.getString("number");
            String province =obj.getString("province");
            String prefectureID =obj.getString("prefectureID");
            System.out.println("李工传递过来的专区id"+prefectureID);

            // One specific area id is swapped for another before it goes into the encrypted
            // string.
            if(prefectureID.equals("5030354")){
                prefectureID="40700120";
            }
            System.out.println("专区id"+prefectureID);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String time=formatter.format(curDate);
            // The plain string is comma-joined in a fixed order: province, number, the time as
            // yyyy-MM-dd HH:mm:ss, the literal QT, then the area id.
            String str =  province + "," + number + "," + time + ",QT," +prefectureID;

            System.out.println("加密字符串："+str);

            try {
                // Any failure from DesUtil, or from toWdStudy, lands in the catch below and is
                // reported with code 103.
                String encrypts = DesUtil.encrypt(str, "CHANGEME");
                System.out.println("加密后字符串："+encrypts);
                // toWdStudy starts the external activity on the calling thread; only the reply is
                // handed to the thread pool.
                final int study = toWdStudy(encrypts);

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // toWdStudy returns only these two codes, so the default case is never
                        // reached with its results.
                        switch (study){
                            case UPDATE_SUCCESS: callbackContext.success("跳转成功");
                                break;
                            case UPDATE_FAILED:
                                try {
                                    // The page receives code 100 here as an error. That is the
                                    // same number as UPDATE_SUCCESS, so the page must tell them
                                    // apart by success or error.
                                    errorObj.put("code",100);
                                    errorObj.put("msg","未安装最新版网大手机学堂");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callbackContext.error(errorObj);
                                break;
                            default:break;
                        }
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
                errorObj.put("code",103);
                errorObj.put("msg","跳转不成功，请检查网络，json字符串是否正确");
                callbackContext.error(errorObj);
            }

        }else if("changeHead".equals(action)){
            // This call's context is kept for onActivityResult. A second changeHead before a
            // result arrives replaces it, and the first call then gets no answer.
            this.callbackContext = callbackContext;
            Toast.makeText(context, "修改头像", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, PhotoActivity.class);
            // Passing this plugin makes Cordova send the activity's result to this plugin's
            // onActivityResult.
            cordova.startActivityForResult(this, intent, REQUEST);
        }
        return true;
    }
    //保存数据到SharedPreferences
    private void saveDate(String key,String value) {
        System.out.println("saveDate"+key+"---"+value);
        PrefUtils.putString(MyApplication.ctx,key, value);
    }

    //检测更新
    private void checkUpade(){
        //进行更新操作
        String localApkVersion = DeviceUtil.getVersionName(context);
        // The server version is read from a preference written elsewhere. It defaults to the local
        // version, so when nothing is stored the two match and only the toast appears.
        String serverApkVersion = PrefUtils.getString(context, "server_apk_version", localApkVersion);
        System.out.println("localApkVersion"+localApkVersion);
        System.out.println("serverApkVersion"+serverApkVersion);
        // This is a plain string comparison, not a numeric one. "1.2" against "1.10" counts as
        // different and shows the update prompt, whichever version is newer.
        if(!localApkVersion.equals(serverApkVersion)){

            MainActivity.ctx.showApkUpdate(serverApkVersion);

        } else{
            Toast.makeText(context, "您已经安装了最新版本!", Toast.LENGTH_SHORT).show();
        }
    }


    //从清单文件中取出versionCode
    private int getVersionCode() {
        // Returns 0 when the package lookup fails.
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void enterMainActivity(){

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //取网络中的文件包覆盖本地web包
    protected void download(String url, String target, final Runnable done) {

        //Environment.getExternalStorageState()检索设备的外部存储媒体的当前状态
        // MEDIA_MOUNTED 外部存储媒体装载，并且至少在工作状态读-写访问
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            UPDATE_CODE = SDCARD_ERROR;
            done.run();
        } else {
            System.out.println("准备开始下载");
            HttpUtils http = new HttpUtils();

            // xUtils saves the response at target and reports progress and the result through the
            // callbacks below.
            http.download(url, target, new RequestCallBack<File>() {

                @Override
                public void onStart() {
                    super.onStart();
                    System.out.println("开始下载");
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    System.out.println("正在下载");
                }

                @Override
                public void onSuccess(final ResponseInfo<File> info) {
                    System.out.println("下载完成");
                    System.out.println("info:"+info+"info.result"+info.result);
                    // Success is set before unzipping. An unzip failure overwrites it with
                    // UPDATE_FAILED before done reads it.
                    UPDATE_CODE = UPDATE_SUCCESS;
                    // The branch is chosen by the suffix of the saved file's path. A file ending
                    // in neither ".zip" nor ".apk" gets no further handling.
                    if (info.result.toString().endsWith(".zip")) {
                        // Unzipping runs on a new thread rather than the callback thread, so done,
                        // and with it the page reply, runs on that thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Extracts into the "yddx" folder under the app's internal
                                    // files directory.
                                    ZipUtil.upZipFile(info.result, context.getFilesDir().getAbsolutePath() + "/yddx");
                                    // The preference write and toast are posted to the UI thread.
                                    // They may therefore run after done.run has already replied.
                                    MainActivity.ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            System.out.println(context.getFilesDir().getAbsolutePath() + "/yddx/index.html");

                                            // Stores the default unzip path under "path"; this
                                            // happens only after extraction completes without an
                                            // exception.
                                            PrefUtils.putString(context, "path",Constants.UNZIP_DEFAULT_PATH);
                                            Toast.makeText(context, "下载更新完成，请重新打开应用", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (ZipException e) {
                                    e.printStackTrace();
                                    UPDATE_CODE = UPDATE_FAILED;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    UPDATE_CODE = UPDATE_FAILED;
                                }
                                done.run();
                            }
                        }).start();
                    }
                    else if (info.result.toString().endsWith(".apk")) {
                        //安装操作
                        installApk(info.result);
                    }


                }

                @Override
                public void onFailure(HttpException error, String message) {
                    System.out.println("下载失败");
                    // On failure, the code is set, MainActivity is restarted, and then done sends
                    // the error reply.
                    UPDATE_CODE = UPDATE_FAILED;
                    enterMainActivity();
                    done.run();
                }
            });

        }

    }

    //安装下载之后的apk的方法
    protected void installApk(File file) {
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A file Uri with the package-archive MIME type lets the system installer pick the file
        // up.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Reads in 1024-byte chunks until read returns -1, then decodes all the bytes with the
     * platform default charset.
     */
    public String streamToStr(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        String result = bos.toString();

        is.close();
        bos.close();

        return result;
    }


    /**
     * Opens one named activity of an external app. The extra "DJJump" carries WDAPP_URL followed
     * by the encrypted string. If no such activity exists, it shows the install prompt and returns
     * UPDATE_FAILED; otherwise it returns UPDATE_SUCCESS.
     */
    public int toWdStudy(String date) {
        System.out.println("测试网大apptoWdStudy1");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        ComponentName cn = new ComponentName(Constants.WDAPP, Constants.WDAPP_TAEGET_ACTIVITY);
        intent.setComponent(cn);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();
        bundle.putString("DJJump", Constants.WDAPP_URL + date);

        intent.putExtras(bundle);

        System.out.println("测试网大apptoWdStudy2");
        try {
            MainActivity.ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showUpdateDialog("请安装最新版本的网大手机学堂!");
            return UPDATE_FAILED;
        }
        return UPDATE_SUCCESS;

    }

    /**
     * The prompt line depends on NetworkUtil.getNetworkType: 1 gives the WiFi text, 0 the non-WiFi
     * text, and any other value the no-network text.
     */
    private void showUpdateDialog(String notify){
        final Dialog myDialog = new Dialog(MainActivity.ctx, R.style.MyDialog);
        myDialog.setContentView(com.chinamobile.qt.partyschool.R.layout.download_dialog);
        TextView tvShow = myDialog.findViewById(com.chinamobile.qt.partyschool.R.id.tv);
        TextView wdText = myDialog.findViewById(com.chinamobile.qt.partyschool.R.id.tv_wd);
        wdText.setText(notify);
        int networkType = NetworkUtil.getNetworkType();
        if(networkType == 1){
            tvShow.setText("当前是WiFi环境，是否下载安装");
        }else if(networkType == 0){
            tvShow.setText("当前非WiFi环境，是否下载安装!");
        }else{
            tvShow.setText("当前没有网络，是否下载安装!");
        }

        // Touching outside the dialog does not close it, so the user must press confirm or cancel.
        myDialog.setCanceledOnTouchOutside(false);//设置点击Dialog外部不消失
        Button btnConfirm = myDialog.findViewById(R.id.confirm);
        Button btnCancel = myDialog.findViewById(R.id.cancel);
        myDialog.show();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //打开下载页面
                downloadAPK(Constants.DOWNLOAD_WDAPP);

                myDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myDialog.dismiss();

            }
        });

    }

    //打开下载页面
    protected void downloadAPK(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // Plain ACTION_VIEW on the parsed URL. If no app can handle it, startActivity throws
        // ActivityNotFoundException.
        Uri downloadUrl = Uri.parse(url);
        intent.setData(downloadUrl);
        MainActivity.ctx.startActivity(intent);
    }

    private void regeistPush(String token,String userName){
        String json = "";
        String push = "";
        // The base URL comes from MainActivity.server_url, falling back to the test URL when that
        // is empty. It is joined directly to "api/user_platforms/", so the base must end with a
        // slash.
        if(!TextUtils.isEmpty(MainActivity.server_url)){
            push = MainActivity.server_url;
        }else {
            push = Constants.SERVER_TEST_URL;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("platformType","android");
            jsonObj.put("deviceInfoCode",userName);
            jsonObj.put("identifier","message");
            // If building the JSON fails, the request body stays an empty string.
            json= jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON,json);
        // POSTs the platform record with the bearer token; the path ends with the device info
        // string passed in as userName.
        Request request = new Request.Builder()
                .addHeader("Authorization","Bearer "+token)
                .post(requestBody)
                .url(push+"api/user_platforms/"+userName)
                .build();

        // The request is asynchronous. Its outcome is only logged, and nothing is sent back to the
        // page.
        OKHttpManager.getInstance().enqueue(request, new OkHttpCallBack() {
            @Override
            public void onError(Call call, Exception e) {
                Log.e(TAG, "onError: " +e.toString());
            }

            @Override
            public void onResponse(Object response) {
                Log.d(TAG, "onResponse: "+response.toString());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // resultCode is not checked; a null intent alone decides the error reply with 0.
        if(requestCode==REQUEST){
            if(intent!=null){

                final String headUrlSquare = intent.getStringExtra("square");
                Toast.makeText(context, "onActivityResult"+headUrlSquare, Toast.LENGTH_SHORT).show();
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Replies with the "square" extra, which is null when the activity did not
                        // set it.
                        callbackContext.success(headUrlSquare);
                    }
                });
            }else{
                callbackContext.error(0);
            }
        }
    }

}
