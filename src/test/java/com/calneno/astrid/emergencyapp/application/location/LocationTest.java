package com.calneno.astrid.emergencyapp.application.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.domain.notification.GcmBroadcastReceiver;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPFeature;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;

import be.calneno.android.eaf.xmpp.infrastructure.smack.BOSHConfiguration;
import be.calneno.android.eaf.xmpp.infrastructure.smack.XMPPBOSHConnection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.schedulers.Schedulers;

/** Location jobs: updates during a session, the operator's request, the push or launch request, and stopping. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private BeanProvider beans;

    @Before
    public void setUp() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        beans = BeanProvider.beanProvider();
    }

    @Test
    public void sessionSendsEachFixAndAnswersTheOperatorsRequest() throws Exception {
        String account = registerUser();
        Start.launch();
        fix(50.85034, 4.35171);
        beans.createSessionResource().createSession(account).subscribeOn(Schedulers.io()).subscribe();
        String session = waitForOne("createSession", account).replaceAll(".*\"sessionID\":\"(\\w+)\".*", "$1");
        beans.sessionRepository().storeSessionId(session);
        beans.chatService().openSession(session);
        for (int i = 0; i < 600 && !beans.chatService().isConnected(); i++) Start.idle(50);
        assertTrue(beans.chatService().isConnected());
        String user = session.toLowerCase() + "@emergency-chat.example/PSAP";
        XMPPBOSHConnection operator = new XMPPBOSHConnection(new BOSHConfiguration(true, "emergency-chat.example", 443, "/http-bind/", "emergency-chat.example"));
        List<String> received = new CopyOnWriteArrayList<>();
        operator.addPacketListener(packet -> received.add(packet.toXML().toString()), null);
        operator.connect();
        operator.login(session.toLowerCase() + ".intern", session.toLowerCase() + ".intern", "PSAP");
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(user);
        operator.sendPacket(presence);

        // As CallService does once the session is open.
        beans.locationService().startLocationUpdates(Observable.just(session));
        waitFor(received, "<mode>New</mode>");
        assertEquals(1, backend("setSessionValues", session, "50.85034").size());
        XMPPFeature request = new XMPPFeature();
        request.setType(IQ.Type.get);
        request.setTo(user);
        request.setAction("Location");
        request.setMode("Request");
        operator.sendPacket(request);
        waitFor(received, "id='" + request.getPacketID() + "'");
        operator.disconnect();
        assertEquals(2, backend("setSessionValues", session, "50.85034").size());
        assertTrue(received.toString().contains("type='result'><query xmlns='psap:feature'><action>Location</action><mode>OK</mode>"));
    }

    @Test
    public void locationRequestWithoutSessionOrFixCreatesASessionAndLaterUsesTheValidOne() throws Exception {
        String account = registerUser();
        app.sendBroadcast(push(GcmBroadcastReceiver.LOCATION_REQUEST));
        Start.idle(300);
        // The app is not running: only the notification; its tap launches the app with the request.
        Notification notification = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(0, backend("createSession", account).size());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        String created = waitForOne("createSession", account).replaceAll(".*\"sessionID\":\"(\\w+)\".*", "$1");
        String sent = waitForOne("setSessionValues", created);
        assertTrue(sent, sent.contains("{\"key\":\"Location.Latitude\",\"value\":\"\"}"));

        // The app runs and a call session is valid: the fix goes to that session, no new session.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        String session = "S" + id();
        beans.sessionRepository().storeSessionId(session);
        fix(50.5, 4.25);
        app.sendBroadcast(push(GcmBroadcastReceiver.LOCATION_REQUEST));
        Start.idle(300);
        assertTrue(waitForOne("setSessionValues", session).contains("\"value\":\"50.5\""));
        assertEquals(1, backend("createSession", account).size());
    }

    @Test
    public void callEndStopsTheUpdatesOfBothLinesAndTheBackgroundStopsListening() throws Exception {
        registerUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String session = "S" + id();
        beans.locationService().startLocationUpdates(Observable.just(session + "1"));
        beans.locationService().startLocationUpdates(Observable.just(session + "2"));
        Start.idle(300);
        beans.callService().callEnded();
        fix(50.85034, 4.35171);
        Start.idle(2000);
        assertEquals(0, backend("setSessionValues", session).size());
        // The fix was there to send: a new call's updates send it.
        beans.locationService().start(false);
        beans.locationService().startLocationUpdates(Observable.just(session + "3"));
        waitForOne("setSessionValues", session + "3");

        assertTrue(beans.locationService().isListeningToLocationsUpdates());
        controller.pause();
        // The 5 s timer runs on RxJava's computation threads, which a busy machine can hold up for a while.
        for (int i = 0; i < 400 && beans.locationService().isListeningToLocationsUpdates(); i++) Start.idle(50);
        assertTrue(!beans.locationService().isListeningToLocationsUpdates());
        // Back in front: the 30 s timer is cancelled and stops no later test's listening.
        controller.resume();
    }

    /** A user registered with the backend, as RegistrationService leaves it; returns the account id. */
    public static String registerUser() {
        BeanProvider beans = BeanProvider.beanProvider();
        beans.userService().setAcceptedTermsAndConditions();
        beans.userService().setFirstStepDetails("Ann", "Lee", new LocalDate(1980, 3, 5),
                beans.countryService().getCountries().get(0), "470123456", false, null, null);
        String account = "A" + id();
        beans.userService().setAccountID(account);
        return account;
    }

    public static List<String> backend(String service, String... texts) throws Exception {
        List<String> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/run/backend.log"))) {
            boolean all = line.contains("\"service\":\"" + service + "\"");
            for (String text : texts) all &= line.contains(text);
            if (all) found.add(line);
        }
        return found;
    }

    /** A push as Android hands it to the receiver (aimed at it). */
    public static Intent push(String extra) {
        return new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), GcmBroadcastReceiver.class)).putExtra(extra, "1");
    }

    private static String id() {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    private void fix(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Start.idle(100);
    }

    /** Waits for the backend to log the service with the texts; returns the line. */
    public static String waitForOne(String service, String... texts) throws Exception {
        for (int i = 0; i < 200 && backend(service, texts).isEmpty(); i++) Start.idle(50);
        List<String> found = backend(service, texts);
        assertEquals(service + " " + String.join(" ", texts), 1, found.size());
        return found.get(0);
    }

    private static void waitFor(List<String> received, String text) throws InterruptedException {
        for (int i = 0; i < 400 && !received.toString().contains(text); i++) Start.idle(50);
        assertTrue(text + " in " + received, received.toString().contains(text));
    }
}
