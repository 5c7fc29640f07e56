/*
 * Lazily creates one shared wrapper around a Paho MqttClient with fixed options: clean session,
 * built-in credentials, a 5 s connect timeout and a 30 s keep-alive. startConnect rebuilds the
 * client for a given identifier, then calls reconnect. reconnect runs a single background attempt
 * that connects, subscribes to "<identifier>/message" and broadcasts an "mqtt" intent with
 * connected=true. isConnecting keeps at most one attempt in flight. isNeedReconnect, which
 * disconnect clears, stops both the worker loop and the connection-lost retry. Each incoming
 * message becomes a notification that opens MainActivity.
 */
package com.velvatix.paho;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.chinamobile.qt.MainActivity;
import com.chinamobile.qt.partyschool.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PahoManager {
    private static PahoManager mPahoManager;
    private MqttClient mqttClient;
    private Context context;
    /**
     * Set to true by reconnect and to false by disconnect. Both the retry loop and connectionLost
     * check it.
     */
    private boolean isNeedReconnect = true;
    /**
     * Written by both the calling thread and the worker thread, hence volatile. While it is true,
     * reconnect does nothing.
     */
    private volatile boolean isConnecting = false;

    private ExecutorService seService;

    /**
     * The JVM system property "mqtt.host" overrides the built-in broker address.
     */
    private final String host = System.getProperty("mqtt.host", "tcp://203.0.113.10:1883");
    private final String userName = "admin";
    private final String passWord = "password";
    private final String topic = "message";
    private MqttConnectOptions mcOptions;

    private final String TAG = "PahoManager";
    private String imei;

    /**
     * Double-checked creation. Only the context from the first call is kept; later callers get the
     * same instance whatever context they pass.
     */
    public static PahoManager getInstance(Context context) {
        if (mPahoManager == null) {
            synchronized (PahoManager.class) {
                if (mPahoManager == null) {
                    mPahoManager = new PahoManager(context);
                }
            }
        }

        return mPahoManager;
    }

    public PahoManager(Context context) {

        mqttClient = null;
        this.context = context;
        mcOptions = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions between connections, which is why
        // the worker subscribes again after every connect.
        mcOptions.setCleanSession(true);
        mcOptions.setUserName(userName);
        mcOptions.setPassword(passWord.toCharArray());
        mcOptions.setConnectionTimeout(5);
        mcOptions.setKeepAliveInterval(30);
    }

    private void initMQTTClient(final String identify) {

        try {
            imei = identify;
            mqttClient = new MqttClient(host, identify, new MemoryPersistence());
        } catch (MqttException e) {
            e.printStackTrace();
        }

        mqttClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "mqttclient is connectionLost!");
                // Retries only if no deliberate disconnect has happened since the last reconnect.
                if (isNeedReconnect) {
                    reconnect();
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(TAG, "topic: " + topic);
                Log.d(TAG, "message: " + message.toString());
                // The current time in milliseconds, truncated to int, serves as both the
                // PendingIntent request code and the notification id. Messages arriving in
                // different milliseconds therefore get separate notifications, and
                // FLAG_UPDATE_CURRENT does not overwrite an earlier intent.
                int notifiyID = (int) System.currentTimeMillis();
                Intent mintent = new Intent(context, MainActivity.class);
                mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mintent.putExtra("where", "notification");
                PendingIntent pIntent = PendingIntent.getActivity(context, notifiyID, mintent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder mBuilder = new Notification.Builder(context);
                mBuilder.setAutoCancel(true)
                        .setContentTitle("移动党校")
                        .setContentText(message.toString())
                        .setSmallIcon(R.drawable.logo64)
                        .setContentIntent(pIntent);

                NotificationManager mnotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mnotificationManager.notify(notifiyID, mBuilder.build());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "deliveryComplete: ");
            }
        });

    }

    public void startConnect(String identify) {

        try {
            // disconnect clears isNeedReconnect, but the reconnect call at the end sets it back to
            // true. The old client is closed before it is replaced. Any exception is only printed.
            imei = identify;
            if (mqttClient != null) {
                disconnect();
                try {
                    mqttClient.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                mqttClient = null;
                initMQTTClient(identify);
            } else {
                initMQTTClient(identify);
            }
            reconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reconnect() {

        // Does nothing while an attempt is running, before any client exists, or when already
        // connected.
        if (!isConnecting && mqttClient != null && !mqttClient.isConnected()) {
            isConnecting = true;
            isNeedReconnect = true;
            // A new executor is created for each attempt. shutdown still lets the submitted task
            // run and then ends the thread.
            seService = Executors.newSingleThreadExecutor();
            TaskRunnable taskRunnable = new TaskRunnable();
            seService.execute(taskRunnable);
            seService.shutdown();
        }
    }

    public void disconnect() {
        try {
            isNeedReconnect = false;
            if (mqttClient == null) {
                return;
            }
            if (mqttClient.isConnected()) {
                // isNeedReconnect is cleared first, so a running worker stops at its next loop
                // check. The client stays open, and startConnect closes it later.
                mqttClient.disconnect();
            }
            Log.d(TAG, "disconnect: " + mqttClient.isConnected());
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接mqtt服务器线程
     */
    private class TaskRunnable implements Runnable {
        @Override
        public void run() {
            // Makes up to 5 tries, each one after a 2 s sleep. A success falls through to break.
            // An exception continues to the next try. If isNeedReconnect is false, the loop breaks
            // without trying. Example: if every try fails, about 10 s of sleeping is spent, plus
            // each connect's timeout.
            for (int i = 0; i < 5; i++) {
                if (isNeedReconnect) {
                    try {
                        Log.d(TAG, "run: " );
                        Thread.sleep(2000);
                        if (!mqttClient.isConnected()) {
                            mqttClient.connect(mcOptions);
                        }
                        // Subscribes at QoS 0 even when the client was already connected.
                        mqttClient.subscribe(imei + "/" + topic, 0);
                        Log.d("TaskRunnable", "mqttclient is conncted!");
                        Log.d(TAG, "imei: " + imei);
                        isNeedReconnect = true;
                        isConnecting = false;
                        Intent intent = new Intent();
                        intent.setAction("mqtt");
                        intent.putExtra("connected", true);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                break;
            }
            // Cleared on every exit from the loop so a later reconnect can start a new attempt.
            isConnecting = false;
        }
    }
}
