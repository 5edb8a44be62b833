/*
 * Keeps the device's Firebase Cloud Messaging token in GcmRepository and starts re-registration
 * when it changes. generateRegistrationId asks FirebaseMessaging for the current token
 * asynchronously. Its completion callback stores the token and, only when it differs from the
 * stored one, asks the registration service obtained from BeanProvider to re-register the user.
 * getDeviceToken reads the stored value, so it shows a new token only after that callback has run.
 */
package com.calneno.astrid.emergencyapp.application.notification;

import android.content.Context;
import android.util.Log;

import com.calneno.astrid.emergencyapp.domain.notification.GcmRepository;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.apache.commons.lang3.StringUtils;

import rx.subjects.BehaviorSubject;

public class GcmService {
    private static final String TAG = "GcmService";

    private final Context context;
    private GcmRepository gcmRepository;
    private BehaviorSubject<String> deviceTokenSubject;

    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public GcmService(final Context context, final GcmRepository gcmRepository) {
        this.context = context;
        // Seeded with the token stored at construction time, so a subscriber receives that value
        // first.
        this.deviceTokenSubject = BehaviorSubject.create(gcmRepository.getDeviceToken());
        this.gcmRepository = gcmRepository;
    }

    public String getDeviceToken() {
        return gcmRepository.getDeviceToken();
    }

    public void generateRegistrationId() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure the stored token stays as it was and no re-registration happens.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    // Read before the put below so that the comparison sees the previous value,
                    // not the one just written.
                    String oldToken = gcmRepository.getDeviceToken();

                    gcmRepository.putDeviceToken(token);

                    Utilities.LogInfo(TAG, "App got device token: " + token + " old token: " + oldToken);

                    // StringUtils.equals accepts nulls: when nothing was stored before (null) and
                    // a token arrives, the two differ and re-registration runs, while an identical
                    // token skips it.
                    if (!StringUtils.equals(oldToken, token)) {
                        BeanProvider.beanProvider().registrationService().reRegisterUserDeviceTokenChanged();
                    }
                }
            });
    }
}
