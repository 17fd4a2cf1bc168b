/*
 * Stand-in for Firebase Cloud Messaging's service: the served firebase-messaging brings AndroidX,
 * whose resources clash with the support library's. There is no messaging server; whoever
 * delivers a message calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the real service returns its own binder.
        return null;
    }
}
