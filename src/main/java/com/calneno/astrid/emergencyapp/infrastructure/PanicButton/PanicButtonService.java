/*
 * A foreground service that owns the Flic and Bluetooth button managers, receives their callbacks,
 * and turns a button press into an emergency call with sound, vibration and logging. The static
 * fields (flicManager, uiNotifier, mediaPlayer, uiBatteryListener) are shared with static entry
 * points, so callers without a service reference can start, stop, pair or call. These fields are
 * null until onCreate runs and are reset in onDestroy. Pairing while the service is stopped sets a
 * flag and starts the service, and onCreate then begins the scan. Battery readings flow through
 * onBatteryStatusEvent into preferences, low-battery notifications and the UI listener.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnCompleteOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNextOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.CreateRouteSetSessionSessionAnswer;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class PanicButtonService extends Service implements IPanicButtonFlicManagerEventListener, IPanicButtonBluetoothManagerListener {
    private static final String TAG = "PanicButtonService";
    /**
     * Delay before the connection-lost notification is shown; a ready event inside this window
     * cancels it without notifying.
     */
    private static final int BUTTON_DISCONNECTED_BUFFER = 60000; // 60 seconds in ms

    /**
     * Static so static entry points such as pairUnpairButtons can reach it; pairUnpairButtons
     * treats null as meaning the service is not running.
     */
    private static PanicButtonFlicManager flicManager;
    private PanicButtonBluetoothManager bluetoothManager;
    /**
     * Set by pairUnpairButtons when no manager exists yet, and consumed once in onCreate.
     */
    private static boolean flicManagerScanForButtonsWhenInitialized;
    /**
     * Non-null means a connection-lost notification is pending; NotifyUserFlicButtonListening uses
     * this to choose between silently cancelling and showing the ready notification.
     */
    private Timer buttonDisconnectedTimer;
    /**
     * Kept across calls so a new press can stop a sound that is still playing.
     */
    private static MediaPlayer mediaPlayer;

    private static final int SERVICE_NOTIFICATION_ID = 12345;

    private static PanicButtonUINotifier uiNotifier;
    /**
     * Public hook for the UI; it receives -1 when the service is destroyed and 0 when the
     * connection-lost delay expires.
     */
    public static IPanicUIBatteryListener uiBatteryListener;

    private static Context getContext() {
        return BeanProvider.beanProvider().getContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Returning null means the service cannot be bound and is only started.
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        bluetoothManager = new PanicButtonBluetoothManager(this, this);
        // Must exist before startForeground, because the foreground notification is built from it.
        uiNotifier = new PanicButtonUINotifier();
        // From Q onward the connected-device foreground type is passed; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From Android 10 (API level 29), we need to provide the foreground service type in startForeground
            startForeground(SERVICE_NOTIFICATION_ID, uiNotifier.getServiceRunningInBackgroundNotification(getText(R.string.panicflow_notificationtext), ""), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else {
            startForeground(SERVICE_NOTIFICATION_ID, uiNotifier.getServiceRunningInBackgroundNotification(getText(R.string.panicflow_notificationtext), ""));
        }

        flicManager = new PanicButtonFlicManager(this, this);
        // Runs a scan that was requested before the service existed, and clears the flag so it
        // happens only once.
        if (flicManagerScanForButtonsWhenInitialized) {
            flicManagerScanForButtonsWhenInitialized = false;
            scanNewButton();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Relies on onCreate having created both managers.
        flicManager.Destroy();
        flicManager = null;
        uiNotifier = null;
        bluetoothManager.Unregister();
        bluetoothManager = null;
        if (buttonDisconnectedTimer != null) {
            buttonDisconnectedTimer.cancel();
            buttonDisconnectedTimer.purge();
            buttonDisconnectedTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (uiBatteryListener != null) {
            // -1 tells the UI that no battery value is available.
            uiBatteryListener.setBatteryValue(-1);
            uiBatteryListener = null;
        }

        //make a broadcast on restartservice, to the receiver that starts the service again

        Intent intent = new Intent();
        // UpdateReceiver restarts the service only when buttons are paired and this is not the
        // first run.
        intent.setAction("restartservice");
        intent.setClass(this, UpdateReceiver.class);
        this.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        //This is to restart the service after the user clears the apps from the app manager on the phone
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // Request code 1 with FLAG_ONE_SHOT, so the pending intent can be fired once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the restart fires about one second after the
        // task is removed, or later if the device is asleep.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // contents are not read.
        return START_STICKY;
    }

    public static void startPanicButtonService(Context context) {
        Log.i(TAG, "startPanicButtonService");
        // Ask for battery optimization exception
        final String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        // Opens the system exemption screen only when the app is not already exempt;
        // resolveActivity guards devices that lack that screen.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent powerManagerIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            powerManagerIntent.setData(Uri.parse("package:" + packageName));
            powerManagerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                if (powerManagerIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(powerManagerIntent);
                } else {
                    Log.e(TAG, "Battery optimization settings not available.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Battery optimization settings activity not found: " + e.toString());
            }
        }

        // Start the panic button service
        Intent intent = new Intent(context, PanicButtonService.class);

        // From O onward, startForegroundService is used, and the service must call startForeground
        // promptly, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ContextCompat.startForegroundService(context, intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start foreground service: " + e.toString());
            }
        } else {
            context.startService(intent);
        }
    }

    public static void startPanicButtonServiceOnlyIfPairedButtonsInPlace(Context context) {
        Log.i(TAG, "startPanicButtonServiceOnlyIfPairedButtonsInPlace");

        // The first call after install clears the whole "prefs" file, records FirstRun=false and
        // returns without starting. Later calls start the service only if ButtonsPaired is true.
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean firstRun = sharedPreferences.getBoolean("FirstRun", true);
        if (firstRun) {
            // commit is synchronous, so the second edit is applied after the clear has completed.
            sharedPreferences.edit().clear().commit();
            sharedPreferences.edit().putBoolean("FirstRun", false).commit();
            return;
        }

        boolean buttonsPaired = sharedPreferences.getBoolean("ButtonsPaired", false);
        if (buttonsPaired) {
            startPanicButtonService(context);
        }
    }

    public static void stopPanicButtonService() {
        Log.i(TAG, "stopPanicButtonService");
        Intent intent = new Intent(getContext(), PanicButtonService.class);
        getContext().stopService(intent);
    }

    // Plays a sound and vibrates to let the user know the call is being placed
    private static void NotifyUserCallInitiated(final Context applicationContext) {
        Log.i(TAG, "NotifyUserCallInitiated");
        try {
            // A missing player is created; a playing player is stopped and recreated so the sound
            // restarts; a finished player is started again.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(applicationContext, R.raw.makeacall);
                mediaPlayer.setVolume(1, 1);
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(applicationContext, R.raw.makeacall);
                mediaPlayer.setVolume(1, 1);
            }
            mediaPlayer.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Vibrator vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 1000 ms, then blocks the calling thread for 500 ms before CallPolice goes
        // on to dial.
        vibrator.vibrate(1000);

        try {
            Thread.sleep(500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void ShowLastBatteryValue() {
        Context context = BeanProvider.beanProvider().getContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean isPanicFlowButtonAdded = sharedPreferences.getBoolean("ButtonsPaired", false);
        if (isPanicFlowButtonAdded) {
            String stalkingBattery = context.getSharedPreferences(PanicButtonEventHandler.PREFS_LASTKNOWNBATTERY_KEY, Context.MODE_PRIVATE).getString(PanicButtonEventHandler.KEY_STALKING_BATTERY, "");
            // A missing value is read as an empty string and skipped; only values from 1 to 100
            // reach the UI. Integer.parseInt throws on non-numeric text, and nothing here catches
            // it.
            if (!stalkingBattery.isEmpty()) {
                int intvalue = Integer.parseInt(stalkingBattery);
                if (intvalue > 0 && intvalue <= 100) {
                    UpdateUIBatteryValue(intvalue);
                }
            }
        }
    }

    private void NotifyUserFlicConnectionLost() {
        Log.i(TAG, "NotifyUserFlicConnectionLost");
        // Further loss events while a timer is pending are ignored, so the 60-second delay counts
        // from the first loss.
        if (buttonDisconnectedTimer == null) {
            buttonDisconnectedTimer = new Timer();
            // The 1 ms period does not repeat, because the task cancels its own timer on its first
            // run.
            buttonDisconnectedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the main thread.
                    uiNotifier.showPushNotification(R.string.panicflow_flicbuttonconnectionlost_title, R.string.panicflow_flicbuttonconnectionlost_text);
                    if (buttonDisconnectedTimer != null) {
                        buttonDisconnectedTimer.cancel();
                        buttonDisconnectedTimer.purge();
                        buttonDisconnectedTimer = null;
                    }
                    // 0 fails the positive check in UpdateUIBatteryValue, so only the listener is
                    // told.
                    UpdateUIBatteryValue(0);
                }
            }, BUTTON_DISCONNECTED_BUFFER, 1);
        }
    }

    private void NotifyUserFlicButtonListening() {
        Log.i(TAG, "NotifyUserFlicButtonListening");
        // A reconnection inside the 60-second window cancels the pending notice silently; with no
        // pending timer, such as on the first connection, the ready notification is shown.
        if (buttonDisconnectedTimer != null) {
            buttonDisconnectedTimer.cancel();
            buttonDisconnectedTimer.purge();
            buttonDisconnectedTimer = null;
        } else {
            uiNotifier.showPushNotification(R.string.panicflow_flicbuttonconnectionready_title, R.string.panicflow_flicbuttonconnectionready_text);
        }
    }

    private int getScanWizardErrorMessageResourceId(int errorCode) {
        Log.i(TAG, "getScanWizardErrorMessageResourceId");
        // Codes 2 and 4 share one message. Code 7 and any unlisted code fall to the default; code
        // 3 never reaches here from onButtonErrorEvent.
        switch (errorCode) {
            case 0:
                return R.string.panicflow_scanwizard_ALREADY_SCANNING;
            case 1:
                return R.string.panicflow_scanwizard_BLUETOOTH_OFF;
            case 2:
            case 4:
                return R.string.panicflow_scanwizard_NO_BUTTONS_FOUND_DURING_SCAN;
            case 6:
                return R.string.panicflow_scanwizard_INTERNET_FAILURE;
            case 5:
                return R.string.panicflow_scanwizard_BUTTON_VERIFY_TIMEOUT;
            case 8:
                return R.string.panicflow_scanwizard_BLUETOOTH_ERROR;
            case 9:
                return R.string.panicflow_scanwizard_CANCELLED;
            default:
                return R.string.panicflow_scanwizard_INVALID_BUTTON_RESPONSE;
        }
    }

    @Override
    public void onButtonUpOrDown() {
        // Each up or down event refreshes the battery display from the stored value.
        ShowLastBatteryValue();
    }

    @Override
    public void onButtonPressedEvent() {
        Log.i(TAG, "onButtonPressedEvent");
        try {
            // Location refresh failures are swallowed, so the call is always placed.
            BeanProvider.beanProvider().locationService().updateDefaultLocation();
        } catch (Exception ex) {
        }
        CallPolice();
    }

    @Override
    public void onButtonConnectionLostEvent() {
        Log.i(TAG, "onButtonConnectionLostEvent");
        NotifyUserFlicConnectionLost();
        PanicButtonEventHandler.LogButtonIsDisconnected(this);
    }

    @Override
    public void onButtonReadyEvent() {
        Log.i(TAG, "onButtonReadyEvent");
        NotifyUserFlicButtonListening();
        PanicButtonEventHandler.ClearButtonDisconnectStats(this);
    }

    @Override
    public void onButtonErrorEvent(int errorCode) {
        Log.i(TAG, "onButtonErrorEvent " + errorCode);
        // Code 3 is ignored entirely; every other code shows a toast and stops the whole service.
        if (errorCode != 3) {
            PanicButtonUINotifier.showToast(getScanWizardErrorMessageResourceId(errorCode));

            stopPanicButtonService();
        }
    }

    public static void onBatteryStatusEvent(int batteryPercentage, Context context) {
        Log.i(TAG, "onBatteryStatusEvent " + batteryPercentage);
        // Only positive values go to the last-known store, but every value, including 0 or
        // negatives, is saved under Battery/LastValue and sent to the UI.
        if (batteryPercentage > 0) {
            PanicButtonEventHandler.LogLastKnownBatteryStatus(batteryPercentage, context);
        }
        context.getSharedPreferences("Battery", Context.MODE_PRIVATE).edit().putInt("LastValue", batteryPercentage).apply();
        UpdateUIBatteryValue(batteryPercentage);
    }

    public static void UpdateUIBatteryValue(int batteryPercentage) {
        // A value from 1 to 4 triggers the critical notification and 5 to 9 the warning; for
        // example, 7 gives the warning. 10 or more, or 0 and below, shows none. Each low reading
        // pushes again, and a null uiNotifier skips notifications but still updates the listener.
        if (batteryPercentage > 0) {
            if (batteryPercentage > 0 && batteryPercentage < 5 && uiNotifier != null) {
                uiNotifier.showPushNotification(R.string.panicflow_batteryrunninglow_criticaltitle, R.string.panicflow_batteryrunninglow_criticalmessage);
            } else if (batteryPercentage > 0 && batteryPercentage < 10 && uiNotifier != null) {
                uiNotifier.showPushNotification(R.string.panicflow_batteryrunninglow_warningtitle, R.string.panicflow_batteryrunninglow_warningmessage);
            }
        }

        if (uiBatteryListener != null) {
            uiBatteryListener.setBatteryValue(batteryPercentage);
        }
    }

    @Override
    public void onBluetoothOffAndReconnectingEvent() {
        Log.i(TAG, "onBluetoothOfAndReconnectingEvent ");
        // Relies on the service being created, because flicManager is static and null otherwise.
        flicManager.connectAllKnownFlicButtons();
    }

    /**
     * Retrieve the SessionId from a createRouteSetSessionAnswer
     *
     * @return The session id in the answer
     */
    private static Func1<CreateRouteSetSessionSessionAnswer, String> toSessionId() {
        return new Func1<CreateRouteSetSessionSessionAnswer, String>() {
            @Override
            public String call(CreateRouteSetSessionSessionAnswer answer) {
                return answer.getSessionId();
            }
        };
    }

    public static void sendStatistics(final Context context) {
        Log.i(TAG, "sendStatistics ");
        CallOption callOption = BeanProvider.beanProvider().configurationService().getStalkingCallOption();
        // Creating the route-set session is how statistics are sent; stats are cleared only on
        // completion, so after an error they stay for the next attempt.
        BeanProvider.beanProvider().callService().createRouteSetSession(callOption, false, false)
                .map(toSessionId())
                .subscribe(new JustOnCompleteOrOnError<String>() {
                    @Override
                    public void onCompleted() {
                        PanicButtonEventHandler.ClearBluetoothStats(context);
                        PanicButtonEventHandler.ClearCallStats(context);
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.i(TAG, "sendStatistics failed!!!");
                    }
                });
    }

    public static void pairUnpairButtons() {
        Log.i(TAG, "pairUnpairButtons ");
        // Acts as a toggle: when paired, it unpairs and clears the battery stats; otherwise it
        // scans, first starting the service if needed and deferring the scan to onCreate through
        // the flag.
        boolean isAdded = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("ButtonsPaired", false);
        if (isAdded) {
            unpairButtons();
            PanicButtonEventHandler.ClearLastKnownBatteryStats(getContext());
        } else {
            if (flicManager == null) {
                flicManagerScanForButtonsWhenInitialized = true;
                startPanicButtonService(getContext());
            } else {
                scanNewButton();
            }
        }
    }

    private static void scanNewButton() {
        Log.i(TAG, "scanNewButton ");
        PanicButtonUINotifier.showToast(R.string.panicflow_startscanning);
        flicManager.scanForNewButtons();
    }

    private static void unpairButtons() {
        Log.i(TAG, "unpairButtons ");
        PanicButtonUINotifier.showToast(R.string.panicflow_unpairingallknownbuttons_started);
        // Exceptions from unpairing or stopping the service are logged, and the preference and
        // battery value below are still reset.
        try {
            flicManager.unpairButtons();

            stopPanicButtonService();
        } catch (Exception e) {
            Utilities.LogError(TAG, e.toString());
        }

        getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("ButtonsPaired", false).commit();
        PanicButtonUINotifier.showToast(R.string.panicflow_unpairingallknownbuttons_done);
        getContext().getSharedPreferences("Battery", Context.MODE_PRIVATE).edit().remove("LastValue").commit();
    }

    private static void CancelAnyOngoingCall() {
        // Reaches the internal telephony interface through reflection to end any active call; any
        // failure, such as a missing class or refused access, is logged and CallPolice carries on.
        try {
            Class classTelephony = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?> classTelephonyStub = classTelephony.getClasses()[0];

            Class<?> classServiceManager = Class.forName("android.os.ServiceManager");
            Class<?> classServiceManagerNative = Class.forName("android.os.ServiceManagerNative");

            Method getService = classServiceManager.getMethod("getService", String.class);
            Method tempInterfaceMethod = classServiceManagerNative.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();

            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = classTelephonyStub.getMethod("asInterface", IBinder.class);
            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            Method callMethod = classTelephony.getMethod("endCall");
            callMethod.invoke(telephonyObject);

        } catch (Exception e) {
            Utilities.LogError(TAG, "Could not stop ongoing call if any");
        }
    }

    public static void CallPolice() {
        final Context context = getContext();
        // Steps run in order: timestamp, end any ongoing call, sound and vibration (about 500 ms
        // blocking), direct dial, then asynchronous call-option handling and location logging.
        // Without a configured stalking option the number dialed is an empty string.
        if (context != null) {
            final long unixTime = PanicButtonEventHandler.GetCurrentTimestamp();
            // Stored in a static field of PanicButtonEventHandler, so the latest press overwrites
            // the previous timestamp.
            PanicButtonEventHandler.LastPanicCallUnixTimeStamp = unixTime;
            CancelAnyOngoingCall();
            CallOption stalkingCallOption = BeanProvider.beanProvider().configurationService().getStalkingCallOption();

            String phoneNumber = "";
            if (stalkingCallOption != null)
                phoneNumber = stalkingCallOption.getCallActionParameter();

            NotifyUserCallInitiated(context);
            BeanProvider.beanProvider().dialerService().startDirectCall(context, phoneNumber);
            BeanProvider.beanProvider().callService().asyncManageCallOption(stalkingCallOption)
                    .subscribe(new JustOnCompleteOrOnError<String>() {

                        @Override
                        public void onCompleted() {
                            // Call stats are cleared only after the call option was handled
                            // successfully.
                            PanicButtonEventHandler.ClearCallStats(context);
                            Utilities.LogInfo(TAG, "Succeeded to manage call option");
                        }
                        @Override
                        public void onError(Throwable e) {
                            Utilities.LogError(TAG, "Error when managing call option", e);
                        }
                    });

            try {
                BeanProvider.beanProvider().callService().getLatestLocationOrDefault(null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new JustOnNextOrOnError<Location>() {
                            @Override
                            public void onNext(Location location) {
                                PanicButtonEventHandler.LogPanicCall(unixTime, location, context);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed lookup, or a subscription that throws in the catch
                                // below, still logs the call, only without a location.
                                PanicButtonEventHandler.LogPanicCall(unixTime, null, context);
                            }
                        });
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                PanicButtonEventHandler.LogPanicCall(unixTime, null, context);
            }
        } else
            Utilities.LogInfo(TAG, "getApplication() is null");
    }

    // Used while updating to restart the service running.
    public static class UpdateReceiver extends BroadcastReceiver {
        public UpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive UpdateReceiver");
            // Receives the restartservice broadcast sent from onDestroy.
            startPanicButtonServiceOnlyIfPairedButtonsInPlace(context);
        }
    }

    // Used during boot up to start the service running.
    public static class BootUpReceiver extends BroadcastReceiver {
        public BootUpReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive BootUpReceiver");
            // Runs the same paired-buttons check after boot, so a first run after install only
            // clears the preferences.
            startPanicButtonServiceOnlyIfPairedButtonsInPlace(context);
        }
    }
}
