/*
 * Robolectric tests that follow the app's notifications from the incoming broadcast or alarm to
 * what the user sees and taps. Each push test builds its broadcast with LocationTest.push and
 * sends it through the application context. Start.idle then lets the work run before the shadowed
 * NotificationManager, started activities and alarms are checked. The token and reminder tests
 * first call LocationTest.registerUser, because both need a registered user. The reminder test
 * reruns EmergencyApp.onCreate so the alarm is scheduled from that stored registration.
 */
package com.calneno.astrid.emergencyapp.application.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.EmergencyApp;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.application.AlarmReceiver;
import com.calneno.astrid.emergencyapp.application.location.LocationTest;
import com.calneno.astrid.emergencyapp.domain.notification.GcmBroadcastReceiver;
import com.calneno.astrid.emergencyapp.domain.notification.GcmFirebaseMessagingService;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.NotificationDialogActivity;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Push notifications and their taps, the dialog before Android O, a new token, and the reminders to update the user data. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * One day in milliseconds, used to turn an alarm's delay into whole days with Math.round, e.g.
     * a trigger 90 days minus a few milliseconds of test time ahead still rounds to 90.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unconsciousPersonPushShowsTheSirenNotificationWhoseTapOpensTheApp() throws Exception {
        app.sendBroadcast(LocationTest.push(GcmBroadcastReceiver.UNCONSCIOUS_PERSON));
        Start.idle(300);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push notification is looked up under id 0; the reminder test reads its own
        // notification under id 1.
        Notification notification = Shadows.shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.unconscious_person_notification), notification.extras.getString(Notification.EXTRA_TEXT));
        // The sound is read from the notification's channel, which the platform uses for sound on
        // Android O and later; the expected URI is built from the package name and the raw
        // resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.siren,
                String.valueOf(manager.getNotificationChannel(notification.getChannelId()).getSound()));
        // getSavedIntent returns the intent wrapped by the PendingIntent, so its target and action
        // are checked without firing it.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(GcmBroadcastReceiver.UNCONSCIOUS_PERSON, tap.getAction());
    }

    @Test
    public void beforeAndroidOThePushOpensTheDialogWhoseOkAsksTheAppForTheLocation() throws Exception {
        // Lowering SDK_INT to N_MR1 makes the app's version check take the pre-O dialog path; the
        // finally restores the value even if sending or idling throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            app.sendBroadcast(LocationTest.push(GcmBroadcastReceiver.LOCATION_REQUEST));
            Start.idle(300);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The dialog activity is started from the application, so the application's shadow is
        // where the start is recorded.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationDialogActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the recorded intent, so the push data reaches it and the
        // message text can be checked.
        NotificationDialogActivity dialog = Robolectric.buildActivity(NotificationDialogActivity.class, started).setup().get();
        assertEquals(app.getString(R.string.location_request_notification), ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        assertTrue(dialog.findViewById(R.id.but_cancel).isShown());

        // OK must start MainActivity carrying the LOCATION_REQUEST action and finish the dialog.
        dialog.findViewById(R.id.but_ok).performClick();
        Intent opened = Shadows.shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(GcmBroadcastReceiver.LOCATION_REQUEST, opened.getAction());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void newTokenIsStoredAndTheRegisteredUserRegisteredAgain() throws Exception {
        LocationTest.registerUser();
        // A random token means the later search can only match the request made in this run.
        String token = "token-" + UUID.randomUUID();
        // onNewToken is called directly on a created service, the same entry point Firebase uses.
        Robolectric.setupService(GcmFirebaseMessagingService.class).onNewToken(token);
        assertEquals(token, BeanProvider.beanProvider().gcmRepository().getDeviceToken());
        // Passes the service name and the JSON fragment that the repeated registration must carry.
        LocationTest.waitForOne("registerUser", "\"deviceToken\":\"" + token + "\"");
    }

    @Test
    public void alarmUntilTheDataAreDueThenAReminderWhoseTapOpensTheUserData() throws Exception {
        LocationTest.registerUser();
        // The next start of the app sets the alarm for 90 days after the registration.
        ((EmergencyApp) app).onCreate();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The delay from now to the trigger is divided by DAY and rounded, e.g. 7,776,000,000 ms
        // ahead gives 90.
        assertEquals(90, Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / (double) DAY));

        // The registration is 91 days old when the alarm goes off, during a call session.
        BeanProvider beans = BeanProvider.beanProvider();
        // The user repository keeps its preferences in a private field, read here by reflection so
        // the registration time can be moved back.
        SharedPreferences userPreferences = ReflectionHelpers.getField(beans.userRepository(), "secureSharedPreferences");
        // At 91 days the registration is past the 90-day mark, so the reminder is due when the
        // alarm fires; commit writes synchronously, before the alarm runs.
        userPreferences.edit().putLong("user_timestamp", System.currentTimeMillis() - 91 * DAY).commit();
        // With a session stored, the next checks show that handling the alarm keeps the same
        // BeanProvider and leaves the session valid.
        beans.sessionRepository().storeSessionId("SREMINDER");
        alarms.fireAlarm(alarm);
        Start.idle(300);
        assertSame(beans, BeanProvider.beanProvider());
        assertTrue(beans.sessionRepository().isSessionValid());

        Notification reminder = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.user_update_notification_text), reminder.extras.getString(Notification.EXTRA_TEXT));
        // After the reminder the next alarm is set about 14 days ahead, rounded the same way as
        // above.
        assertEquals(14, Math.round((alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / (double) DAY));
        Intent tap = Shadows.shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.FLAG_EDIT_USER_DATA, tap.getAction());
        // The reminder's tap intent must open MainActivity on RegistrationPart1Fragment so the
        // user data can be edited.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Start.idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationPart1Fragment);
    }
}
