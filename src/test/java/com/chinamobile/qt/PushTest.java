/*
 * Checks push end to end with the app under Robolectric, a moquette broker on port 18830 and the
 * Backend on 8090. setUser over the bridge connects the app and registers the device, and a
 * message on the device's topic becomes a notification. Logout and alerts off take the
 * registration away, and a lost connection comes back. start() launches the app only once both
 * servers are up, and connected() and registered() poll them for the device id.
 */
package com.chinamobile.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import backend.Backend;

import com.chinamobile.qt.utils.DeviceUtil;
import com.chinamobile.qt.utils.PrefUtils;

import io.moquette.broker.Server;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A JSON array whose one element is a string holding the user object, so the plug-in gets the
     * object as text. getUser hands that same object back, as the first test checks.
     */
    private static final String USER = "[\"{\\\"username\\\":\\\"u1\\\",\\\"token\\\":\\\"t1\\\"}\"]";
    private final Server broker = new Server();
    private Backend backend;
    private final Device device = new Device();
    /**
     * Read after launch. The broker lists the app's client under this id, messages go to the topic
     * id + "/message", and the backend keys one registration by it.
     */
    private String id;

    @Before
    public void start() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "18830");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        broker.startServer(config);
        backend = Backend.start(8090, Files.createTempDirectory("backend").toFile());
        device.launch();
        id = DeviceUtil.getDeviceInfo();
    }

    @After
    public void stop() {
        backend.stop();
        broker.stopServer();
    }

    private boolean connected() {
        return broker.listConnectedClients().stream().anyMatch(client -> client.getClientID().equals(id));
    }

    private boolean registered(String user) {
        List<String> platforms = backend.platforms.get(user);
        // Registrations are kept per key, a user name or the device id, as lists of JSON text.
        // With id "x" this looks for "deviceInfoCode":"x" in the list, and a key with no list
        // counts as unregistered.
        return platforms != null && platforms.toString().contains("\"deviceInfoCode\":\"" + id + "\"");
    }

    private void login() {
        device.exec("QtPlugin", "setUser", USER);
        // the app's "mqtt" broadcast: connected and subscribed
        assertTrue(device.idleUntil(() -> shadowOf(device.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "mqtt".equals(intent.getAction()))));
    }

    @Test
    public void loginSubscribesRegistersAndAMessageNotifiesAndOpensTheMessageRoute() throws Exception {
        login();
        assertEquals("OK {\"username\":\"u1\",\"token\":\"t1\"}", device.result(device.exec("QtPlugin", "getUser", "[]")));
        // Login registers under both the user name and the device id, and the device entry carries
        // the token t1.
        assertTrue(device.idleUntil(() -> registered("u1") && registered(id)));
        assertTrue(backend.platforms.get(id).get(0).contains("\"token\":\"t1\""));

        // A second client named server plays the push server. It publishes once at QoS 0 and not
        // retained, so the app must already be subscribed when it does.
        MqttClient server = new MqttClient("tcp://127.0.0.1:18830", "server", new MemoryPersistence());
        server.connect();
        server.publish(id + "/message", "学习通知".getBytes("UTF-8"), 0, false);
        server.disconnect();
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(device.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("移动党校", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("学习通知", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping is replayed by launching MainActivity again with the notification's saved
        // intent, which must open the page at the route ending in to/message.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        device.launch(tapped);
        assertEquals("file:///android_asset/www/index.html#/login/from/native/to/message/arg/none", device.url());
    }

    @Test
    public void startOfALoggedInUserStartsPush() {
        // Only the saved name is set, with no setUser call. The second launch in this test, the
        // one after start()'s, is the one that reads it.
        PrefUtils.putString(device.app, "saveUserName", "u1");
        device.launch();
        assertTrue(device.idleUntil(this::connected));
    }

    @Test
    public void logoutStopsPushAndTellsTheServer() {
        login();
        assertTrue(device.idleUntil(() -> registered("u1")));
        // An empty user object logs out. The default true passed to getBoolean makes a missing
        // isLogin fail the check, so logout must store false.
        device.exec("QtPlugin", "setUser", "[\"{}\"]");
        assertTrue(device.idleUntil(() -> !connected() && !registered("u1")));
        assertFalse(PrefUtils.getBoolean(device.app, "isLogin", true));
    }

    @Test
    public void noticeAlertTellsTheServerCloseThenOpen() {
        login();
        assertTrue(device.idleUntil(() -> registered("u1")));
        device.exec("QtPlugin", "noticeAlert", "[false]");
        assertTrue(device.idleUntil(() -> !registered("u1")));
        device.exec("QtPlugin", "noticeAlert", "[true]");
        assertTrue(device.idleUntil(() -> registered("u1")));
    }

    @Test
    public void everyFifthStartCommandAndALostConnectionReconnect() {
        login();
        // Logout drops the connection, so any later connection can only come from a start command
        // or a reconnect.
        device.exec("QtPlugin", "setUser", "[\"{}\"]");
        assertTrue(device.idleUntil(() -> !connected()));
        // MainActivity's start was the first start command; three ticks make four
        for (int i = 0; i < 3; i++) {
            device.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        }
        // The three ticks' start commands get three seconds to act. Counting MainActivity's start
        // as the first, they are the second to fourth, and none may reconnect. The next tick makes
        // the fifth, which does.
        device.idle(3000);
        assertFalse(connected());
        device.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(device.idleUntil(this::connected));

        // After the broker cuts the client, the app reconnects on its own with no tick.
        broker.disconnectClient(id);
        assertTrue(device.idleUntil(() -> !connected()));
        assertTrue(device.idleUntil(this::connected));
    }
}
