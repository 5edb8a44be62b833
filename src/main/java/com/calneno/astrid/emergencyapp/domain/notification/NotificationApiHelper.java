/*
 * Static wrappers for two notification APIs: building a NotificationChannel and the three-argument
 * startForeground that takes a foreground service type.
 */
package com.calneno.astrid.emergencyapp.domain.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;

import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonService;

@TargetApi(Build.VERSION_CODES.Q)
public final class NotificationApiHelper {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static void startForeground(PanicButtonService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

}
