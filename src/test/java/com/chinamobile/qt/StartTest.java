/*
 * Checks what MainActivity shows and starts at launch. With no H5 update time saved it loads the
 * bundled asset page, starts the MQTT service first and holds one bound connection. Once a saved
 * time newer than the app's own and a page under files/yddx both exist, it loads that page
 * instead.
 */
package com.chinamobile.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.chinamobile.qt.utils.PrefUtils;
import com.velvatix.paho.MQTTService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bundledPageWhileSavedH5IsOlderAndServiceStartedAndBound() {
        Device device = new Device();
        device.launch();
        assertTrue(device.url(), device.url().startsWith("file:///android_asset/www/index.html?k="));
        Intent started = device.startedServices.get(0);
        assertEquals(MQTTService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
    }

    @Test
    public void downloadedPageOnceSavedH5IsNewer() throws Exception {
        Device device = new Device();
        File page = new File(device.app.getFilesDir(), "yddx/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html></html>".getBytes());
        // Saved before launch, since the start page is chosen during launch.
        PrefUtils.putString(device.app, "h5_update_time", "2017-06-16 12:00:00");
        device.launch();
        assertEquals("file://" + page.getAbsolutePath(), device.url());
    }
}
