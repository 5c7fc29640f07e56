/*
 * Checks the update flow against the Backend on 8090, which serves a temporary folder holding
 * yddx.zip and a version.json that each test writes. A newer app version raises the APK dialog and
 * ends in the installer, and a newer H5 update time raises the content dialog and reloads the
 * unzipped page. The QtPlugin calls update and updateH5 answer with toasts and callback results.
 * Each test writes version.json before launching, because the dialogs follow from the launch
 * alone; the installed version is 1.0.2, as the same-version test shows.
 */
package com.chinamobile.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.chinamobile.qt.global.Constants;
import com.chinamobile.qt.partyschool.R;
import com.chinamobile.qt.utils.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private File folder;
    private Backend backend;
    private final Device device = new Device();

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("backend").toFile();
        // The archive holds a directory entry before index.html, so unzipping must cope with
        // folders. index.html ends up at files/yddx/index.html.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "yddx.zip")))) {
            zip.putNextEntry(new ZipEntry("qt/"));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>new</html>".getBytes());
        }
        backend = Backend.start(8090, folder);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private void version(String version, String updatetime) throws Exception {
        Files.write(new File(folder, "version.json").toPath(), ("{\"android\":{\"version\":\"" + version
                + "\",\"updatetime\":\"" + updatetime + "\",\"url\":\"http://127.0.0.1:8090/yddx.zip\"}}").getBytes());
    }

    /** The message of the update dialog on screen. */
    private String dialogText() {
        // Waits for a dialog that is showing, then takes the message from the first child of the
        // content view's first child. The dialog's layout must keep its message TextView in that
        // place, or the casts fail.
        assertTrue(device.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    @Test
    public void newerApkRaisesItsDialogAndUpdateServiceOpensTheInstaller() throws Exception {
        // Version 1.0.3 is above the installed 1.0.2, while the H5 time equals the one built into
        // the app, so only the APK is newer.
        version("1.0.3", Constants.H5_UPDATE_TIME_INCODE);
        new File(folder, "1.0.3").mkdir();
        // The download must fetch this file: the installer's data URI points at the local copy,
        // whose content must read apk.
        Files.write(new File(folder, "1.0.3/zydjy.apk").toPath(), "apk".getBytes());
        device.launch();
        assertEquals("发现新版本，是否下载安装？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(device.idleUntil(() -> shadowOf(device.app).peekNextStartedActivity() != null));
        Intent install = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test
    public void newerH5RaisesItsDialogAndConfirmReloadsFromFiles() throws Exception {
        // Same version but a later H5 time, so only the content is newer.
        version("1.0.2", "2030-01-01 00:00:00");
        PrefUtils.putBoolean(device.app, "isInstallorUpdateFirstOpen", false);
        PrefUtils.putString(device.app, "tempVersionName", "1.0.2");
        device.launch();
        assertEquals("发现新的内容，是否更新？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Only this prefix is compared, because the k query value follows it.
        String page = "file://" + device.app.getFilesDir() + "/yddx/index.html?k=";
        assertTrue(device.idleUntil(() -> device.url().startsWith(page)));
        assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(device.app.getFilesDir(), "yddx/index.html").toPath())));
        assertEquals("2030-01-01 00:00:00", PrefUtils.getString(device.app, "h5_update_time", ""));
    }

    @Test
    public void pluginUpdateWithTheSameVersionSaysLatest() throws Exception {
        version("1.0.2", Constants.H5_UPDATE_TIME_INCODE);
        device.launch();
        // At version 1.0.2, update with an empty argument only shows a toast.
        device.exec("QtPlugin", "update", "[\"\"]");
        assertEquals("您已经安装了最新版本!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pluginUpdateH5UnzipsIntoFiles() throws Exception {
        version("1.0.2", Constants.H5_UPDATE_TIME_INCODE);
        device.launch();
        String callbackId = device.exec("QtPlugin", "updateH5", "[\"http://127.0.0.1:8090/yddx.zip\"]");
        // The OK comes back as the call's result, and the finished toast is awaited separately.
        // The unzip location is saved under path as Constants.UNZIP_DEFAULT_PATH.
        assertEquals("OK 更新成功", device.result(callbackId));
        assertTrue(device.idleUntil(() -> "下载更新完成，请重新打开应用".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(device.app.getFilesDir(), "yddx/index.html").toPath())));
        assertEquals(Constants.UNZIP_DEFAULT_PATH, PrefUtils.getString(device.app, "path", ""));
    }

    @Test
    public void pluginUpdateH5AnswersItsOwnDownloadsFailure() throws Exception {
        version("1.0.2", Constants.H5_UPDATE_TIME_INCODE);
        device.launch();
        // Two calls in a row: the second asks for a file the backend does not have. Its failure,
        // code 101, must arrive on its own callback id after the first call's OK.
        assertEquals("OK 更新成功", device.result(device.exec("QtPlugin", "updateH5", "[\"http://127.0.0.1:8090/yddx.zip\"]")));
        assertEquals("ERROR {\"code\":101,\"msg\":\"下载失败\"}",
                device.result(device.exec("QtPlugin", "updateH5", "[\"http://127.0.0.1:8090/missing.zip\"]")));
    }

    @Test
    public void versionJsonThatIsNotTheVersionsLeavesTheAppRunning() throws Exception {
        // An unparseable body, an empty one and JSON without an android entry. The app is
        // relaunched for each, and a file named crash in the files folder is taken as the sign
        // that it crashed.
        for (String body : new String[] {"not json", "", "{\"ios\":{}}"}) {
            Files.write(new File(folder, "version.json").toPath(), body.getBytes());
            device.launch();
            device.idle(1000);
            assertTrue(body, !new File(device.app.getFilesDir(), "crash").exists());
        }
    }

    @Test
    public void pluginUpdateH5WithoutStorageAnswers102() throws Exception {
        version("1.0.2", Constants.H5_UPDATE_TIME_INCODE);
        device.launch();
        // Storage is unmounted after launch, undoing the mount Device set up, so only the updateH5
        // call meets it and answers code 102.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("ERROR {\"code\":102,\"msg\":\"SD卡未挂载\"}",
                device.result(device.exec("QtPlugin", "updateH5", "[\"http://127.0.0.1:8090/yddx.zip\"]")));
    }
}
