/*
 * Runs a bound service whose Messenger turns client messages into PahoManager calls: what 0
 * disconnects, and what 1 starts a connection using the "token" string from the message data. Any
 * other what value is ignored. Every fifth onStartCommand call asks PahoManager to reconnect.
 * Below Android M, onCreate binds AssistService. Once it connects, both services call
 * startForeground with the same SERVICE_ID. AssistService then leaves the foreground state and is
 * unbound, while this service stays in the foreground.
 */
package com.velvatix.paho;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.util.Log;

public class MQTTService extends Service {
    private final String TAG = "MQTTService" ;
    private static final int SERVICE_ID = 6001;
    /**
     * Counts onStartCommand calls since the last forced reconnect. It is reset to 0 each time it
     * exceeds 4.
     */
    private int flag = 0;

    /**
     * 用于保存从Activity中发送过来的数据
     */
    private Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reads from a copy of the message. If the "token" key is missing, the value is null,
            // and case 1 passes that null straight to startConnect.
            Message messageObtain = Message.obtain(msg);
            String token = messageObtain.getData().getString("token");

            switch (messageObtain.what) {
                case 0:
                    PahoManager.getInstance(MQTTService.this).disconnect();
                    break;
                case 1:
                    PahoManager.getInstance(MQTTService.this).startConnect(token);
                    break;
            }
            super.handleMessage(msg);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        setForegroud();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Calls 1 to 4 only raise the counter. On the fifth call flag becomes 5, which is greater
        // than 4, so reconnect runs and the count starts over.
        flag++;
        if (flag > 4) {
            PahoManager.getInstance(this).reconnect();
            flag = 0;
        }

        // START_STICKY asks the system to recreate the service if it is killed, which delivers
        // further onStartCommand calls.
        return START_STICKY;
    }

    private void setForegroud() {
        // On M and above nothing is bound here, so the service never enters the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (asConnection == null) {
                asConnection = new AssistServiceConnection();
            }
            Intent intent = new Intent(this, AssistService.class);
            bindService(intent, asConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        Log.d(TAG, "onDestroy: ");
    }

    private AssistServiceConnection asConnection;

    class AssistServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Service mService = ((AssistService.LocalBinder) service).getService();
            // Both services post a notification under the same SERVICE_ID. The helper then drops
            // its foreground state and is unbound. Clearing asConnection makes the next
            // setForegroud build a new connection.
            startForeground(SERVICE_ID, Utils.getNotification(MQTTService.this, "mqtt", ""));
            mService.startForeground(SERVICE_ID, Utils.getNotification(MQTTService.this, "mqtt", ""));
            mService.stopForeground(true);
            unbindService(asConnection);
            asConnection = null;
            Log.d(TAG, "AssistServiceConnection-onServiceConnected: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Log.d(TAG, "onServiceDisconnected: ");
        }
    }
}
