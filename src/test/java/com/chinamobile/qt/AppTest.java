/*
 * Robolectric checks of logging, crash recording, the wdStudy bridge call and exiting. The log
 * test drives LogUtils against a local Backend and changes the static LogConfig thresholds between
 * steps. The crash test puts a recording handler in front of CrashHandler.init. The bridge tests
 * launch the app through Device, call plugin actions by name with JSON arguments, and compare the
 * "OK" or "ERROR" text answer.
 */
package com.chinamobile.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import backend.Backend;

import com.chinamobile.qt.global.Constants;
import com.chinamobile.qt.log.LogConfig;
import com.chinamobile.qt.log.LogUtils;
import com.chinamobile.qt.partyschool.R;
import com.chinamobile.qt.utils.PrefUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A one-student argument for wdStudy; its province and number reappear in the encrypted jump
     * text.
     */
    private static final String STUDENT = "[{\"number\":\"13800000000\",\"province\":\"bj\",\"prefectureID\":\"5030354\"}]";
    private final Device device = new Device();

    /**
     * Matches on the start of the message because an entry with a throwable has its stack appended
     * after the message.
     */
    private static boolean onConsole(String msg) {
        return ShadowLog.getLogsForTag("T").stream().anyMatch(log -> log.msg.startsWith(msg));
    }

    @Test
    public void logUtilsConsoleFileAndUploadByLevel() throws Exception {
        // Port 8090 matches LogConfig's default UploadUrl, so uploads land in backend.logs.
        Backend backend = Backend.start(8090, Files.createTempDirectory("backend").toFile());
        File file = new File(device.app.getFilesDir(), "log/log.txt");
        // LogConfig fields are static, so the test sets all four itself rather than relying on
        // what another test left.
        LogConfig.LogLevel = Log.INFO;
        LogConfig.SaveFileLevel = Log.WARN;
        LogConfig.UploadLevel = Log.ERROR;
        LogConfig.UploadSwitch = false;
        LogUtils.d("T", "d0");
        LogUtils.e("T", "e0");
        // DEBUG is below the INFO console level, and ERROR is above it.
        assertFalse(onConsole("d0"));
        assertTrue(onConsole("e0"));
        // With UploadSwitch off, nothing is saved, not even the ERROR line.
        assertFalse(file.exists());

        LogConfig.UploadSwitch = true;
        LogUtils.i("T", "i1");
        LogUtils.w("T", "w1");
        LogUtils.e("T", "e1", new IllegalStateException("boom"));
        // This VERBOSE call with true is expected in the file and the upload but not on the
        // console, although it is below all three thresholds.
        LogUtils.v("T", "v1", true);
        String saved = new String(Files.readAllBytes(file.toPath()));
        assertFalse(saved, saved.contains("i1"));
        // The file should hold w1, e1 with its stack, and v1, each after a timestamp and a level
        // letter. i1 is absent because INFO is below SaveFileLevel WARN.
        assertTrue(saved, saved.matches("(?s).* W w1\n.* E e1\njava.lang.IllegalStateException: boom\n.* V v1\n"));
        assertFalse(onConsole("v1"));
        // Uploads are asynchronous, so the test idles until two arrive: e1, since ERROR meets
        // UploadLevel, and v1. w1 is below ERROR.
        assertTrue(device.idleUntil(() -> backend.logs.size() == 2));
        assertTrue(backend.logs.stream().anyMatch(log -> log.matches("(?s).* E e1\njava.lang.IllegalStateException: boom\n.*")));
        assertTrue(backend.logs.stream().anyMatch(log -> log.endsWith(" V v1")));
        backend.stop();
    }

    @Test
    public void uncaughtExceptionIsRecordedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The default handler here is expected to be the CrashHandler singleton already, as the
        // identity check after init requires.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This recording handler becomes the predecessor that init remembers, so the hand-off can
        // be observed.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        com.chinamobile.qt.myapplication.CrashHandler.getInstance().init(device.app);
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        thread.start();
        // join returns only after the handler has run, because the uncaught exception is
        // dispatched on the dying thread.
        thread.join();
        assertEquals("crash", handedOn.get(0).getMessage());
        File[] crashes = new File(device.app.getFilesDir(), "crash").listFiles();
        String record = new String(Files.readAllBytes(crashes[0].toPath()));
        // The record should hold the version, expected as 1.0.2 (the value getLocalVersion reports
        // in PluginTest), and the stack.
        assertTrue(record, record.contains("version: 1.0.2") && record.contains("java.lang.IllegalStateException: crash"));
    }

    @Test
    public void wdStudyStartsTheLearningAppWithTheEncryptedJump() throws Exception {
        device.launch();
        // With checkActivities on, startActivity fails for an activity the shadow package manager
        // cannot resolve; that is how the installed and missing cases differ.
        shadowOf(device.app).checkActivities(true);
        ComponentName splash = new ComponentName(Constants.WDAPP, Constants.WDAPP_TAEGET_ACTIVITY);
        // Registers the target activity with a VIEW/DEFAULT filter so that it resolves as
        // installed.
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(splash);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(splash, filter);
        assertEquals("OK 跳转成功", device.result(device.exec("QtPlugin", "wdStudy", STUDENT)));
        Intent jump = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Constants.WDAPP_TAEGET_ACTIVITY, jump.getComponent().getClassName());
        String url = jump.getStringExtra("DJJump");
        assertTrue(url, url.startsWith(Constants.WDAPP_URL));
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Decrypts the text after the URL prefix with the same DES/ECB/PKCS5 scheme that DesUtil
        // uses.
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("CHANGEME".getBytes())));
        String plain = new String(des.doFinal(Base64.decode(url.substring(Constants.WDAPP_URL.length()), Base64.DEFAULT)), "UTF-8");
        // Comma-separated payload: province, number, a timestamp, then two fixed fields.
        assertTrue(plain, plain.matches("bj,13800000000,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,QT,40700120"));
    }

    @Test
    public void wdStudyWithoutTheAppAnswers100AndOffersTheDownload() {
        device.launch();
        shadowOf(device.app).checkActivities(true);
        // With no target activity registered, the answer is code 100 and a download dialog
        // appears.
        assertEquals("ERROR {\"code\":100,\"msg\":\"未安装最新版网大手机学堂\"}", device.result(device.exec("QtPlugin", "wdStudy", STUDENT)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请安装最新版本的网大手机学堂!", ((TextView) dialog.findViewById(R.id.tv_wd)).getText().toString());
        // Turned off so the download intent is recorded even though no activity handles it.
        shadowOf(device.app).checkActivities(false);
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(Constants.DOWNLOAD_WDAPP, shadowOf(device.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAsksTwiceWhenLoggedIn() {
        // Stored before launch so that the activity starts logged in.
        PrefUtils.putBoolean(device.app, "isLogin", true);
        device.launch();
        device.result(device.exec("CoreAndroid", "exitApp", "[]"));
        // The first exitApp only warns with a toast; only the second finishes the activity.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(device.activity.isFinishing());
        device.result(device.exec("CoreAndroid", "exitApp", "[]"));
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void exitFinishesAtOnceWhenLoggedOut() {
        // Without the isLogin flag a single exitApp finishes the activity.
        device.launch();
        device.result(device.exec("CoreAndroid", "exitApp", "[]"));
        assertTrue(device.activity.isFinishing());
    }
}
