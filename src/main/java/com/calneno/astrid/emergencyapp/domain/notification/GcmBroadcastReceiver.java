/*
 * Turns incoming push broadcasts into local notifications. An intent with the UnconsciousPerson
 * extra gets an unconscious-person notification. Otherwise, an intent with the LocationRequest
 * extra triggers a location update, but only while the app has a running task, and then gets a
 * location-request notification. The NotificationService is created lazily on the first receive
 * unless one was injected earlier through the setter. Intents carrying neither extra are ignored.
 */
package com.calneno.astrid.emergencyapp.domain.notification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.notification.NotificationService;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;

import java.util.List;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    public static final String TITLE_KEY = "title";
    public static final String LOCATION_REQUEST = "LocationRequest";
    public static final String UNCONSCIOUS_PERSON = "UnconsciousPerson";
    private NotificationService notificationService;

    /**
     * Scans every running task (Integer.MAX_VALUE sets no cap) and returns true as soon as a
     * task's base activity belongs to this package, comparing names case-insensitively; returns
     * false when no task matches.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    public GcmBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Creating the service only when the field is empty keeps an instance supplied through
        // setNotificationService.
        if (notificationService == null)
            notificationService = new NotificationService(context);

        // The unconscious check comes first, so an intent carrying both extras only gets the
        // unconscious-person notification.
        if (isUnconsciousPersonRequest(intent)) {
            displayUnconsciousPersonNotification(context, intent);
        } else if (isLocationUpdateRequest(intent)) {

            // The check uses the provider's stored context, not the broadcast context, so
            // BeanProvider.init must have run before this broadcast arrives.
            if (isRunning(BeanProvider.beanProvider().getContext()))
                BeanProvider.beanProvider().locationService().sendLocationUpdate();

            displayLocationUpdateNotification(context, intent);
        }
    }

    private boolean isUnconsciousPersonRequest(Intent intent) {
        return intent.hasExtra(UNCONSCIOUS_PERSON);
    }

    private boolean isLocationUpdateRequest(Intent intent) {
        return intent.hasExtra(LOCATION_REQUEST);
    }

    private void displayUnconsciousPersonNotification(Context context, Intent intent) {
        notificationService.displayNotification(context, context.getString(R.string.unconscious_person_notification), UNCONSCIOUS_PERSON, true, intent);
    }

    private void displayLocationUpdateNotification(Context context, Intent intent) {
        notificationService.displayNotification(context, context.getString(R.string.location_request_notification), LOCATION_REQUEST, false, intent);
    }

    /**
     * Lets a caller supply the service before onReceive, which then uses it instead of building
     * its own.
     */
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }
}
