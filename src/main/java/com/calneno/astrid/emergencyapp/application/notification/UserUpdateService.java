/*
 * Reminds a registered user to review their data. A first notification comes 90 days after
 * registration and a second 14 days after the first, each opening MainActivity with
 * FLAG_EDIT_USER_DATA. checkUserDataTimeStamp is the entry point: when it runs before a reminder
 * is due, it schedules an AlarmReceiver alarm for the due time instead of showing anything. The
 * reminder stage and its time are kept in private SharedPreferences, and resetNotifications clears
 * them so the sequence starts over.
 */
package com.calneno.astrid.emergencyapp.application.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.AlarmReceiver;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;

import java.util.Calendar;

public class UserUpdateService {
    /**
     * Stored index values: -1, the default when nothing is saved, means no reminder has been
     * shown; 0 means the first has been shown; 1 means the second has, after which
     * checkNotificationTimeStamp does nothing more.
     */
    private static final int FIRST_NOTIFICATION = 0;
    private static final int SECOND_NOTIFICATION = 1;
    private static final int INVALID_NOTIFICATION = -1;

    private static final String TIMESTAMP_KEY = "notification_timestamp";
    private static final String INDEX_KEY = "notification_index";

    private Context context;
    private UserService userService;
    private NotificationService notificationService;
    private SharedPreferences sharedPreferences;

    public UserUpdateService(Context context, UserService userService, NotificationService notificationService) {
        this.context = context;
        this.userService = userService;
        this.notificationService = notificationService;
        this.sharedPreferences = context.getSharedPreferences("notifications_service", Context.MODE_PRIVATE);
    }

    /**
     * Users who are not registered get nothing. Example: a user registered on day 0 and checked on
     * day 30 gets an alarm for day 90, while a check on day 95 falls through to the reminder
     * logic.
     */
    public void checkUserDataTimeStamp() {
        if (userService.isUserRegistered()) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            Calendar dataTimeStamp = getCalendar(getUserDataTimeStamp(), 90);
            if (dataTimeStamp.after(now)) {
                setAlarm(dataTimeStamp);
            } else {
                checkNotificationTimeStamp();
            }
        }
    }

    private void checkNotificationTimeStamp() {
        int lastNotification = getLatestNotificationIndex();
        if (lastNotification == INVALID_NOTIFICATION) {
            displayNotification();
            // Schedules the next check for 14 days from now, when the second reminder becomes due.
            setAlarm(getCalendar(System.currentTimeMillis(), 14));
            saveNotificationInfo(System.currentTimeMillis(), FIRST_NOTIFICATION);
        } else if (lastNotification == FIRST_NOTIFICATION) {
            Calendar lastNotificationCalendar = getCalendar(getLatestNotificationTimeStamp(), 14);
            // Example: a first reminder saved on day 90 makes the second due on day 104. A check
            // on day 100 re-arms the alarm for day 104, and a check on day 104 or later shows the
            // second reminder. getCalendar(now, 0) is simply the current time.
            if (lastNotificationCalendar.after(getCalendar(System.currentTimeMillis(), 0))) {
                setAlarm(lastNotificationCalendar);
            } else {
                displayNotification();
                saveNotificationInfo(System.currentTimeMillis(), SECOND_NOTIFICATION);
            }
        }
    }

    private void displayNotification() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passing false selects the ordinary channel, whose tap intent is built from
        // FLAG_EDIT_USER_DATA; on that path the intent passed here is not used.
        notificationService.displayNotification(context, context.getString(R.string.user_update_notification_text),
                MainActivity.FLAG_EDIT_USER_DATA,
                false,
                intent);
    }

    private Calendar getCalendar(long timestamp, int interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Calendar.DATE adds whole days and carries over month and year ends.
        calendar.add(Calendar.DATE, interval);

        return calendar;
    }

    private void setAlarm(Calendar calendarAlarm) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The request code and intent are the same every time, so the PendingIntents match and
        // AlarmManager.set replaces any alarm scheduled earlier instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, calendarAlarm.getTimeInMillis(), pendingIntent);
    }

    private long getUserDataTimeStamp() {
        return userService.getRegistrationTimeStamp();
    }

    private void saveNotificationInfo(long timestamp, int index) {
        // commit writes synchronously, so the stage and its time are stored together before the
        // method returns.
        this.sharedPreferences.edit()
                .putLong(TIMESTAMP_KEY, timestamp)
                .putInt(INDEX_KEY, index).commit();
    }

    private long getLatestNotificationTimeStamp() {
        // Returns 0 when nothing is saved. It is read only when the index is FIRST_NOTIFICATION,
        // and that index is always saved together with a timestamp.
        return this.sharedPreferences.getLong(TIMESTAMP_KEY, 0);
    }

    private int getLatestNotificationIndex() {
        return this.sharedPreferences.getInt(INDEX_KEY, INVALID_NOTIFICATION);
    }

    public void resetNotifications() {
        // With both keys removed the index reads back as INVALID_NOTIFICATION, so the next due
        // check shows the first reminder again.
        this.sharedPreferences.edit().remove(TIMESTAMP_KEY).remove(INDEX_KEY).commit();
    }
}
