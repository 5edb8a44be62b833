/*
 * Builds notifications for the panic-button service on one high-importance channel that the
 * constructor creates on Android 8 and later. One method returns an ongoing notification with a
 * title and text supplied by the caller. The other posts notification 1 with custom small and big
 * layouts and an icon chosen from pairing state and the last battery value, then wakes the screen
 * if it is off. Both open LauncherActivity through request code 0.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.presentation.launcher.LauncherActivity;

public class PanicButtonNotificationManager {
    /**
     * Every builder in this class posts to this channel.
     */
    public static final String NOTIFICATIONS_CHANNEL_ID = "foreground_service_channel_01";
    public static final String NOTIFICATIONS_CHANNEL_DESCRIPTION = "112 Notifications channel";

    /**
     * Resolved once in the constructor. Only channel creation checks it for null.
     */
    private NotificationManager notificationManager;
    private Context serviceContext;


    public PanicButtonNotificationManager(Context context) {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        serviceContext = context;

        //Create or update channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel name that users see in system settings.
            CharSequence name = "112BE";
            String description = NOTIFICATIONS_CHANNEL_DESCRIPTION;
            // High importance lets notifications on this channel make sound and show as heads-up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATIONS_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            if (notificationManager != null) {

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns an ongoing notification that the user cannot swipe away, with the caller's title and
     * text. On Android 8 and later it is rebuilt with the same fields plus an explicit channel id,
     * and that rebuilt copy is returned.
     */
    public Notification getServiceRunningInBackgroundNotification(CharSequence title, CharSequence shortText)
    {

        Intent launcherActivityClicked = new Intent(serviceContext, LauncherActivity.class);
        // FLAG_UPDATE_CURRENT keeps the PendingIntent for LauncherActivity with request code 0,
        // which showNotification hands out too, so panic notifications keep their tap action.
        PendingIntent resultIntent =
                PendingIntent.getActivity(serviceContext, 0, launcherActivityClicked, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        int notificationIcon = getNotificationIcon();

        Notification notification = new NotificationCompat.Builder(serviceContext, NOTIFICATIONS_CHANNEL_ID )
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(shortText)
                .setContentIntent(resultIntent)
                .setOngoing(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(serviceContext, NOTIFICATIONS_CHANNEL_ID)
                    .setSmallIcon(notificationIcon)
                    .setContentTitle(title)
                    .setContentText(shortText)
                    .setContentIntent(resultIntent)
                    .setOngoing(true)
                    .setChannelId(NOTIFICATIONS_CHANNEL_ID);

            notification = notificationBuilder.build();
        }

        return notification;
    }

    /**
     * Takes string resource ids, so an unknown id makes getText throw.
     */
    public void showNotification(int titleID, int textID)
    {
        PendingIntent resultIntent;

        Intent launcherActivityClicked = new Intent(serviceContext, LauncherActivity.class);

        // Android 12 (S) requires the mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            resultIntent = PendingIntent.getActivity(serviceContext, 0, launcherActivityClicked, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            resultIntent = PendingIntent.getActivity(serviceContext, 0, launcherActivityClicked, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        SharedPreferences sharedPref =serviceContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean pairedButton = sharedPref.getBoolean("ButtonsPaired", false);

        // The value stored under "LastValue" in the "Battery" file defaults to 0, which selects
        // the plain icon.
        SharedPreferences batteryPreference = serviceContext.getSharedPreferences("Battery", Context.MODE_PRIVATE);
        int lastBatteryValue = batteryPreference.getInt("LastValue", 0);

        int icon;
        // With a button paired, a value of 5 gives the low icon, 15 gives medium and 20 or more
        // gives good. With no button paired, or a value of 0 or below, the square launcher icon is
        // used.
        if (pairedButton && (lastBatteryValue > 0)) {
            if(lastBatteryValue<10)
                icon = R.mipmap.ic_launcher_lowbattery;
            else if(lastBatteryValue<20)
                icon = R.mipmap.ic_launcher_mediumbattery;
            else
                icon = R.mipmap.ic_launcher_goodbattery;
        }
        else
            icon = R.mipmap.ic_launcher_sqr;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(serviceContext, NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentIntent(resultIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);


        // Both layouts get the same title and text views, so collapsed and expanded views show the
        // same wording.
        RemoteViews bigViews = new RemoteViews(serviceContext.getPackageName(), R.layout.panicnotificationsbig);
        RemoteViews smallViews = new RemoteViews(serviceContext.getPackageName(), R.layout.panicnotificationssmall);

        CharSequence title = serviceContext.getText(titleID);
        CharSequence text = serviceContext.getText(textID);

        bigViews.setTextViewText(R.id.text_title, title);
        smallViews.setTextViewText(R.id.text_title, title);
        bigViews.setTextViewText(R.id.text_content, text);
        smallViews.setTextViewText(R.id.text_content, text);

        builder.setCustomContentView(smallViews);
        builder.setCustomBigContentView(bigViews);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATIONS_CHANNEL_ID);
        }

        // The fixed id 1 makes each call replace the previous notification posted with that id.
        notificationManager.notify(1, builder.build());

        lightUpScreen();
    }

    /**
     * Runs after the notification is posted, so a panic notification also wakes a sleeping screen.
     */
    private void lightUpScreen()
    {
        PowerManager powerManager = (PowerManager) serviceContext.getSystemService(Context.POWER_SERVICE);

        boolean isScreenOn = powerManager.isScreenOn();
        // Wake locks are taken only while the screen is off. Each has a 10,000 ms timeout, so both
        // release themselves after 10 seconds without an explicit release. Only a screen wake lock
        // turns the screen on.
        if (!isScreenOn) {

            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "panic:wakeLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "panic:wl_cpu");
            wl_cpu.acquire(10000);
        }
    }

    /**
     * The ongoing notification always uses this icon, whatever the battery state.
     */
    private int getNotificationIcon() {

        return R.mipmap.ic_launcher_white;
    }

}
