// Stand-in for FCM's receiving service: a started intent (action com.google.firebase.MESSAGING_EVENT, message in the extras, or com.google.firebase.messaging.NEW_TOKEN with extra "token") is handled on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A new thread per intent lets handlers overlap, while Firebase runs them one at a time.
        new Thread(() -> {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction()))
                onNewToken(intent.getStringExtra("token"));
            else
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
