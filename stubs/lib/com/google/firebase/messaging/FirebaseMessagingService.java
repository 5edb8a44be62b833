/*
 * Stand-in for Firebase Cloud Messaging's service (it talks to Google's servers through the Play
 * services app, neither of which this host has): nothing delivers tokens or messages to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
