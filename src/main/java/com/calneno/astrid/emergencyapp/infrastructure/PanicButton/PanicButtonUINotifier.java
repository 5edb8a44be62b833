/*
 * Wraps PanicButtonNotificationManager for the service's foreground and push notifications, and
 * offers static long toasts that also log their text. The notification manager is built once when
 * an instance is created, so BeanProvider's context must be ready by then.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.app.Notification;
import android.content.Context;
import android.widget.Toast;

import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

public class PanicButtonUINotifier {
    private static final String TAG = "PanicButton";
    private PanicButtonNotificationManager notificationManager = new PanicButtonNotificationManager(getContext());

    private static Context getContext() { return BeanProvider.beanProvider().getContext(); }

    public Notification getServiceRunningInBackgroundNotification(CharSequence title, CharSequence shortText) {
        return notificationManager.getServiceRunningInBackgroundNotification(title, shortText);
    }

    public void showPushNotification(int title, int message) {
        notificationManager.showNotification(title, message);
    }

    public static void showToast(String text)
    {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        Utilities.LogInfo(TAG, text);
    }

    public static void showToast(int pMessage) {
        // getText returns a CharSequence; the cast to String works only when the resource is plain
        // text.
        String sMessage = (String) getContext().getText(pMessage);
        showToast(sMessage);
    }
}
