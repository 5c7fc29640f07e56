/*
 * Robolectric checks of QtPlugin bridge actions on a launched app (save and get, local version,
 * device id and notification switches). It also covers the H5 update helpers ZipUtil and
 * UpdateTimeUtil, which run without launching.
 */
package com.chinamobile.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chinamobile.qt.global.Constants;
import com.chinamobile.qt.utils.UpdateTimeUtil;
import com.chinamobile.qt.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * Only the bridge tests call this; the helper tests create no Device.
     */
    private Device launched() {
        Device device = new Device();
        device.launch();
        return device;
    }

    @Test
    public void saveThenGet() {
        Device device = launched();
        device.exec("QtPlugin", "save", "[\"k\",\"v\"]");
        // The pause gives save time to finish before get reads the value back.
        device.idle(300);
        assertEquals("OK v", device.result(device.exec("QtPlugin", "get", "[\"k\"]")));
    }

    @Test
    public void localVersionIsTheManifests() {
        Device device = launched();
        // The answer pairs the app's versionName with a fixed platform.
        assertEquals("OK {\"localVer\":\"1.0.2\",\"platform\":\"android\"}",
                device.result(device.exec("QtPlugin", "getLocalVersion", "[]")));
    }

    @Test
    public void deviceInfoIsTheDevicesId() {
        Device device = launched();
        String id = device.result(device.exec("QtPlugin", "getDeviceInfo", "[]"));
        // The same answer on two calls shows the id is stable.
        assertEquals(id, device.result(device.exec("QtPlugin", "getDeviceInfo", "[]")));
        // The id may contain no '/', '+' or '#', which have special meaning in MQTT topics.
        assertTrue(id, id.matches("OK [^/+#]+"));
    }

    @Test
    public void notificationSettingsDefaultTrueAndReadBack() {
        Device device = launched();
        // Switches that were never set read as true.
        assertEquals("OK {\"alert\":true,\"sound\":true,\"vibrate\":true}",
                device.result(device.exec("QtPlugin", "getAlertStatus", "[]")));
        // Each switch is turned off separately, and the combined status reflects all three.
        device.exec("QtPlugin", "noticeSound", "[false]");
        device.exec("QtPlugin", "noticeVibrate", "[false]");
        device.exec("QtPlugin", "noticeAlert", "[false]");
        assertEquals("OK {\"alert\":false,\"sound\":false,\"vibrate\":false}",
                device.result(device.exec("QtPlugin", "getAlertStatus", "[]")));
    }

    @Test
    public void zipWithFolderUnpacksWhole() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "yddx.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Folder entries, an empty folder and a nested file exercise both branches of
            // upZipFile.
            out.putNextEntry(new ZipEntry("qt/"));
            out.putNextEntry(new ZipEntry("qt/empty/"));
            out.putNextEntry(new ZipEntry("qt/config.json"));
            out.write("{}".getBytes());
            // A root-level file with no folder entry of its own.
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>".getBytes());
        }
        // The target folder does not exist yet; extraction creates it.
        ZipUtil.upZipFile(zip, dir + "/yddx");
        assertEquals("{}", new String(Files.readAllBytes(new File(dir, "yddx/qt/config.json").toPath())));
        assertEquals("<html>", new String(Files.readAllBytes(new File(dir, "yddx/index.html").toPath())));
        // An empty folder entry still becomes a directory.
        assertTrue(new File(dir, "yddx/qt/empty").isDirectory());
    }

    @Test
    public void bundledH5TimeAgainstSavedTimes() {
        long bundled = UpdateTimeUtil.getLocalTime();
        // The same string gives the same milliseconds through either entry point.
        assertEquals(UpdateTimeUtil.getServerTime(Constants.H5_UPDATE_TIME_INCODE), bundled);
        // Lenient parsing rolls month 00 and day 00 back before the epoch, which is still earlier
        // than the bundled time.
        assertTrue(UpdateTimeUtil.getSaveTime("1970-00-00 00:00:00") < bundled);
        // One second either side of the bundled time, so both directions of the comparison are
        // covered.
        assertTrue(UpdateTimeUtil.getSaveTime("2017-06-15 11:59:59") < bundled);
        assertTrue(UpdateTimeUtil.getSaveTime("2017-06-15 12:00:01") > bundled);
    }
}
