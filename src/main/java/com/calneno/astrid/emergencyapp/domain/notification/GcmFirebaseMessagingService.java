/*
 * Handles Firebase token refreshes. It stores the new token through GcmRepository, then asks the
 * registration service to re-register the user's device. Received messages are not processed here.
 */
package com.calneno.astrid.emergencyapp.domain.notification;

import android.util.Log;

import com.calneno.astrid.emergencyapp.application.notification.NotificationService;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.SoundPlayer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GcmFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GcmFirebaseMessaging";
    private NotificationService notificationService;
    private SoundPlayer soundPlayer;


    public GcmFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        // Writes the full token to the debug log.
        Log.d(TAG, "Refreshed token: " + token);
        // The token is stored before re-registration is requested.
        BeanProvider.beanProvider().gcmRepository().putDeviceToken(token);

        BeanProvider.beanProvider().registrationService().reRegisterUserDeviceTokenChanged();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
