/*
 * Robolectric tests of the home screen's call options and of the emergency call placed from them,
 * checked against a backend that appends each request and answer to stubs/run/backend.log. Each
 * test seeds a user through UserService (user), and may store call options (store) or cut the
 * network (noInternet) before MainActivity is launched through Start.launch. It then clicks the
 * buttons that buttons() collects from the attached CallOptionsFragment pages. waitFor and
 * Start.idle run the main looper while background requests finish. Results are read from
 * Robolectric shadows (TelecomManager calls, started intents, sent SMS) and from log lines matched
 * by session id in sent and assertSessionGot. device runs before each test and registers the SMS
 * binder; internetBack puts back the Ion request factory that noInternet saved in `online`.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.internal.telephony.ISms;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.Address;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.domain.Icon;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.domain.UserState;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.rest.configuration.ConfigurationAnswer;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.countries.Country;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's call options, stored or downloaded by the configuration, and the emergency call from them, against
 * the servers of stubs/start (the backend's log shows what it got); Robolectric's shadows show the call and the SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * The path is relative to the working directory. sent and assertSessionGot reread the whole
     * file on each call, so they find lines by session id rather than by position.
     */
    private static final String LOG = "stubs/run/backend.log";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null unless noInternet ran; internetBack relies on that null to know there is nothing to put
     * back.
     */
    private AsyncHttpRequestFactory online;
    /**
     * Counts the fixes simulated so far. fix turns it into the elapsed realtime in minutes, so the
     * first fix is at 1 minute, the second at 2, and so on.
     */
    private int fixes;

    @Before
    public void device() {
        // CALL_PHONE lets a confirmed call go through TelecomManager, where getOnlyOutgoingCall
        // sees it. Fine location lets the simulated GPS fixes reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The host has no SMS service, which SmsManager.divideMessage asks; ShadowSmsManager keeps what is sent.
        Binder binder = new Binder();
        // The proxy answers every ISms method without a real service. asBinder returns the shared
        // binder, any method returning int gets 1, any returning boolean gets false, and every
        // other method gets null.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null);
        // attachInterface makes the binder's queryLocalInterface return the proxy itself, so a
        // lookup through the binder gets the proxy directly instead of a remote wrapper.
        binder.attachInterface(sms, ISms.class.getName());
        // Registered under "isms", the service name the SMS stack looks up, so SmsManager finds
        // the proxy and ShadowSmsManager can record the messages.
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    @After
    public void internetBack() {
        // Only after noInternet: this restores the real request factory so that later requests
        // through Ion.getDefault reach the network again.
        if (online != null) Ion.getDefault(app).configure().setAsyncHttpRequestFactory(online);
    }

    @Test
    public void theDownloadedConfigurationReplacesTheStoredOneWithItsIconsAndHomeRedraws() throws Exception {
        // A registered user with one number. The stored taxi option is not among the backend's
        // options, so page 0 only equals the expected list once the download has replaced it.
        user(true, false);
        store("taxi|070222222|Taxi|1||Taxi");
        MainActivity activity = launchHome();

        // Redrawn once the backend's options are stored: its order and labels, without the (expired) stalking option.
        waitFor(() -> Arrays.asList("Police", "Ambulance", "Fire brigade").equals(page(activity, 0)));
        // Four options are stored although only three are drawn, because the expired one stays in
        // the repository and is left out when the page is drawn.
        assertEquals(4, BeanProvider.beanProvider().callOptionRepository().getCallOptions().size());
        assertEquals(3, BeanProvider.beanProvider().chatIconRepository().getChatIcons().size());
        // Seven icon URLs, four for the call options and three for the chat icons. Each must have
        // an IconService entry whose local file decodes to a Drawable; until then, waitFor keeps
        // idling for up to 200 rounds.
        waitFor(() -> {
            for (String name : new String[]{"police", "ambulance", "fire", "stalking", "chat-injured", "chat-fire", "chat-thief"}) {
                Icon icon = BeanProvider.beanProvider().iconService().getIconForPath("https://backend.example/icons/" + name + ".png");
                if (icon == null || Drawable.createFromPath(icon.getLocalPath()) == null) return false;
            }
            return true;
        });
        assertEquals("v 3.5.4", ((TextView) activity.findViewById(R.id.actionbar_version)).getText().toString());
        // The upload button stays hidden on the home screen; only an operator's setUploadMedia
        // shows it (see ChatTest).
        assertEquals(View.GONE, activity.findViewById(R.id.upload_media_button).getVisibility());
        // The first row lies wholly within the screen (320 px here), each icon within its button's padding.
        for (TextView button : buttons(activity, 0)) {
            // For example, with a 320 px screen, a button at x = 210 that is 100 px wide ends at
            // 310 and passes, while one 120 px wide would end at 330 and fail.
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(button.getText() + " at " + at[0], at[0] >= 0 && at[0] + button.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
            // Index 1 of getCompoundDrawables is the top drawable. Its bounds must fit the content
            // width, which is the width minus the left and right total padding.
            assertTrue(button.getCompoundDrawables()[1].getBounds().width() <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
        }
    }

    @Test
    public void aFailedDownloadKeepsTheStoredOptionsOnTheirPagesAndMailAndWebOptionsOpenTheirIntents() throws Exception {
        user(true, false);
        // The fields are id, number, event code, order, valid-to and label. The two options that
        // have a valid-to date are not drawn, and the rest land on pages by order: order 1 on page
        // 0, orders 4 to 6 on page 1.
        store("poison|tel:070245245|Gif|6||Poison centre", "web|www:https://www.example.org/help|Web|5||Website",
                "mail|mailto:help@example.org|Mail|4||E-mail", "old|105|Old|2|01/01/2021|Old", "panic|101|pol|3|11/11/2021|Panic",
                "police|101|Politie|1||Police");
        // The network is cut before launch, so the configuration download fails and the six stored
        // options must survive it.
        noInternet();
        MainActivity activity = launchHome();
        // There is no condition to wait for, because nothing should change; three seconds give the
        // failing download time to end.
        Start.idle(3000);

        assertEquals(6, BeanProvider.beanProvider().callOptionRepository().getCallOptions().size());
        assertEquals(Arrays.asList("Police"), page(activity, 0));
        assertEquals(Arrays.asList("E-mail", "Website", "Poison centre"), page(activity, 1));
        // The list holds the left and right chevron visibilities. On the first page only the right
        // one shows; after moving right they swap.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), chevrons(activity));
        activity.findViewById(R.id.right_nav).performClick();
        // One second of looper time lets the page change finish before the chevrons are read
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), chevrons(activity));

        // The "www:" prefix is stripped and the rest is opened with ACTION_VIEW. The mailto option
        // keeps its scheme, and its '@' shows up encoded as %40 in the Uri.
        find(activity, "Website").performClick();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/help", started());
        find(activity, "E-mail").performClick();
        assertEquals(Intent.ACTION_VIEW + " mailto:help%40example.org", started());
    }

    @Test
    public void callPlacesTheCallOpensASessionPerNumberWithUserDataAndLocationAndTheCallsEndStopsUpdates() throws Exception {
        user(true, true);
        MainActivity activity = launchHome();
        // The fix comes before the tap, so a position is already known when the sessions are
        // created and first updated.
        fix(50.85034);

        AlertDialog confirm = tap(activity, "Ambulance");
        // The confirmation dialog's message is the option's call number.
        assertEquals("100", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a second number registered, one session is opened per SIM. sent matches the
        // latitude in a setSessionValues line for either session.
        waitFor(() -> sessionId(false) != null && sessionId(true) != null && sent("50.85034"));

        assertEquals("tel:100", shadowOf(activity.getSystemService(TelecomManager.class)).getOnlyOutgoingCall().address.toString());
        // Each value is looked up in the createSetRouteSession line answered with that SIM's
        // session id. Phone numbers appear with the 0032 prefix built from country code 32, and
        // the longitude follows from fix as 50.85034 − 46.49863.
        assertSessionGot(false, "accountID=A-SIM1", "MSD.LastName=Peeters", "MSD.DateOfBirth=17/05/1980", "EventTypeCode=Ambulance",
                "CallIconTel=100", "MSD.Street=Kerkstraat", "MSD.ICE1=Els Peeters(0032472000111)", "MSD.FreeInfo=diabetic",
                "MSD.PhoneNumber=0032470123456", "Location.Latitude=50.85034", "Location.Type=GPS");
        assertSessionGot(true, "accountID=A-SIM2", "MSD.PhoneNumber=0032471654321");

        // The phone call ends: a later position, past the 27 s window of the periodic updates, is not sent.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Start.idle(28000);
        fix(50.86);
        Start.idle(3000);
        assertFalse(sent("50.86"));
    }

    @Test
    public void cancelPlacesNoCallWhileCallOnA101NumberOpensTheDialer() throws Exception {
        user(true, false);
        MainActivity activity = launchHome();
        fix(50.85034);

        // The session is asked for on the tap already; Back, as Cancel, places no call and ends its updates.
        AlertDialog confirm = tap(activity, "Police");
        // The session and its first position update come from the tap itself, before the dialog is
        // answered.
        waitFor(() -> sessionId(false) != null && sent("50.85034"));
        // The periodic updates are registered once their first send has returned.
        Start.idle(1000);
        // cancel() goes the way of Back. 28 s later, a new fix must reach neither session, and no
        // activity has started.
        confirm.cancel();
        Start.idle(28000);
        fix(50.87);
        Start.idle(3000);
        assertFalse(sent("50.87"));
        assertNull(started());

        // A second tap opens a new confirmation. Its Negative button, like cancel, starts nothing.
        confirm = tap(activity, "Police");
        waitFor(() -> sessionId(false) != null);
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.idle(200);
        assertNull(started());

        // The dialer needs no permission to call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE denied, Positive starts ACTION_DIAL for tel:101 instead of a
        // TelecomManager call, which is why the outgoing call list stays empty.
        tap(activity, "Police").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle(200);
        assertEquals(Intent.ACTION_DIAL + " tel:101", started());
        assertTrue(shadowOf(activity.getSystemService(TelecomManager.class)).getAllOutgoingCalls().isEmpty());
    }

    @Test
    public void withoutSessionAndInternetTheMsdGoesBySmsTo8112OncePerCallAlsoForAnUnregisteredUser() throws Exception {
        // A complete but unregistered user without network. Stopping the registration retries
        // keeps the account id unset in the first round, until the loop sets one itself.
        user(false, false);
        noInternet();
        MainActivity activity = launchHome();
        BeanProvider.beanProvider().registrationService().stopRegistrationRetry();
        fix(50.85034);

        // Round 0 runs with no account id, and its registration time field is time(0). Round 1
        // sets an account id, and the field becomes the stored registration timestamp. Each round
        // must send exactly one SMS.
        for (long registered : new long[]{0, 1}) {
            if (registered == 1) BeanProvider.beanProvider().userService().setAccountID("A-SIM1");
            // Cleared before the tap, so lastSms only sees this round's message.
            shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
            tap(activity, "Ambulance").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> lastSms() != null);
            // The sixth field is the registration time, as CallService hands it on; the last one the position's time.
            assertEquals("8112 MSD: Jan; Peeters; 17/05/1980; 0032470123456; LOC: 50.85034; 4.35171; 12.0; "
                    + time(registered * BeanProvider.beanProvider().userService().getRegistrationTimeStamp()) + "; 0; Ambulance; Ambulance; "
                    + time(1700000000000L), lastSms().getDestinationAddress() + " " + String.join("", lastSms().getParts()));
            // After a second clear, three more seconds without a new SMS show that the call sends
            // only one; no session id exists, since no request got through.
            shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
            Start.idle(3000);
            assertNull(lastSms());
            assertNull(sessionId(false));
        }
    }

    /** The user's details through UserService, then registered (the backend's ids stored) or complete. */
    private static void user(boolean registered, boolean secondNumber) {
        // Keeps the last country whose telephone code is "32"; belgium stays null if there is
        // none.
        UserService users = BeanProvider.beanProvider().userService();
        Country belgium = null;
        for (Country country : BeanProvider.beanProvider().countryService().getCountries()) {
            if ("32".equals(country.getTelephoneCode())) belgium = country;
        }
        users.setAcceptedTermsAndConditions();
        // The second SIM's number is given only when secondNumber is true; otherwise null is
        // passed.
        users.setFirstStepDetails("Jan", "Peeters", new LocalDate(1980, 5, 17), belgium, "470123456", false, belgium,
                secondNumber ? "471654321" : null);
        users.addICEContact(new ICEContact("Els", "Peeters", new PhoneNumber("472000111", belgium)));
        Address address = new Address();
        address.setStreet("Kerkstraat");
        users.setAddress(address);
        users.setMoreData(BeanProvider.beanProvider().genderService().getGenders().get(0),
                BeanProvider.beanProvider().languageService().getLanguages().get(0));
        users.setUserComment("diabetic");
        // Stored before the branch, so both registered and unregistered users keep these details.
        users.storeLocalChanges();
        if (!registered) {
            // An unregistered user gets the COMPLETE state and no account id, and returns here.
            users.setUserState(UserState.COMPLETE);
            return;
        }
        // These account ids are what assertSessionGot later expects as the accountID of each SIM's
        // session.
        users.setAccountID("A-SIM1");
        if (secondNumber) users.setAccountIDSim2("A-SIM2");
    }

    /** Stores call options as the configuration does, parsed from its pairs (keys quoted): id|callnumber|eventcode|order|validto|label. */
    private static void store(String... options) {
        List<String> pairs = new ArrayList<>();
        // Index 0 is empty because values[0] is the id that goes into every key. The appended
        // "|local_id_police" becomes values[6], the icon. eventtext, at index 7, reuses values[2],
        // the event code. For example, "police|101|Politie|1||Police" gives
        // callicon-police-callnumber = 101, descriptionen = Police, icon = local_id_police and
        // eventtext = Politie.
        String[] attributes = {"", "callnumber", "eventcode", "order", "validto", "descriptionen", "icon", "eventtext"};
        for (String option : options) {
            // The -1 limit keeps empty fields, so an empty valid-to still holds its index and the
            // later values keep theirs.
            String[] values = (option + "|local_id_police").split("\\|", -1);
            for (int i = 1; i < attributes.length; i++) {
                // The key's JSON string itself contains escaped quotes, so the parser sees a key
                // such as "callicon-taxi-order" with its quotes included.
                pairs.add("{\"key\":\"\\\"callicon-" + values[0] + "-" + attributes[i] + "\\\"\",\"value\":\"" + values[i == 7 ? 2 : i] + "\"}");
            }
        }
        String json = "{\"configuration\":[" + String.join(",", pairs) + "]}";
        List<CallOption> parsed = BeanProvider.beanProvider().configurationParser().parseConfiguration(
                new Gson().fromJson(json, ConfigurationAnswer.class).getConfiguration(), CallOption.class);
        // The repository's update must report true, or the test stops here.
        assertTrue(BeanProvider.beanProvider().callOptionRepository().updateCallOptions(parsed));
    }

    private static MainActivity launchHome() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // Start.launch must land on HomeFragment in the container, which needs the user to have
        // been set up first.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        return activity;
    }

    /** No network: ConnectivityManager has none, and Ion's requests fail. */
    private void noInternet() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        online = Ion.getDefault(app).configure().getAsyncHttpRequestFactory();
        Ion.getDefault(app).configure().setAsyncHttpRequestFactory((uri, method, headers) ->
                new AsyncHttpRequest(Uri.parse("file:///no-network"), method, headers));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition, then idles 200 ms, for up to 200 rounds; the final assert
        // evaluates the condition once more.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Start.idle(200);
        }
        assertTrue(condition.call());
    }

    /** Taps the call option with this label (over a second after any other tap) and returns its confirmation dialog. */
    private static AlertDialog tap(MainActivity activity, String label) throws Exception {
        Start.idle(1100);
        find(activity, label).performClick();
        Start.idle(200);
        // The latest dialog is taken to be the confirmation that this tap opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View find(MainActivity activity, String label) {
        // Returns the first button with this label on any attached page, or null, in which case
        // the caller's performClick throws.
        for (TextView button : buttons(activity, -1)) if (label.equals(button.getText().toString())) return button;
        return null;
    }

    private static List<String> page(MainActivity activity, int pageNo) {
        List<String> labels = new ArrayList<>();
        for (TextView button : buttons(activity, pageNo)) labels.add(button.getText().toString());
        return labels;
    }

    /** The call option buttons shown on this page of the pager (-1: on any page). */
    private static List<TextView> buttons(MainActivity activity, int pageNo) {
        List<TextView> buttons = new ArrayList<>();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Only pages whose view is attached to the window count, so fragments the pager keeps
            // without a shown view are skipped; pageNo is read straight from the fragment.
            if (page instanceof CallOptionsFragment && (pageNo < 0 || ((CallOptionsFragment) page).pageNo == pageNo)
                    && page.getView() != null && page.getView().isAttachedToWindow()) {
                // Each page's view is a TableLayout of TableRows, and every child of a row is
                // taken to be a TextView button.
                TableLayout rows = (TableLayout) page.getView();
                for (int row = 0; row < rows.getChildCount(); row++) {
                    TableRow buttonsRow = (TableRow) rows.getChildAt(row);
                    for (int i = 0; i < buttonsRow.getChildCount(); i++) buttons.add((TextView) buttonsRow.getChildAt(i));
                }
            }
        }
        return buttons;
    }

    private static List<Integer> chevrons(MainActivity activity) {
        return Arrays.asList(activity.findViewById(R.id.left_nav).getVisibility(), activity.findViewById(R.id.right_nav).getVisibility());
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // The longitude is the latitude minus 46.49863; 50.85034 gives 4.35171, the longitude
        // expected in the SMS.
        location.setLongitude(latitude - 46.49863);
        location.setAccuracy(12f);
        // A fixed wall-clock time, so the SMS's last field is always time(1700000000000L).
        location.setTime(1700000000000L);
        // A minute after the previous fix, so that no location request's interval holds it back.
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++fixes));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The action and data of the last activity started since the previous look, or null. */
    private String started() {
        Intent last = null;
        // Drains every started activity, skips the permission requests and keeps the last one, so
        // a second call returns null unless something new has started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!intent.getAction().endsWith("REQUEST_PERMISSIONS")) last = intent;
        }
        return last == null ? null : last.getAction() + " " + last.getData();
    }

    private static String time(long millis) {
        // Formatted in the JVM's default time zone, the same way on both sides of the comparison.
        return new LocalDateTime(millis).toString("dd/MM/yyyy HH:mm:ss");
    }

    private static String sessionId(boolean sim2) {
        // The session repository of SIM 2 or SIM 1; getStoredSessionId is null when no session
        // exists.
        return (sim2 ? BeanProvider.beanProvider().sessionRepositorySim2() : BeanProvider.beanProvider().sessionRepository()).getStoredSessionId();
    }

    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** Whether either session of the call got this position (setSessionValues). */
    private static boolean sent(String latitude) throws Exception {
        for (String line : Files.readAllLines(Paths.get(LOG))) {
            if (line.contains("\"setSessionValues\"") && line.contains("\"" + latitude + "\"")
                    && (line.contains("\"" + sessionId(false) + "\"") || line.contains("\"" + sessionId(true) + "\""))) return true;
        }
        return false;
    }

    /** The createSetRouteSession answered with the session id of this number got these values (accountID, context). */
    private static void assertSessionGot(boolean sim2, String... values) throws Exception {
        for (String line : Files.readAllLines(Paths.get(LOG))) {
            // Only the first line whose answer carries this session id is checked, and the method
            // returns after it.
            if (!line.contains("\"answer\":{\"sessionID\":\"" + sessionId(sim2) + "\"}")) continue;
            for (String value : values) {
                // The value is split at '='. An accountID value must match the line's top-level
                // accountID, and any other key must appear as a key/value pair of its context.
                String[] pair = value.split("=");
                assertTrue(value, line.contains("\"accountID\":\"" + pair[1] + "\"") && pair[0].equals("accountID")
                        || line.contains("{\"key\":\"" + pair[0] + "\",\"value\":\"" + pair[1] + "\"}"));
            }
            return;
        }
        // No line was answered with this session id.
        throw new AssertionError("no createSetRouteSession for " + sessionId(sim2));
    }
}
