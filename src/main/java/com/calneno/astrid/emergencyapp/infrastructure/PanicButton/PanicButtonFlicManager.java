/*
 * Keeps paired Flic2 panic buttons connected through the Flic2Manager singleton and turns a held
 * button into a panic event for the IPanicButtonFlicManagerEventListener. The constructor starts
 * the manager and connects the known buttons, which also schedules a 30-minute ping alarm to
 * PanicTimerReceiver; unpairButtons forgets the buttons and cancels that alarm. Scanning pairs new
 * buttons, records the pairing in the "prefs" file and attaches the same listener as connecting
 * does. A hold starts a one-second timer that a button release cancels, so the event fires only if
 * the button is still down a second after the hold is reported. Destroy detaches the stored
 * listeners and stops any scan.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

import io.selrera.flic2libandroid.BatteryLevel;
import io.selrera.flic2libandroid.Flic2Button;
import io.selrera.flic2libandroid.Flic2ButtonListener;
import io.selrera.flic2libandroid.Flic2Manager;
import io.selrera.flic2libandroid.Flic2ScanCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PanicButtonFlicManager {
    private static final String TAG = "PanicButtonFlicManager";


    /**
     * Receives every button event; the callbacks below call it without a null check, so it must be
     * set before any button reports.
     */
    public IPanicButtonFlicManagerEventListener managerListener;
    /**
     * One entry per button that has a listener attached, filled by listenToLongButtonPress and
     * read by connectAllKnownFlicButtons and Destroy; entries are never removed.
     */
    private HashMap<Flic2Button, Flic2ButtonListener> listeners = new HashMap<>();
    /**
     * The pending panic timer, or null when none is running; the timer thread and the button
     * listener both read and clear it.
     */
    private Timer buttonPressTimer;

    /**
     * Milliseconds a hold must last, after the hold is reported, before the panic event fires.
     */
    private static final int LONGPRESS_TRIGGER_DURATION = 1000;

    private Context serviceContext;

    /**
     * The manager is started with the application context from BeanProvider rather than the passed
     * context. The passed context is kept for toasts, preferences and alarms.
     */
    public PanicButtonFlicManager(Context context, IPanicButtonFlicManagerEventListener eventListener) {
        serviceContext = context;
        managerListener = eventListener;

        try {
            // new Handler() binds to the looper of the calling thread. Without one it throws, and
            // the catch below only logs the failure.
            Flic2Manager.initAndGetInstance(BeanProvider.beanProvider().getContext(), new Handler());
        }
        catch (Exception exception) {
            Utilities.LogError(TAG, exception.toString());
        }

        connectAllKnownFlicButtons();
    }


    /**
     * Asks each paired button to connect and attaches a listener once per button. A
     * SecurityException from missing Bluetooth permission stops the loop and shows a toast, and
     * the ping alarm is scheduled in either case.
     */
    public void connectAllKnownFlicButtons() {
        Flic2Manager manager = Flic2Manager.getInstance();
        try {
            List<Flic2Button> buttons = manager.getButtons();
            for (Flic2Button button : buttons) {
                button.connect();
                // A button keeps its listener when Bluetooth returns; a second one would report
                // every event twice.
                if (!listeners.containsKey(button))
                    listenToLongButtonPress(button);
            }
        }
        catch (SecurityException securityException) {

            Toast toast = Toast.makeText(serviceContext,
                    "Bluetooth permissions have been revoked. Please re-enable for the app in system settings.",
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        //Start Timer to send ping events.
        startTimer();
    }


    private void startTimer() {

        // true also registers the repeating alarm in scheduleNextAlarmForPing.
        final boolean repeat = true;
        scheduleNextAlarmForPing(serviceContext, repeat);
    }


    /**
     * Every call builds the same broadcast PendingIntent for PanicTimerReceiver with request code
     * 0, so each alarm set here replaces the one set before it with that PendingIntent. Any
     * exception, including a missing alarm service, is only logged.
     */
    public static void scheduleNextAlarmForPing(Context context, boolean repeat)
    {
        // Ping alarm fires every 30 minutes
        try {
            final long delayMinutes = 30;
            // 30 × 60 × 1000 = 1,800,000 ms.
            long delayMilli = delayMinutes * 60 * 1000;

            Log.e(TAG, "Scheduling 30 Minutes trigger the alarm");

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(context, PanicTimerReceiver.class);
            PendingIntent pIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                pIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // If exact alarms are not allowed on Android 12 or later, the inexact call still
                // fires while idle, but the system may shift its time.
                if(manager.canScheduleExactAlarms())
                {
                    Log.i(TAG,"setExactAndAllowWhileIdle");
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delayMilli + System.currentTimeMillis(), pIntent);
                }
                else
                {
                    Log.i(TAG,"setAndAllowWhileIdle");
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delayMilli + System.currentTimeMillis(), pIntent);
                }
            }
            else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delayMilli + System.currentTimeMillis(), pIntent);
            }

            if (repeat) {
                // The repeating alarm uses the same PendingIntent, so it takes the place of the
                // one-shot alarm set above. Its first trigger is now and it then repeats every
                // 1,800,000 ms.
                manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), delayMilli, pIntent);
            }
        } catch (Exception exception) {
            Log.e("Panic", exception.toString());
        }
    }


    private void stopTimer() {

        // Rebuilds the intent with the same receiver and request code 0 that
        // scheduleNextAlarmForPing uses, so the cancel reaches the ping alarm.
        AlarmManager manager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(serviceContext, PanicTimerReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(serviceContext, 0, myIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        manager.cancel(pIntent);
    }



    /**
     * Starts a library scan whose progress callbacks only show toasts. A successful pairing marks
     * "ButtonsPaired" and attaches the long-press listener, and any other result code goes to
     * onButtonErrorEvent.
     */
    public void scanForNewButtons() {
        Flic2Manager manager = Flic2Manager.getInstance();

        manager.startScan(new Flic2ScanCallback() {
            @Override
            public void onDiscoveredAlreadyPairedButton(Flic2Button button) {

                PanicButtonUINotifier.showToast(R.string.panicflow_foundflic);
            }

            @Override
            public void onDiscovered(String bdAddr) {

                PanicButtonUINotifier.showToast(R.string.panicflow_foundflic);
            }

            @Override
            public void onConnected() {

                PanicButtonUINotifier.showToast(R.string.panicflow_connectedwaitforpairing);
            }

            // Pairing requests need no action here.
            @Override public void onAskToAcceptPairRequest() {
            }

            @Override
            public void onComplete(int result, int status, final Flic2Button button) {
                if (result == Flic2ScanCallback.RESULT_SUCCESS) {
                    // "ButtonsPaired" is read by PanicButtonNotificationManager.showNotification
                    // to choose the battery icon. commit writes synchronously before the listener
                    // is attached.
                    SharedPreferences sharedPref =serviceContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putBoolean("ButtonsPaired", true);
                    editor.commit();

                    // Listener registration is posted to the main looper instead of running on the
                    // thread of the scan callback.
                    Handler handle = new Handler(Looper.getMainLooper());

                    handle.post(new Runnable() {
                        @Override
                        public void run() {

                            listenToLongButtonPress(button);
                        }
                    });

                    PanicButtonUINotifier.showToast(R.string.panicflow_scanwizard_successfullypaired);
                }
                else
                    managerListener.onButtonErrorEvent(result);
            }
        });

    }

    /**
     * Forgets every paired button and then cancels the ping alarm. Entries in listeners and the
     * "ButtonsPaired" flag are left as they are.
     */
    public void unpairButtons() {

        Flic2Manager manager = Flic2Manager.getInstance();
        List<Flic2Button> buttons = manager.getButtons();
        for (Flic2Button button : buttons) {

            manager.forgetButton(button);
        }

        //Stop ping every 30 minutes.
        stopTimer();
    }


    /**
     * Replaces buttonPressTimer with a new Timer, so callers stop the old one first, as the hold
     * handler does. After LONGPRESS_TRIGGER_DURATION the task runs on the timer thread, raises
     * onButtonPressedEvent and then clears its own timer.
     */
    public void schedulePanicCallAfterPress() {

        try {
            buttonPressTimer = new Timer();

            buttonPressTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    managerListener.onButtonPressedEvent();
                    // A release may already have cleared the field while the task was starting.
                    if (buttonPressTimer != null){
                        buttonPressTimer.cancel();
                        buttonPressTimer.purge();
                        buttonPressTimer = null;
                    }
                }
            }, LONGPRESS_TRIGGER_DURATION);
        }
        catch(Exception exception){
            Log.e(TAG, exception.toString());
        }
    }



    /**
     * Cancels the pending panic task if there is one; with no pending task it does nothing.
     */
    private void stopPanicCallTimer() {

        if (buttonPressTimer != null) {
            buttonPressTimer.cancel();
            buttonPressTimer.purge();
            buttonPressTimer = null;
        }
    }



    /**
     * Builds one listener that turns hold and release into the panic timer logic, reports
     * connection changes and forwards battery levels, then registers and records it.
     */
    public void listenToLongButtonPress(Flic2Button button) {

        button.setAutoDisconnectTime(511); // Maximum
        Flic2ButtonListener listener = new Flic2ButtonListener() {

           @Override
            public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
                Log.i(TAG, "onButtonUpOrDown wasQueued:"+wasQueued+" lastQueued:"+lastQueued+" timestamp:"+timestamp+" isUp:"+isUp+" isDown:"+isDown);

                // Down events are only logged. Each release cancels a pending panic and is
                // forwarded.
                if (isUp) {

                    Log.i(TAG, "ButtonUp: Canceling existing panic timer");
                    stopPanicCallTimer();
                    managerListener.onButtonUpOrDown();
                }
            }


            @Override
            public void onButtonClickOrHold(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold) {
                Log.i(TAG, "onButtonClickOrHold wasQueued:"+wasQueued+" lastQueued:"+lastQueued+" timestamp:"+timestamp+" isClick:"+isClick+" isHold:"+isHold);

                // Clicks are ignored. For example, if the hold is reported at t and the button is
                // released at t+600 ms, the timer is cancelled; if it is released at t+1200 ms,
                // the event already fired at t+1000 ms.
                if (isHold) {

                    stopPanicCallTimer();
                    schedulePanicCallAfterPress();
                }
            }


            // A disconnect and a connection failure both reach the listener as a lost connection.
            @Override
            public void onDisconnect(Flic2Button button) {

                Utilities.LogError(TAG, "onDisconnect");
                managerListener.onButtonConnectionLostEvent();
            }


            @Override
            public void onFailure(Flic2Button button, int errorCode, int subError) {

                Utilities.LogError(TAG, "onConnectionFailed errorCode:" + errorCode+" subCode:"+subError);
                managerListener.onButtonConnectionLostEvent();
            }


            // Reports readiness, then shows the battery level the button last reported if it is
            // above 0. Without a reading it falls back to a string stored in the
            // last-known-battery preferences and uses it only if it is within 1 to 100.
            @Override
            public void onReady(Flic2Button button, long timestamp) {

                Utilities.LogError(TAG, "onReady");
                managerListener.onButtonReadyEvent();

                BatteryLevel batteryLevel = button.getLastKnownBatteryLevel();
                if (batteryLevel != null) {

                    int percentage = batteryLevel.getEstimatedPercentage();
                    if (percentage > 0) {

                        PanicButtonService.UpdateUIBatteryValue(percentage);
                    }
                }
                else {

                    SharedPreferences prefs = serviceContext.getSharedPreferences(PanicButtonEventHandler.PREFS_LASTKNOWNBATTERY_KEY, Context.MODE_PRIVATE);
                    String strBattery = prefs.getString(PanicButtonEventHandler.KEY_STALKING_BATTERY, "");
                    if (!strBattery.isEmpty()) {

                        int iValue = Integer.parseInt(strBattery);
                        if (iValue > 0 && iValue <= 100)
                            PanicButtonService.UpdateUIBatteryValue(iValue);
                    }
                }
            }

            // A level within 1 to 100 goes to onBatteryStatusEvent with the context, not to
            // UpdateUIBatteryValue as in onReady; 0 and out-of-range values are dropped.
            @Override
            public void onBatteryLevelUpdated(Flic2Button button, BatteryLevel batteryLevel) {

                int percentage = batteryLevel.getEstimatedPercentage();
                if (percentage > 0 && percentage <= 100) {

                    PanicButtonService.onBatteryStatusEvent(percentage, serviceContext);
                }
            }

        };


        button.addListener(listener);
        // The listener is stored so Destroy can detach it later.
        listeners.put(button, listener);
    }

    /**
     * Counts the paired buttons and returns 0 if the manager throws.
     */
    private static int getNumberRegisteredButtons() {

        try {

            Flic2Manager manager = Flic2Manager.getInstance();
            List<Flic2Button> buttons = manager.getButtons();
            return buttons.size();
        } catch (Exception e) {
            return  0;
        }
    }

    /**
     * Detaches each stored listener and sets the auto-disconnect time to 120. An exception stops
     * the loop for the remaining buttons, but the scan is still stopped. The map itself is not
     * cleared.
     */
    public void Destroy() {

        try {

            for (Map.Entry<Flic2Button, Flic2ButtonListener> entry : listeners.entrySet()) {
                entry.getKey().removeListener(entry.getValue());
                entry.getKey().setAutoDisconnectTime(120);
            }
        }
        catch(Exception exception) {
            Utilities.LogError(TAG, exception.toString());
        }

        Flic2Manager.getInstance().stopScan();
     }

}
