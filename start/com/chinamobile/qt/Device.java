package com.chinamobile.qt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app, under Robolectric: the launcher starts MainActivity with external
 * storage mounted; started services get their intents (Robolectric creates and binds the real
 * services, robolectric.bindRealServices); a WebView that is told to load a URL finishes loading it.
 * It also stands in for the page's JavaScript, which Robolectric's WebView does not run: it opens
 * Cordova's bridge as cordova.js does (prompt "gap_init:", polling mode) and sends each call through
 * the _cordovaNative interface as cordova.exec does, decoding the results that the bridge returns.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    /** Results by callback id: "OK payload" or "ERROR payload", in the order they came. */
    public final Map<String, String> results = new LinkedHashMap<>();
    public final List<Intent> startedServices = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Integer> bindings = new HashMap<>();
    private WebView webView;
    private String loadedUrl;
    private ExposedJsApi bridge;
    private int secret;
    private int callbacks;

    public Device() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    public MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = (WebView) ReflectionHelpers.<CordovaWebView>getField(activity, "appView").getView();
        idle(500);
        return activity;
    }

    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The URL that the page shows. */
    public String url() {
        return loadedUrl;
    }

    /** cordova.exec(ok, err, service, action, args): returns the callback id of the call. */
    public String exec(String service, String action, String args) {
        String callbackId = service + callbacks++;
        try {
            decode(bridge.exec(secret, service, action, callbackId, args));
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return callbackId;
    }

    /** Runs the phone for a while: the main thread, the services, the page and the bridge. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            finishPageLoad();
            try {
                if (bridge != null) {
                    decode(bridge.retrieveJsMessages(secret, false));
                }
                Thread.sleep(20);
            } catch (IllegalAccessException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the phone until the condition holds, ten seconds at the most. */
    public boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /** Waits for the result of a call. */
    public String result(String callbackId) {
        idleUntil(() -> results.containsKey(callbackId));
        return results.get(callbackId);
    }

    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Object record = boundRecord(intent.getComponent());
            Set<?> connections = record == null ? Collections.emptySet() : ReflectionHelpers.getField(record, "connections");
            if (bindings.getOrDefault(name, 0) < connections.size()) {
                bindings.merge(name, 1, Integer::sum); // Robolectric lists each binding as a started service too
                continue;
            }
            startedServices.add(intent);
            Service service = services.get(name);
            if (service == null && record != null) {
                service = ReflectionHelpers.getField(record, "service");
            }
            if (service == null) {
                service = Robolectric.buildService(classOf(intent.getComponent()), intent).create().get();
            }
            service.onStartCommand(intent, 0, startedServices.size());
            services.put(name, service);
        }
    }

    /** What Robolectric holds of the service since the app bound it, if it did. */
    private static Object boundRecord(ComponentName component) {
        Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<ComponentName, Object> records = ReflectionHelpers.getField(
                ReflectionHelpers.getField(shadow, "realBoundServices"), "records");
        return records.get(component);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(ComponentName component) {
        return (Class<? extends Service>) ReflectionHelpers.loadClass(Device.class.getClassLoader(), component.getClassName());
    }

    private void finishPageLoad() {
        if (webView == null) {
            return;
        }
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        if (url == null || url.equals(loadedUrl)) {
            return;
        }
        loadedUrl = url;
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** Reads "LENGTH MESSAGE" frames: S|F, keepCallback, status, callback id, payload. */
    private void decode(String encoded) {
        while (encoded != null && encoded.indexOf(' ') > 0) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String[] message = encoded.substring(space + 1, end).split(" ", 3);
            encoded = encoded.substring(end);
            if (message.length == 3 && message[0].matches("[SF][01]\\d+")) {
                results.put(message[1], (message[0].startsWith("S") ? "OK " : "ERROR ") + payload(message[2]));
            }
        }
    }

    private static String payload(String encoded) {
        switch (encoded.isEmpty() ? 'N' : encoded.charAt(0)) {
            case 's':
            case 'n':
                return encoded.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                return encoded;
        }
    }
}
