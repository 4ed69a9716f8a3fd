/*
 * Stand-in for Firebase instance-id's service (no served Firebase build fits beside the support
 * library here). There is no push service behind it, so no token ever changes; starting the
 * service (action com.google.firebase.INSTANCE_ID_EVENT) calls onTokenRefresh as the library does.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
