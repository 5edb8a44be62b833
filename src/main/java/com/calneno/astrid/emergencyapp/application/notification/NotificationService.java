/*
 * Puts alerts in front of the user either as system notifications, on Android O and later, or by
 * launching a dialog activity on earlier versions. The constructor registers two high-importance
 * channels, one of which carries a siren sound. displayNotification then picks a path by SDK
 * level. On the O path the isEmergency flag decides the channel, the sound and the tap intent:
 * emergency taps open MainActivity with the UNCONSCIOUS_PERSON action, while ordinary ones open it
 * with the given action.
 */
package com.calneno.astrid.emergencyapp.application.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.notification.GcmBroadcastReceiver;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.SoundPlayer;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.NotificationDialogActivity;

/**
 * Shows 112 alerts. From Android O they are posted through two notification channels; on older
 * versions NotificationDialogActivity is started directly.
 */
public class NotificationService {

    /**
     * Android keeps a channel's sound and importance once the channel exists, so changed channel
     * settings take effect only under a new id.
     */
    private static final String NOTIFICATIONS_CHANNEL_ID = "foreground_service_channel_112";
    private static final String NOTIFICATIONS_CHANNEL_UNCONSCIOUS_ID = "foreground_service_channel_unconscious_112";
    private static final String NOTIFICATIONS_CHANNEL_DESCRIPTION = "112 Notifications";

    /**
     * Assigned only on Android O and later; the pre-O dialog path never reads it.
     */
    private NotificationManager notificationManager;
    /**
     * Kept in a field so that the load listener can reach the player; each pre-O emergency
     * replaces it.
     */
    private SoundPlayer soundPlayer;


    public NotificationService(Context context) {

        // Notification channels exist only from API 26, so older devices skip all of this setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATIONS_CHANNEL_ID, "112",
                NotificationManager.IMPORTANCE_HIGH);

            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setDescription(NOTIFICATIONS_CHANNEL_DESCRIPTION);

            // This channel differs from the first only in its sound. On O and later the channel's
            // sound is what plays, so this channel is how emergencies get the siren.
            NotificationChannel mChannelUnconscious = new NotificationChannel(
                NOTIFICATIONS_CHANNEL_UNCONSCIOUS_ID, "112",
                NotificationManager.IMPORTANCE_HIGH);

            mChannelUnconscious.enableLights(true);
            mChannelUnconscious.enableVibration(true);
            mChannelUnconscious.setDescription(NOTIFICATIONS_CHANNEL_DESCRIPTION);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();

            Uri soundUri = sirenSoundUri(context);

            mChannelUnconscious.setSound(soundUri, audioAttributes);

            if (this.notificationManager != null) {
                this.notificationManager.createNotificationChannel(mChannel);
                this.notificationManager.createNotificationChannel(mChannelUnconscious);
            }
        }
    }

    private Uri sirenSoundUri(Context context) {
        // Builds an android.resource URI from the app's package name and the raw resource id, so
        // that the siren file can be passed wherever a Uri is needed.
        return Uri.parse("android.resource://" + context.getApplicationContext()
            .getPackageName() + "/" + R.raw.siren);
    }

    /**
     * Before Android O, NotificationDialogActivity is started with the text, the action and the
     * sound flag. From O the action is the tap's action; counterSignIntent is used only when
     * isEmergency is true, so it must be non-null then.
     */
    public void displayNotification(Context context, String notificationText, String action, boolean isEmergency, Intent counterSignIntent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showAndroidOStylePushNotification(context, notificationText, action, isEmergency, counterSignIntent);
            return;
        }

        Intent intent = new Intent(context, NotificationDialogActivity.class);
        // NEW_TASK is needed because context need not be an Activity; together with MULTIPLE_TASK
        // it starts a fresh dialog task even when one is already showing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(NotificationDialogActivity.TEXT_EXTRA, notificationText);
        intent.putExtra(NotificationDialogActivity.INTENT_FLAG_EXTRA, action);
        intent.putExtra(NotificationDialogActivity.SOUND_EXTRA, isEmergency);
        intent.setAction(action);
        context.startActivity(intent);

        // Below O there is no channel sound, so the siren plays through SoundPlayer. playAlarm
        // waits for the SoundPool load callback because a sample can't be played before it has
        // finished loading.
        if (isEmergency) {
            soundPlayer = new SoundPlayer(BeanProvider.beanProvider().getContext());
            soundPlayer.addLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    Utilities.LogInfo("NotificationService", "Play sound");
                    soundPlayer.playAlarm();
                }
            });
        }


    }

    private void showAndroidOStylePushNotification(Context context, String notificationText, String action,
                                                   boolean isEmergency, Intent counterSignIntent) {
        // On these versions the chosen channel's sound and importance decide how the notification
        // alerts, so choosing the channel is what selects the siren.
        String channelId = (isEmergency ? NOTIFICATIONS_CHANNEL_UNCONSCIOUS_ID : NOTIFICATIONS_CHANNEL_ID);

        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getNotificationIcon())
                .setDefaults(Notification.DEFAULT_SOUND |
                    Notification.DEFAULT_VIBRATE |
                    Notification.DEFAULT_LIGHTS)
                .setContentTitle("112")
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

        if (isEmergency) {
            notificationBuilder.setSound(sirenSoundUri(context));
            // This sets the action and the activity (the caller may pass the push broadcast's
            // intent, aimed at its receiver) on the caller's intent object itself.
            counterSignIntent.setAction(GcmBroadcastReceiver.UNCONSCIOUS_PERSON);
            counterSignIntent.setClass(context, MainActivity.class);
            // FLAG_ONE_SHOT lets the tap fire once; newer Android versions require MUTABLE or
            // IMMUTABLE to be stated, hence FLAG_MUTABLE.
            PendingIntent pi = PendingIntent.getActivity(context, 0, counterSignIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            notificationBuilder.setContentIntent(pi);
        } else {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Ordinary alerts open MainActivity with the caller's action; CLEAR_TOP brings an
            // existing MainActivity forward by closing the activities above it.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        }

        // The fixed ids 0 and 1 keep one notification per kind: a new emergency replaces the
        // previous emergency, a new ordinary alert replaces the previous ordinary one, and the two
        // kinds never replace each other.
        notificationManager.notify(isEmergency ? 0 : 1, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        return R.mipmap.ic_launcher_white;
    }
}
