/*
 * Bound service whose only behavior is handing out a LocalBinder, through which a bound client
 * reaches this service instance.
 */
package com.velvatix.paho;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 低版本系统上MQTTService借它进入前台，再把它的通知撤掉
 */
public class AssistService extends Service {

    public class LocalBinder extends Binder {
        public AssistService getService() {
            return AssistService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; each one returns the same service.
        return new LocalBinder();
    }
}
