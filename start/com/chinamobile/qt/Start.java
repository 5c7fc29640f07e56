/*
 * Runs the app interactively. main brings up an MQTT broker on the port of mqtt.host and the
 * Backend on 8090 with the files under stubs/server/files. It then runs run() through JUnit so
 * that Robolectric sets up Android, prints any failure traces, stops both servers and exits with 0
 * or 1. run() launches the app and feeds each stdin line to the bridge. After each call, show()
 * prints only what changed, tracked in the counter and last-seen fields.
 */
package com.chinamobile.qt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import io.moquette.broker.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the app as Android runs it, under Robolectric, with an MQTT broker (moquette) and the
 * stub backend beside it. It prints the page that loaded, then reads lines "SERVICE ACTION JSON-ARGS"
 * (QtPlugin get ["k"], CoreAndroid exitApp []) and sends each through Cordova's bridge as the page's
 * cordova.exec would, printing the plug-in's results and what the app shows after them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Counts of the results, toasts, notifications and started services that show() has already
     * printed; each call prints only what lies beyond these counts.
     */
    private int results;
    private int toasts;
    private int notifications;
    private int services;
    private Dialog dialog;
    private String url;

    public static void main(String[] args) throws Exception {
        String broker = System.getProperty("mqtt.host", "tcp://127.0.0.1:1883");
        // Written back so the property holds the broker URI for the rest of the process, even when
        // the default was taken.
        System.setProperty("mqtt.host", broker);
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(URI.create(broker).getPort()));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        Server mqtt = new Server();
        mqtt.startServer(config);
        Backend backend = Backend.start(8090, new File("stubs/server/files"));
        // Run through JUnitCore because RobolectricTestRunner sets up Android only for the test
        // method, not for main.
        List<Failure> failures = new JUnitCore().run(Start.class).getFailures();
        for (Failure failure : failures) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        mqtt.stopServer();
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        device.launch();
        show(device);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Split into at most three parts, so JSON arguments with spaces stay whole: QtPlugin
            // get ["a b"] gives QtPlugin, get and ["a b"]. A blank line gives a single empty part
            // and is skipped.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2) {
                continue;
            }
            System.out.println("> " + line.trim());
            String callbackId = device.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
            long end = System.currentTimeMillis() + 2000; // a call that sends no result gets the whole time
            device.idleUntil(() -> device.results.containsKey(callbackId) || System.currentTimeMillis() >= end);
            // A call that answered gets half a second more for what follows it, such as toasts.
            // Otherwise idle(0) still runs one round of its loop.
            device.idle(device.results.containsKey(callbackId) ? 500 : 0);
            show(device);
            // Stops reading once MainActivity finishes, as Cordova's exitApp makes it do.
            if (device.activity.isFinishing()) {
                System.out.println("app: MainActivity finished");
                break;
            }
        }
    }

    /** Prints what is new: page, results, toasts, dialog, notifications, started activities and services. */
    private void show(Device device) {
        if (!device.url().equals(url)) {
            url = device.url();
            System.out.println("page: " + url);
        }
        List<Map.Entry<String, String>> all = new ArrayList<>(device.results.entrySet());
        // This works because results is a LinkedHashMap in arrival order, so only entries past the
        // count are new. A second result for a callback id already printed replaces the value in
        // place and is not printed again.
        for (Map.Entry<String, String> result : all.subList(results, all.size())) {
            System.out.println("result " + result.getKey() + ": " + result.getValue());
        }
        results = all.size();
        // Compared by count, and only the latest text is printed, so of two toasts shown between
        // calls only the second appears.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != dialog && latest != null && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog:" + texts(latest.getWindow().getDecorView()));
        }
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Math.min keeps subList valid when fewer notifications are shown than were printed, as
        // after one is cancelled.
        for (Notification notification : shown.subList(Math.min(notifications, shown.size()), shown.size())) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = shown.size();
        // getNextStartedActivity removes each intent, so each one is printed once.
        for (Intent intent; (intent = shadowOf(device.app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent);
        }
        for (Intent intent : device.startedServices.subList(services, device.startedServices.size())) {
            System.out.println("service started: " + intent.getComponent().getShortClassName());
        }
        services = device.startedServices.size();
    }

    /**
     * Collects every TextView's text depth-first, each as " [text]". A TextView's own children are
     * not visited, and a view that is neither gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return " [" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
