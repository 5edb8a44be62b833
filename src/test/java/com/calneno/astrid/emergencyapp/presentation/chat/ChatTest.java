/*
 * Robolectric tests of what an operator can do in the app after an emergency call: open and end a
 * chat, exchange messages, play the alarm sound and ask for media uploads. call() registers a user
 * with the backend, launches MainActivity, confirms the Ambulance call and returns once the
 * session is valid and the chat is connected. The tests then build an Operator. It logs in over
 * BOSH as the session's counterpart, sends psap:feature IQs and chat messages to the app, and
 * records every stanza it receives. idle and waitUntil advance the main looper in real time while
 * network threads run. Results are read from views, dialogs, toasts, the SoundPool shadow and
 * stubs/run/backend.log.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIcon;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPFeature;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;
import com.calneno.astrid.emergencyapp.presentation.learning.LearningFragment;
import com.calneno.astrid.emergencyapp.presentation.navigation.NavigationDrawerTest;

import be.calneno.android.eaf.xmpp.infrastructure.smack.BOSHConfiguration;
import be.calneno.android.eaf.xmpp.infrastructure.smack.XMPPBOSHConnection;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.schedulers.Schedulers;

/** Chat, uploads and alarm in the operator's session after an emergency call; the test plays the operator over the XMPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void operatorOpensTheChatMessagesGoBothWaysAndSetChatOffEndsIt() throws Exception {
        MainActivity activity = call().get();
        Operator operator = new Operator();
        // setChat on switches the app to ChatFragment. ask returns only after the app answers with
        // setChatReceived and mode OK.
        operator.ask("setChat", "on", null, "setChatReceived");
        assertEquals(ChatFragment.class, activity.getCurrentFragment());
        EditText input = activity.findViewById(R.id.userInputField);
        View send = activity.findViewById(R.id.sendButton);
        assertTrue(send.isEnabled());

        // Typing alone makes the app send a real-time text update whose t element holds the whole
        // field, here "Help".
        input.append("Help");
        operator.waitFor("<t>Help</t>");
        send.performClick();
        // The regex takes the packet id of the app's message, which the operator then
        // acknowledges.
        String sent = operator.waitFor("<body>Help</body>").replaceAll(".*<message id='([^']+)'.*", "$1");
        waitUntil(() -> texts(activity).contains("Help|Sent "));
        // The acknowledgement is only handled once the send has completed, so a tell sent too
        // early would be missed.
        idle(300); // the app listens for the ack once its send has completed
        operator.ask("messageReceived", "OK", sent, "messageReceived");
        waitUntil(() -> texts(activity).contains("Help|Delivered "));
        // A repeated acknowledgement gets no second answer.
        String again = operator.tell("messageReceived", "OK", sent);
        idle(1000);
        assertFalse(operator.received.toString().contains("id='" + again + "'"));

        // A typing update shows as "Where|typing...". The final body, sent with the same packet id
        // m1, replaces it and removes the typing line.
        operator.say("m1", "Where", true);
        waitUntil(() -> texts(activity).contains("Where|typing..."));
        operator.say("m1", "Where are you?", false);
        waitUntil(() -> texts(activity).contains("Where are you?|Received "));
        assertFalse(texts(activity).contains("typing"));
        // The app confirms the operator's message with a set IQ in psap:feature that carries the
        // id m1.
        assertTrue(operator.waitFor("<id>m1</id>").contains("type='set'><query xmlns='psap:feature'><id>m1</id>"));

        // The switch shows the chat icons. Tapping Fire puts "APP/Fire" into the field between the
        // typed texts, as the sent body shows.
        activity.findViewById(R.id.keyboard_switch_button).performClick();
        idle(300);
        input.append("Big ");
        find(activity.findViewById(R.id.chat_icons_parent), "Fire").performClick();
        input.append(" here");
        send.performClick();
        operator.waitFor("<body>Big APP/Fire here</body>");
        // An icon that the configuration drops once it is in the text is left out.
        find(activity.findViewById(R.id.chat_icons_parent), "Fire").performClick();
        List<ChatIcon> icons = BeanProvider.beanProvider().chatIconRepository().getChatIcons();
        icons.removeIf(icon -> icon.getIconURI().endsWith("/chat-fire.png"));
        BeanProvider.beanProvider().chatIconRepository().putChatIcons(icons);
        input.append("Gone");
        send.performClick();
        operator.waitFor("<body>Gone</body>");

        // A text past the limit is refused whole; a full field takes no more.
        input.setText(new String(new char[300]).replace('\0', 'x'));
        assertEquals("", input.getText().toString());
        String full = new String(new char[229]).replace('\0', 'y');
        input.append(full);
        input.append("z");
        assertEquals(full, input.getText().toString());
        find(activity.findViewById(R.id.chat_icons_parent), "Thief").performClick();
        assertEquals(full, input.getText().toString());

        operator.ask("UnconsciousSound", "play", null, "UnconsciousSound");
        // The SoundPool is read from the private soundPool field; its shadow records which
        // resources were played.
        SoundPool sounds = ReflectionHelpers.getField(BeanProvider.beanProvider().soundPlayer(), "soundPool");
        assertTrue(Shadows.shadowOf(sounds).wasResourcePlayed(R.raw.siren));

        operator.ask("setChat", "off", null, "setChatReceived");
        assertChatEnded(activity);
        // Disconnecting the operator here ends this test's second XMPP session.
        operator.connection.disconnect();
    }

    @Test
    public void lostConnectionResumeAndNetworkReturnLogInAgainAndTheOperatorLeavingEndsTheChat() throws Exception {
        ActivityController<MainActivity> controller = call();
        MainActivity activity = controller.get();
        Operator operator = new Operator();
        operator.ask("setChat", "on", null, "setChatReceived");
        View send = activity.findViewById(R.id.sendButton);
        BooleanSupplier connected = () -> BeanProvider.beanProvider().chatService().isConnected();

        // The server ends the app's session (the same login elsewhere): Send is disabled, the app logs in again.
        operator.loginAs(operator.s);
        waitUntil(() -> !send.isEnabled());
        waitUntil(connected);
        operator.say("m2", "Still there?", false);
        waitUntil(send::isEnabled);

        // While the activity is paused, a second takeover leaves the app disconnected; only resume
        // logs it in again.
        controller.pause();
        operator.loginAs(operator.s);
        waitUntil(() -> !connected.getAsBoolean());
        controller.resume();
        waitUntil(connected);
        idle(500); // the app ends its login on the main looper

        // Gone without notice while the network is away: its return logs in again.
        BeanProvider.beanProvider().chatService().pause();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(connected);
        operator.say("m3", "Back", false);
        waitUntil(() -> texts(activity).contains("Back|Received "));

        // The operator leaving, without a setChat off, ends the chat too.
        operator.connection.disconnect();
        assertChatEnded(activity);

        // Once the chat and the call have ended, a while in the background leaves the screen that was shown.
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        // OFFHOOK then IDLE ends the phone call, so both the chat and the call are over before the
        // app goes to the background.
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        NavigationDrawerTest.tapDrawerIcon(activity);
        NavigationDrawerTest.tapSection(activity, 2);
        controller.pause();
        idle(8000);
        controller.resume();
        idle(300);
        assertEquals(LearningFragment.class, activity.getCurrentFragment());
    }

    @Test
    public void pickedFilesReachTheTusServerAndCancelAndFailureEndTheUpload() throws Exception {
        MainActivity activity = call().get();
        Operator operator = new Operator();
        // The button stays hidden until the operator switches uploads on with setUploadMedia.
        View button = activity.findViewById(R.id.upload_media_button);
        assertEquals(View.GONE, button.getVisibility());
        operator.ask("setUploadMedia", "on", null, "setUploadMediaReceived");
        assertEquals(View.VISIBLE, button.getVisibility());

        byte[] photo = bytes(1_500_000);
        String name = "photo-" + operator.s + ".jpg";
        // With the readable limit one byte past the photo's length, the whole photo can be read
        // and the stream reaches its end normally.
        pick(activity, 0, name, new Content(photo, 0, photo.length + 1), photo.length);
        waitUntil(() -> shown(R.string.uploadmedia_successpopup_title));
        // The file the server kept must equal the photo byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(kept(name, "image/*")));

        // A slow video: the user cancels while it goes; the server keeps only its first part.
        byte[] video = bytes(4_000_000);
        name = "video-" + operator.s + ".mp4";
        // A 50 ms pause before each read of at most 64 KB: 4,000,000 bytes take at least 62 reads,
        // about 3 s, which leaves time to cancel while the progress bar moves.
        pick(activity, 1, name, new Content(video, 50, video.length + 1), video.length);
        waitUntil(() -> shown(R.string.uploadmedia_progresspopup_title)
                && ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar)).getProgress() > 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1500);
        assertFalse(progress.isShowing());
        // No new dialog has appeared after Cancel, so neither a success nor an error dialog
        // followed.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        byte[] kept = Files.readAllBytes(kept(name, "video/*"));
        assertTrue(kept.length > 0 && kept.length < video.length);
        // The server kept a proper prefix of the video, with no bytes changed.
        assertArrayEquals(Arrays.copyOf(video, kept.length), kept);

        // A file that cannot be read to its end: the failure dialog.
        pick(activity, 0, "broken.jpg", new Content(photo, 0, 600_000), photo.length);
        waitUntil(() -> shown(R.string.uploadmedia_errorpopup_title));

        operator.ask("setUploadMedia", "off", null, "setUploadMediaReceived");
        assertEquals(View.GONE, button.getVisibility());
        operator.connection.disconnect();
    }

    /** The user taps the button, chooses photo (0) or video (1) and picks a document. */
    private static void pick(MainActivity activity, int choice, String name, InputStream content, long size) {
        activity.findViewById(R.id.upload_media_button).performClick();
        // Picks item 0 (photo) or item 1 (video) from the choice dialog; the app then starts a
        // GET_CONTENT chooser for its result.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + Uri.encode(name));
        // The cursor answers every string column with the name and every long column with the
        // size, whatever the app queries.
        Shadows.shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() { // name and size, as the provider answers
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return name; }
            @Override public long getLong(int column) { return size; }
            @Override public void close() { }
        });
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, content);
        // Delivers the chooser's result, as if the user had picked the document at this Uri.
        Shadows.shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static boolean shown(int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the latest dialog is showing and some TextView inside it holds the
        // title's text.
        return dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(dialog.getContext().getString(title));
    }

    /** The file the tus stand-in kept for the upload, made with the session id. */
    private static Path kept(String name, String type) throws Exception {
        // The upload must carry the current SIM 1 session id.
        String session = BeanProvider.beanProvider().sessionRepository().getStoredSessionId();
        for (String line : Files.readAllLines(Paths.get("stubs/run/backend.log"))) {
            if (line.contains("\"service\":\"upload-create\"") && line.contains("\"filename\":\"" + name + "\"")) {
                assertTrue(line, line.contains("\"filetype\":\"" + type + "\"") && line.contains("\"sessionid\":\"" + session + "\""));
                // The file is named after the last "id" field on the upload-create line, because
                // the regex's first .* is greedy.
                return Paths.get("stubs/run/uploads", line.replaceAll(".*\"id\":\"(\\w+)\".*", "$1"));
            }
        }
        throw new AssertionError("no upload of " + name);
    }

    private static void assertChatEnded(MainActivity activity) throws Exception {
        waitUntil(() -> HomeFragment.class.equals(activity.getCurrentFragment()));
        // The latest toast must be the chat-ended message.
        assertEquals(activity.getString(R.string.chat_ended_message), ShadowToast.getTextOfLatestToast());
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so each size gives the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Read 64 KB at a time after a pause (slow storage); unreadable past a point (storage removed). */
    private static class Content extends FilterInputStream {
        private final long pause;
        /**
         * Bytes still allowed to be read; it can reach zero before the data ends.
         */
        private int left;

        Content(byte[] bytes, long pause, int readable) {
            super(new ByteArrayInputStream(bytes));
            this.pause = pause;
            this.left = readable;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                // The pause comes before every read, including the last one that reports the end.
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            // Once the allowance is used up, the next read throws even if data is left. With
            // readable = length + 1, a single byte remains at the end, so that read returns -1
            // instead of throwing.
            if (left <= 0) throw new IOException("storage removed");
            // Each read is capped to 64 KB and to the bytes still allowed.
            int read = super.read(buffer, offset, Math.min(Math.min(length, 64 * 1024), left));
            // An end-of-stream -1 must not raise the allowance, so it counts as zero.
            left -= Math.max(read, 0);
            return read;
        }
    }

    /** A user registered at the backend calls the ambulance; returns once the app is logged in on the session. */
    static ActivityController<MainActivity> call() throws Exception {
        BeanProvider beans = BeanProvider.beanProvider();
        // A static flag, so every test that calls call() sets it again.
        HomeFragment.UserMediaUploadEnabled = false;
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        beans.userService().setAcceptedTermsAndConditions();
        beans.userService().setFirstStepDetails("Ann", "Lee", new LocalDate(1980, 3, 5), beans.countryService().getCountries().get(0), "470123456", false, null, null);
        // Registration runs on the io scheduler and both its answer and its error are ignored;
        // waitUntil then checks that it succeeded.
        beans.registrationService().registerUser().subscribeOn(Schedulers.io()).subscribe(answer -> { }, error -> { });
        waitUntil(() -> beans.userService().isUserRegistered());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Two seconds for the home screen to draw its options before Ambulance is searched for.
        idle(2000);
        find(controller.get().getWindow().getDecorView(), "Ambulance").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: Operator reads the stored session id, and the tests expect
        // the app to be logged in to the chat.
        waitUntil(() -> beans.sessionRepository().isSessionValid() && beans.chatService().isConnected());
        return controller;
    }

    /** The operator of the stored session (s.intern, resource PSAP), over BOSH with the app's own connection class. */
    static class Operator {
        /**
         * Field initializers run in order, so s is set before connection uses it to log in as
         * s.intern, with the password equal to the name.
         */
        final String s = BeanProvider.beanProvider().sessionRepository().getStoredSessionId().toLowerCase();
        final XMPPBOSHConnection connection = loginAs(s + ".intern");
        /**
         * The app's full address, the session id with resource PSAP, to which every operator
         * stanza is sent.
         */
        private final String user = s + "@emergency-chat.example/PSAP";
        /**
         * A listener thread adds to this list while the test thread iterates over it, hence the
         * copy-on-write list.
         */
        private final List<String> received = new CopyOnWriteArrayList<>();

        Operator() throws Exception {
            connection.addPacketListener(packet -> received.add(packet.toXML().toString()), null);
            Presence presence = new Presence(Presence.Type.available);
            presence.setTo(user);
            // The operator announces its presence to the app straight after logging in.
            connection.sendPacket(presence);
        }

        XMPPBOSHConnection loginAs(String name) throws Exception {
            XMPPBOSHConnection login = new XMPPBOSHConnection(new BOSHConfiguration(true, "emergency-chat.example", 443, "/http-bind/", "emergency-chat.example"));
            login.connect();
            login.login(name, name, "PSAP");
            return login;
        }

        /** A psap:feature set IQ; waits for the app's answer with this action and mode OK. */
        void ask(String action, String mode, String id, String answer) throws Exception {
            // Looks for a stanza that carries the IQ's id together with the answer's action and
            // mode OK.
            waitFor("id='" + tell(action, mode, id) + "'", "<action>" + answer + "</action><mode>OK</mode>");
        }

        /** A psap:feature set IQ; returns its packet id. */
        String tell(String action, String mode, String id) throws Exception {
            XMPPFeature feature = new XMPPFeature();
            feature.setType(IQ.Type.set);
            feature.setTo(user);
            feature.setAction(action);
            feature.setMode(mode);
            feature.setId(id);
            connection.sendPacket(feature);
            // Returns the id that Smack gave the packet, which the app's answer carries back.
            return feature.getPacketID();
        }

        /** A typing update (rtt with the whole text) or the final message. */
        void say(String id, String text, boolean typing) throws Exception {
            Message message = new Message(user, Message.Type.chat);
            // The typing update and the final message share one packet id, which lets the app
            // replace the typing line with the message.
            message.setPacketID(id);
            if (typing) {
                DefaultPacketExtension rtt = new DefaultPacketExtension("rtt", "urn:xmpp:rtt:0");
                rtt.setValue("t", text);
                message.addExtension(rtt);
            } else {
                message.setBody(text);
            }
            connection.sendPacket(message);
        }

        /** Waits for a stanza from the app with all the texts. */
        String waitFor(String... texts) throws Exception {
            // Up to 300 rounds of idle(50), about 15 s, returning the first received stanza that
            // contains every text.
            for (int i = 0; i < 300; i++) {
                for (String stanza : received) {
                    boolean all = true;
                    for (String text : texts) all &= stanza.contains(text);
                    if (all) return stanza;
                }
                idle(50);
            }
            throw new AssertionError(String.join(" ", texts) + " not in " + received);
        }
    }

    /** Runs the main looper and its clock for about the given time, as the device would. */
    static void idle(long millis) throws InterruptedException {
        // A do-while, so the looper runs at least once even for zero. Each round runs tasks due
        // within the next 20 ms of looper time and sleeps 20 ms of real time, so idle(300) takes
        // about 15 rounds.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // Up to 300 rounds of idle(50), about 15 s, then the condition is checked a last time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) idle(50);
        assertTrue(condition.getAsBoolean());
    }

    /** The chat's texts, joined by '|'. */
    private static String texts(MainActivity activity) {
        return texts(activity.findViewById(R.id.chat_view));
    }

    private static String texts(View view) {
        // Collects depth-first, with each TextView's text followed by '|'; checks such as
        // "Help|Sent " rely on that separator before the status text.
        String texts = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts += texts(((ViewGroup) view).getChildAt(i));
        return texts;
    }

    static View find(View view, String text) {
        // Returns the first view, depth-first, whose text equals the given one, or null if there
        // is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
