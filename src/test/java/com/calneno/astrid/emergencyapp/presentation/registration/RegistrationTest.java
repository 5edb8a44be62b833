/*
 * Robolectric tests that drive registration through MainActivity's screens and check the user
 * service's state and the backend's request log. Helpers fill fields, click with a 100 ms idle,
 * choose spinner items by predicate and set dates through the DatePickerDialog. An unreachable
 * backend is simulated by inserting a middleware into Ion's default AsyncHttpClient that fails
 * every connection; @After removes it so later tests can connect. waitFor polls against a
 * wall-clock deadline. A log offset taken before an action limits the checks to requests made
 * after it.
 */
package com.calneno.astrid.emergencyapp.presentation.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.Constants;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.UserState;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.extra.MorePersonalDataFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.ice.CreateICEFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.ice.EditICEFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;
import com.calneno.astrid.emergencyapp.presentation.registration.part2.RegistrationPart2Fragment;
import com.calneno.countries.Country;
import com.calneno.gender.Gender;
import com.calneno.languages.Language;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Registration as a new user runs it, against the backend stand-in (stubs/start): step 1, step 2, permissions. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Set by each test and reassigned when the activity is relaunched; every helper reads it.
     */
    private MainActivity activity;

    @Test
    public void stepOneShowsTheValidatorMessageAndStaysUntilTheInputIsGood() throws Exception {
        activity = (MainActivity) Start.launch();
        click(R.id.more_fields);
        assertTrue(shown() instanceof MorePersonalDataFragment);
        // Gender and language are picked on the more-fields screen, and its OK button returns to
        // step one.
        pick(R.id.gender, o -> ((Gender) o).getIdentifier().equals("female"));
        pick(R.id.language, o -> ((Language) o).getCode().equals("fr"));
        click(R.id.ok_button);
        stepOne("0475123456", "0612345678");
        // The second number's country is changed to one with a different code, so 0612345678
        // becomes 0031612345678 below.
        pick(R.id.country_code2, o -> ((Country) o).getIdentifier().equals("netherlands"));
        set(R.id.last_name, "");
        click(R.id.next_button);
        // The validator's message is the is_required string formatted with the field's label,
        // shown as a toast; the screen stays.
        assertEquals(activity.getString(R.string.is_required, "Last name"), ShadowToast.getTextOfLatestToast());
        set(R.id.last_name, "Lee");
        // A date in the future is not accepted, so the date field stays empty and a required-date
        // toast follows.
        pickDate(2100, 1, 1);
        assertEquals("", text(R.id.birth_date_text_view));
        click(R.id.next_button);
        assertEquals(activity.getString(R.string.is_required, "Date of birth"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof RegistrationPart1Fragment);

        pickDate(1980, 3, 5);
        click(R.id.deaf_check_box);
        click(R.id.next_button);

        assertTrue(shown() instanceof RegistrationPart2Fragment);
        User user = users().getUser();
        assertTrue(user.getDeafValue());
        assertEquals("0032475123456 0031612345678", user.getPhoneNumber().getFormattedNumber() + " " + user.getPhoneNumber2().getFormattedNumber());
        assertEquals("female fr", user.getGender().getIdentifier() + " " + user.getPreferredLanguage().getCode());
        // Step one alone leaves the user INCOMPLETE.
        assertEquals(UserState.INCOMPLETE, user.getState());
    }

    @Test
    public void stepTwoAddsEditsAndRemovesIceContactsAndKeepsTheAddress() throws Exception {
        activity = (MainActivity) Start.launch();
        stepOne("0475123457", "");
        click(R.id.next_button);
        // The same button id opens the create screen from step two and saves on that screen;
        // saving with empty fields shows the are_required toast listing the three fields.
        click(R.id.add_ice_button);
        click(R.id.add_ice_button);
        assertTrue(shown() instanceof CreateICEFragment);
        assertEquals(activity.getString(R.string.are_required, "First name, Last name, Phone number"), ShadowToast.getTextOfLatestToast());
        addContact("Bob", "0475000001");
        click(R.id.add_ice_button);
        addContact("Eve", "0475000002");
        ((LinearLayout) activity.findViewById(R.id.ice_list_root_layout)).getChildAt(0).performClick();
        Start.idle(100);
        assertTrue(shown() instanceof EditICEFragment);
        assertEquals("Bob", text(R.id.first_name));
        // Saving on the edit screen replaces the contact at its position: Bob becomes Rob and
        // stays first.
        addContact("Rob", "0475000001");
        assertEquals("Rob Lee|0032475000001,Eve Lee|0032475000002,", contacts());
        ((LinearLayout) activity.findViewById(R.id.ice_list_root_layout)).getChildAt(0).findViewById(R.id.delete_ice_contact).performClick();
        assertEquals("Eve Lee|0032475000002,", contacts());

        click(R.id.enter_address_button);
        set(R.id.address_street_name, "Main street");
        set(R.id.address_street_number, "12");
        set(R.id.address_box_number, "3");
        set(R.id.address_postal_code, "1000");
        set(R.id.address_city, "Brussels");
        click(R.id.ok_button);

        assertTrue(shown() instanceof RegistrationPart2Fragment);
        // The summary puts street, number and box on the first line, then postal code, city and
        // country on the second.
        assertEquals("Main street, 12, box 3\n1000, Brussels, Belgium", text(R.id.user_address));
    }

    @Test
    public void finishRegistersBothNumbersAndThePermissionsScreenShowsWhatIsRefused() throws Exception {
        activity = (MainActivity) Start.launch();
        // Only requests logged after this offset are checked, since earlier tests write to the
        // same log.
        int logStart = log().length();
        stepOne("0475123458", "0475123459");
        click(R.id.next_button);
        set(R.id.more_info_edit, "Key under the mat");
        click(R.id.finish_button);

        assertTrue(shown() instanceof PermissionsCheckFragment);
        // Entering the permissions screen already asked for permissions with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        for (String permission : Constants.REQUIRED_PERMISSIONS) {
            // refused once at start: Android now asks again rather than calling them permanently refused
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        click(R.id.grantPermissions);
        // The grant button asks again with request code 13; the result is delivered by hand below
        // because the shadow does not answer.
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow application holds only the two granted permissions, and the toggles below
        // follow those grants.
        activity.onRequestPermissionsResult(13, Constants.REQUIRED_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(((CompoundButton) activity.findViewById(R.id.callPhoneToggle)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.locationToggle)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.sendSMSToggle)).isChecked());

        // The second number registers asynchronously; its account ID is the last thing set, so
        // waiting for it covers both.
        waitFor(() -> users().getRegisteredUser().getAccountIDSim2() != null, 15000);
        User user = users().getRegisteredUser();
        String log = log().substring(logStart);
        // Both numbers were sent as identifications with an empty device token, and each returned
        // account ID appears in a request body.
        assertTrue(log, log.contains("\"identification\":\"0032475123458\",\"deviceToken\":\"\"")
                && log.contains("\"identification\":\"0032475123459\"")
                && log.contains("{\"accountID\":\"" + user.getAccountID() + "\"}")
                && log.contains("{\"accountID\":\"" + user.getAccountIDSim2() + "\"}"));
        assertEquals(UserState.REGISTERED, user.getState());
        assertEquals("Key under the mat", user.getUserComment());
        assertTrue(users().getRegistrationTimeStamp() > 0);
        click(R.id.finish_button);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void userDataSurviveARestartEncryptedAndMyInformationAndTheEditActionReopenStepOne() throws Exception {
        activity = (MainActivity) Start.launch();
        register("0475123460");
        String firstAccount = users().getRegisteredUser().getAccountID();
        activity.finish();
        activity = (MainActivity) Start.launch();

        assertTrue(shown() instanceof HomeFragment);
        // The stored preferences must not contain the name, the number or the state in plain text.
        String stored = activity.getSharedPreferences("astrid_preferences", 0).getAll().toString();
        assertFalse(stored, stored.contains("Ann") || stored.contains("0475123460") || stored.contains("REGISTERED"));
        ListView drawer = activity.findViewById(R.id.drawer_items);
        // The drawer is not open, so the row's view is built from the adapter and passed to the
        // click.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        Start.idle(100);
        // The date shows day/month/year with two-digit day and month: 5 March 1980 gives
        // 05/03/1980.
        assertEquals("Ann 0475123460 05/03/1980", text(R.id.first_name) + " " + text(R.id.phone_number) + " " + text(R.id.birth_date_text_view));
        int logStart = log().length();
        click(R.id.next_button);
        set(R.id.more_info_edit, "Dog in the garden");
        click(R.id.finish_button);
        Start.idle(1500);
        // Finishing again with the same number sends no request carrying that number.
        assertFalse(log().substring(logStart).contains("0032475123460"));
        assertEquals("Dog in the garden", users().getRegisteredUser().getUserComment());

        activity.finish();
        // Launching with the edit-user-data intent action opens step one with the stored data.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.FLAG_EDIT_USER_DATA)).setup().get();
        Start.idle(500);
        assertEquals("0475123460", text(R.id.phone_number));
        set(R.id.phone_number, "0475123462");
        click(R.id.next_button);
        click(R.id.finish_button);

        waitFor(() -> "0475123462".equals(users().getRegisteredUser().getPhoneNumber().getNumber()), 15000);
        User user = users().getRegisteredUser();
        // A changed number is registered again and gets a new account ID.
        assertTrue(!firstAccount.equals(user.getAccountID()) && user.getAccountID().startsWith("A"));
        assertEquals(UserState.REGISTERED + " Dog in the garden", user.getState() + " " + user.getUserComment());
    }

    @Test
    public void failedRegistrationShowsTheErrorOnceAndIsRetriedUntilItSucceeds() throws Exception {
        ActivityController<MainActivity> controller = finishWithTheBackendUnreachable("0475123463");
        // Going back and finishing again must not add a second error dialog for this activity.
        activity.onBackPressed();
        click(R.id.finish_button);
        Start.idle(2000);
        assertEquals(1, registrationErrors());
        assertEquals(UserState.COMPLETE, users().getUser().getState());
        // The user stays COMPLETE with no account ID while the backend cannot be reached.
        assertNull(users().getRegisteredUser().getAccountID());

        backendUnreachable(false);
        // Once connections work again the app retries on its own, so only waiting is needed, up to
        // 40 s.
        waitFor(() -> users().isUserRegistered(), 40000);
        assertTrue(users().getRegisteredUser().getAccountID().startsWith("A"));
        // The activity is torn down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void completeUserIsRegisteredAgainAtStart() throws Exception {
        // Leaves a complete, unregistered user behind and destroys that activity; the fresh launch
        // below must register it at start.
        finishWithTheBackendUnreachable("0475123464").pause().stop().destroy();
        backendUnreachable(false);
        int logStart = log().length();

        activity = (MainActivity) Start.launch();
        assertTrue(shown() instanceof HomeFragment);
        waitFor(() -> users().isUserRegistered(), 40000);
        assertTrue(log().substring(logStart).contains("\"identification\":\"0032475123464\""));
    }

    @After
    public void backendReachable() {
        backendUnreachable(false);
    }

    /** Runs both steps to "Finish" while the backend cannot be reached, until the error shows. */
    private ActivityController<MainActivity> finishWithTheBackendUnreachable(String phone) throws Exception {
        // The controller is returned so callers can drive the lifecycle later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.idle(2000);
        // Connections fail only after startup has run, so only the registration attempt meets the
        // failure.
        backendUnreachable(true);
        stepOne(phone, "");
        click(R.id.next_button);
        click(R.id.finish_button);
        // Up to 10 s for the single error dialog on this activity.
        waitFor(() -> registrationErrors() == 1, 10000);
        return controller;
    }

    private static UserService users() {
        return BeanProvider.beanProvider().userService();
    }

    private void stepOne(String phone, String phone2) throws InterruptedException {
        set(R.id.first_name, "Ann");
        set(R.id.last_name, "Lee");
        set(R.id.phone_number, phone);
        set(R.id.phone_number2, phone2);
        pickDate(1980, 3, 5);
    }

    private void register(String phone) throws InterruptedException {
        stepOne(phone, "");
        click(R.id.next_button);
        click(R.id.finish_button);
        // Waits until the user service reports the user as registered, up to 15 s.
        waitFor(() -> users().isUserRegistered(), 15000);
    }

    private void addContact(String firstName, String phone) throws InterruptedException {
        set(R.id.first_name, firstName);
        set(R.id.last_name, "Lee");
        set(R.id.phone_number, phone);
        // Saves the contact on whichever ICE screen is showing.
        click(R.id.add_ice_button);
    }

    private String contacts() {
        LinearLayout list = activity.findViewById(R.id.ice_list_root_layout);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes "name|number," so a whole list compares as one string.
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText()).append('|')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.contact_number)).getText()).append(',');
        }
        return rows.toString();
    }

    private void set(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        Start.idle(100);
    }

    private void pick(int id, Predicate<Object> item) {
        Spinner spinner = activity.findViewById(id);
        int i = 0;
        // Scans from the first item; if nothing matches, getItem runs past the end and the test
        // fails.
        while (!item.test(spinner.getAdapter().getItem(i))) {
            i++;
        }
        spinner.setSelection(i);
    }

    private void pickDate(int year, int month, int day) throws InterruptedException {
        click(R.id.birth_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is given 1-based and converted to the picker's 0-based month.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle(100);
    }

    private Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The registration errors that this test's activity showed (a retry left by an earlier test shows on its own). */
    private int registrationErrors() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts only AlertDialogs whose context wraps this test's activity and whose message
            // is the registration_failed string.
            if (dialog instanceof AlertDialog && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity
                    && dialog.getContext().getString(R.string.registration_failed)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // A wall-clock deadline: the assert fails with "timed out" once it passes while the
        // condition is still false.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Start.idle(200);
        }
    }

    private static String log() throws Exception {
        // Reads the whole log file, with the path relative to the working directory.
        return new String(Files.readAllBytes(Paths.get("stubs/run/backend.log")), StandardCharsets.UTF_8);
    }

    /** Fails every request of the app's HTTP client (Ion) at connecting, as when the backend cannot be reached. */
    private static void backendUnreachable(boolean unreachable) {
        AsyncHttpClient client = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient();
        if (unreachable) {
            // Inserted ahead of the client's own middleware, so it answers every connection first.
            client.insertMiddleware(UNREACHABLE);
        } else {
            // Removes the same instance; when it is not present, remove does nothing, so @After
            // may always call this.
            client.getMiddleware().remove(UNREACHABLE);
        }
    }

    private static final SimpleMiddleware UNREACHABLE = new SimpleMiddleware() {
        @Override
        public Cancellable getSocket(GetSocketData data) {
            // Each connection completes at once with a ConnectException and no socket, and the
            // returned COMPLETED leaves nothing to cancel.
            data.connectCallback.onConnectCompleted(new ConnectException("backend unreachable"), null);
            return SimpleCancellable.COMPLETED;
        }
    };
}
