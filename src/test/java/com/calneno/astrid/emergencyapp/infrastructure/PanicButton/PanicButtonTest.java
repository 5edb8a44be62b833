/*
 * Robolectric tests of the Flic 2 panic button, driven as a user would. Three taps on the action
 * bar's Flic view open a password prompt. A wrong password is refused, and the correct one is used
 * to pair (starting PanicButtonService) and again to unpair (stopping it). Before each test, known
 * buttons are forgotten, permissions are granted and MainActivity is launched; tearDown destroys
 * any service a test built. Button events are injected by calling the first listener registered on
 * the paired button. Results are read from shared preferences named by PanicButtonEventHandler
 * constants, from notifications and alarms, and from the lines the backend appends to
 * stubs/run/backend.log after a recorded size.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import static com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonEventHandler.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.EmergencyApp;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.launcher.LauncherActivity;
import com.calneno.countries.Country;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.selrera.flic2libandroid.BatteryLevel;
import io.selrera.flic2libandroid.Flic2Button;
import io.selrera.flic2libandroid.Flic2ButtonListener;
import io.selrera.flic2libandroid.Flic2Manager;
import rx.schedulers.Schedulers;

/** The Flic 2 panic button as a user runs it, with the stand-in button; the servers of stubs/start answer. */
@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest {
    /**
     * Thirty minutes in milliseconds: the ping alarm's repeat interval and the expected distance
     * to its next trigger.
     */
    private static final int THIRTY_MINUTES = 30 * 60 * 1000;

    private Application app;
    private MainActivity activity;
    /**
     * Built by pair() or by a test itself; tearDown destroys it when it is set.
     */
    private ServiceController<PanicButtonService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager may not exist yet, hence the null check; forgetting every known button makes
        // each test start unpaired, so pair() finds its button at index 0.
        if (Flic2Manager.getInstance() != null) {
            for (Flic2Button button : Flic2Manager.getInstance().getButtons()) {
                Flic2Manager.getInstance().forgetButton(button);
            }
        }
        // Granting scan, connect, call and location permissions up front keeps the flows from
        // stopping at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = (MainActivity) Start.launch();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void tripleTapWithPasswordPairsTheButtonAndAgainUnpairsIt() throws Exception {
        // A wrong password only shows a toast and starts no service.
        enterPassword("panic");
        assertToast(R.string.panicflow_incorrectpassword);
        assertNull(shadowOf(app).getNextStartedService());

        pair();
        assertTrue(prefs("prefs").getBoolean("ButtonsPaired", false));
        assertToast(R.string.panicflow_scanwizard_successfullypaired);
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.panicflow_notificationtext), running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The manifest must declare the service with the connected-device foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, PanicButtonService.class), 0).getForegroundServiceType());
        // Opening the launcher with the running notification's tap intent must forward to
        // MainActivity.
        Robolectric.buildActivity(LauncherActivity.class, shadowOf(running.contentIntent).getSavedIntent()).create();
        assertEquals(MainActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
        ShadowAlarmManager.ScheduledAlarm ping = alarms().peekNextScheduledAlarm();
        assertEquals(THIRTY_MINUTES, ping.interval);
        assertEquals(PanicTimerReceiver.class.getName(), name(shadowOf(ping.operation).getSavedIntent()));

        // A second correct password unpairs: the flag is cleared, all buttons are forgotten, the
        // ping alarm is cancelled and the service is stopped.
        enterPassword("panic123");
        assertFalse(prefs("prefs").getBoolean("ButtonsPaired", true));
        assertToast(R.string.panicflow_unpairingallknownbuttons_done);
        assertTrue(Flic2Manager.getInstance().getButtons().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
        assertPanicService(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void aFailedScanShowsItsMessageAndStopsTheService() throws Exception {
        enterPassword("panic123");
        // The service is built from the recorded start intent, and only onCreate is run here,
        // without a start command.
        service = Robolectric.buildService(PanicButtonService.class, shadowOf(app).getNextStartedService());
        service.get().onCreate();
        // A second request while the first scan runs.
        PanicButtonService.pairUnpairButtons();
        Start.idle(100);

        assertToast(R.string.panicflow_scanwizard_ALREADY_SCANNING);
        // The refused scan must both show its toast and stop the service.
        assertPanicService(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void appStartBootAndUpdateStartTheServiceOnlyWithPairedButtons() throws Exception {
        // Boot and package-replaced broadcasts, which must start nothing while no button is
        // paired.
        Intent[] starts = {new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)};
        for (Intent start : starts) {
            app.sendBroadcast(start);
            Start.idle(50);
            assertNull(shadowOf(app).getNextStartedService());
        }
        pair();
        // Destroyed and nulled here so tearDown does not destroy it a second time.
        service.destroy();
        service = null;
        // Drains the recorded service starts so the following checks see only starts made after
        // this point.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        ((EmergencyApp) app).onCreate();
        // With the paired flag stored, the application's onCreate starts the service.
        assertPanicService(shadowOf(app).getNextStartedService());
        for (Intent start : starts) {
            app.sendBroadcast(start);
            Start.idle(50);
            assertPanicService(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void holdBecomesPanicCallOneSecondLaterWithStalkingSessionAndLoggedLocation() throws Exception {
        Flic2Button button = pair();
        String account = register();
        // A GPS fix with a known latitude is simulated so the logged location can be matched
        // afterwards.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.85034);
        here.setLongitude(4.35171);
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        final String[] logged = new String[1];
        // Copies each changed value of the call preferences into logged[0]; the one-element array
        // lets the lambda write it.
        SharedPreferences.OnSharedPreferenceChangeListener logListener = (calls, key) -> logged[0] = calls.getString(key, logged[0]);
        prefs(PREFS_CALL_KEY).registerOnSharedPreferenceChangeListener(logListener);

        // backendCall reads only the log bytes after this size, so earlier tests' requests cannot
        // match.
        long from = backendLogSize();
        // A hold event, going by the test's name, which starts the panic flow.
        deliver(button).onButtonClickOrHold(button, false, false, 0, false, true);
        Start.idle(500);
        // Nothing is started after 500 ms, because the call comes only after the one-second wait.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Polls up to 3 s for the dial intent that follows.
        Intent call = nextStartedActivity(3000);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:101", call.getDataString());
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());

        // Waits up to 8 s for the session request sent for this account.
        String session = backendCall(account, from, 8000);
        assertTrue(session, session.contains("{\"key\":\"EventTypeCode\",\"value\":\"pol\"}"));
        assertTrue(session, session.contains("{\"key\":\"modules\",\"value\":\"stalking\"}"));
        assertTrue(session, session.contains("{\"key\":\"stalking.active\""));
        // The ping key belongs to the alarm's statistics call, not to a panic call.
        assertFalse(session, session.contains("stalking.ping"));
        assertTrue(logged[0], logged[0].contains("\"latitude\":\"50.85034\""));
    }

    @Test
    public void shortClickAndReleaseWithinOneSecondDoNotCall() throws Exception {
        Flic2Button button = pair();
        Flic2ButtonListener listener = deliver(button);

        // A press, a release and its click, then a second press reported as hold; its release 300
        // ms later falls inside the one-second wait and must cancel the call.
        listener.onButtonUpOrDown(button, false, false, 0, false, true);
        listener.onButtonUpOrDown(button, false, false, 0, true, false);
        listener.onButtonClickOrHold(button, false, false, 0, true, false);
        listener.onButtonUpOrDown(button, false, false, 0, false, true);
        listener.onButtonClickOrHold(button, false, false, 0, false, true);
        Start.idle(300);
        listener.onButtonUpOrDown(button, false, false, 0, true, false);

        // Polling 1.5 s outlasts the one-second wait, so a call that was still pending would show
        // up here.
        assertNull(nextStartedActivity(1500));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void batteryLevelIsStoredAndShownInTheActionBarAndTheNotification() throws Exception {
        Flic2Button button = pair();
        // A level of 7 percent, which counts as low here, as the icon and title checks below show.
        deliver(button).onBatteryLevelUpdated(button, new BatteryLevel(7));
        Start.idle(100);

        // The level is stored as the string "7", while the action bar shows "7%".
        assertEquals("7", stored(PREFS_LASTKNOWNBATTERY_KEY, KEY_STALKING_BATTERY));
        TextView level = batteryText();
        assertEquals("7%", level.getText().toString());
        assertEquals(View.VISIBLE, activity.getSupportActionBar().getCustomView().findViewById(R.id.panic_battery).getVisibility());
        Notification low = panicNotification();
        assertEquals(R.mipmap.ic_launcher_lowbattery, low.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.panicflow_batteryrunninglow_warningtitle), titleOf(low));
    }

    @Test
    public void bluetoothOffIsLoggedAButtonGoneOverAMinuteIsReportedAndBluetoothOnReconnectsIt() throws Exception {
        Flic2Button button = pair();
        // Bluetooth is switched off and the button's connection dropped together.
        bluetooth(BluetoothAdapter.STATE_OFF);
        button.dropConnection();
        // At 59 s the off period has a start but no end, and the disconnect time is stored, but no
        // notification is posted yet.
        Start.idle(59000);
        String off = stored(PREFS_BLUETOOTH_KEY, KEY_STALKING_BLUETOOTH);
        assertTrue(off, off.contains("startTime") && !off.contains("endTime"));
        assertNotNull(stored(PREFS_LASTBUTTONDISCONNECT_KEY, PREFS_BUTTONDISCONNECT_KEY));
        assertNull(panicNotification());
        // At 61 s in total the minute has passed, so the connection-lost notification appears and
        // the battery text is cleared but stays visible.
        Start.idle(2000);
        assertEquals(app.getString(R.string.panicflow_flicbuttonconnectionlost_title), titleOf(panicNotification()));
        assertEquals("", batteryText().getText().toString());
        assertEquals(View.VISIBLE, batteryText().getVisibility());

        // Turning bluetooth on closes the off period, clears the disconnect time and posts the
        // ready notification.
        bluetooth(BluetoothAdapter.STATE_ON);
        Start.idle(100);
        assertTrue(stored(PREFS_BLUETOOTH_KEY, KEY_STALKING_BLUETOOTH).contains("endTime"));
        assertNull(stored(PREFS_LASTBUTTONDISCONNECT_KEY, PREFS_BUTTONDISCONNECT_KEY));
        assertEquals(app.getString(R.string.panicflow_flicbuttonconnectionready_title), titleOf(panicNotification()));
        // Reconnecting must not register a second listener on the button.
        assertEquals(1, button.getListeners().size());
    }

    @Test
    public void pingAlarmSendsTheStatisticsEveryThirtyMinutesWithoutACall() throws Exception {
        pair();
        String account = register();

        long from = backendLogSize();
        // Sends the alarm's PendingIntent directly, as if the alarm had gone off.
        alarms().getNextScheduledAlarm().operation.send();
        String statistics = backendCall(account, from, 8000);
        // Module, battery and ping entries must appear in this order, with no location and no call
        // started.
        assertTrue(statistics, statistics.contains("{\"key\":\"modules\",\"value\":\"stalking\"},{\"key\":\"stalking.battery\",\"value\":\"51\"},{\"key\":\"stalking.ping\",\"value\":\"1\"}"));
        assertFalse(statistics, statistics.contains("Location.Latitude"));
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        // The next ping must be 30 minutes ahead, within one minute either way.
        assertTrue(Math.abs(next.triggerAtTime - System.currentTimeMillis() - THIRTY_MINUTES) < 60000);
    }

    private static void assertToast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void assertPanicService(Intent intent) {
        assertEquals(PanicButtonService.class.getName(), name(intent));
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Returns null when the key is absent, which the disconnect checks rely on.
     */
    private String stored(String file, String key) {
        return prefs(file).getString(key, null);
    }

    private TextView batteryText() {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.panic_battery_text);
    }

    /** The password prompt's pairing with the service the app starts; returns the button the scan paired. */
    private Flic2Button pair() throws Exception {
        enterPassword("panic123");
        // Creates the service and delivers one start command, which begins the scan; the idle lets
        // pairing finish.
        service = Robolectric.buildService(PanicButtonService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Start.idle(100);
        // Drains activities started during pairing so later polls see only new starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return Flic2Manager.getInstance().getButtons().get(0);
    }

    /** Three quick taps on the action bar's Flic button, then the password in the prompt. */
    private void enterPassword(String password) throws Exception {
        View flic = activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_flic);
        flic.performClick();
        flic.performClick();
        flic.performClick();
        // The latest dialog is taken to be the password prompt opened by the third tap.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle(100);
    }

    /** Registers a user at the backend stand-in through RegistrationService; returns the account id. */
    private String register() throws Exception {
        BeanProvider beans = BeanProvider.beanProvider();
        // Only the country with identifier belgium gets the first-step details; the phone number
        // is given without a country prefix.
        for (Country country : beans.countryService().getCountries()) {
            if (country.getIdentifier().equals("belgium")) {
                beans.userService().setFirstStepDetails("Ann", "Panic", new LocalDate(1990, 5, 4), country, "489104710", false, null, null);
            }
        }
        // Registration runs on the io scheduler; the loop polls up to 50 × 100 ms = 5 s for it to
        // complete.
        beans.registrationService().registerUser().subscribeOn(Schedulers.io()).subscribe();
        for (int i = 0; i < 50 && !beans.userService().isUserRegistered(); i++) {
            Start.idle(100);
        }
        assertTrue(beans.userService().isUserRegistered());
        return beans.userService().getRegisteredUser().getAccountID();
    }

    private static Flic2ButtonListener deliver(Flic2Button button) {
        // The first listener is taken to be the one the service registered.
        return button.getListeners().get(0);
    }

    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    private Notification panicNotification() {
        // The panic notification uses id 1; null means none is posted.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String titleOf(Notification notification) {
        // The title is read by inflating the notification's custom RemoteViews.
        return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.text_title)).getText().toString();
    }

    private Intent nextStartedActivity(long millis) throws Exception {
        // Polls in 100 ms steps, idling between checks, and returns null once the time is used up.
        for (long waited = 0; waited < millis; waited += 100) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Start.idle(100);
        }
        return null;
    }

    private static long backendLogSize() throws Exception {
        return Files.size(Paths.get("stubs/run/backend.log"));
    }

    /** The first createSetRouteSession the backend stand-in logged for the account after the given log size. */
    private static String backendCall(String account, long from, long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 100) {
            Start.idle(100);
            // The whole file is reread each round, but only the bytes after from are decoded and
            // split into lines.
            byte[] log = Files.readAllBytes(Paths.get("stubs/run/backend.log"));
            for (String line : new String(log, (int) from, log.length - (int) from, StandardCharsets.UTF_8).split("\n")) {
                if (line.contains("\"service\":\"createSetRouteSession\"") && line.contains("\"accountID\":\"" + account + "\"")) {
                    return line;
                }
            }
        }
        // Reached only when no line matched in time; the callers' contains checks then fail with
        // this value as their message.
        return "";
    }
}
