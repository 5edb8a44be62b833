/*
 * Tests for the navigation drawer; the static helpers completeUser, tapDrawerIcon and tapSection
 * are also used by LearningTest. The helpers write user state through BeanProvider's user service,
 * click the toolbar's ImageButton children and perform item clicks on the drawer list. After each
 * tap, settle runs the looper and the drawer's scroll so the slide finishes. The tests check which
 * fragment fills the container, which rows are enabled for the user's state, the checked row, and
 * the drawer lock mode while the chat is shown.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.UserState;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;
import com.calneno.astrid.emergencyapp.presentation.chat.ChatFragment;
import com.calneno.astrid.emergencyapp.presentation.learning.LearningFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;
import com.calneno.countries.Country;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /** Stores a completed user with a Belgian phone number, as registration step 1 and 2 leave it. */
    public static void completeUser() {
        // BeanProvider's services outlive any single activity, so this state is what activities
        // launched afterwards in the same test will read.
        UserService userService = BeanProvider.beanProvider().userService();
        Country belgium = null;
        // Takes the last country whose telephone code is "32"; if none matches, null is passed on
        // as the country.
        for (Country country : BeanProvider.beanProvider().countryService().getCountries()) {
            if ("32".equals(country.getTelephoneCode())) {
                belgium = country;
            }
        }
        userService.setFirstStepDetails("Ann", "Peeters", new LocalDate(1980, 1, 2), belgium, "0475123456", false, null, null);
        // The state is set separately after the details, so the user counts as complete regardless
        // of what setFirstStepDetails leaves.
        userService.setUserState(UserState.COMPLETE);
        userService.setAcceptedTermsAndConditions();
    }

    /** Taps the action bar's drawer icon and lets the drawer slide as frames are drawn. */
    public static void tapDrawerIcon(MainActivity activity) {
        // The custom title view sits directly in the Toolbar, so its parent is the Toolbar that
        // holds the drawer toggle.
        Toolbar toolbar = (Toolbar) activity.getSupportActionBar().getCustomView().getParent();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toggle is found by type: every ImageButton child of the toolbar is clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(activity);
    }

    /** Taps a drawer row and lets the drawer close. */
    public static void tapSection(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.drawer_items);
        // getChildAt takes a visible-child index, so this matches the adapter position only while
        // the list is not scrolled; the id passed is the position itself.
        list.performItemClick(list.getChildAt(position), position, position);
        settle(activity);
    }

    private static void settle(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Sixty 16 ms steps give about a second. computeScroll advances the drawer's settling
        // slide, which otherwise only moves when frames are drawn.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static boolean drawerOpen(MainActivity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private static Class shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void drawerOpensFromTheIconAndEachSectionOpensItsScreen() throws Exception {
        completeUser();
        MainActivity activity = (MainActivity) Start.launch();
        assertEquals(HomeFragment.class, shown(activity));

        tapDrawerIcon(activity);
        assertTrue(drawerOpen(activity));
        ListView list = activity.findViewById(R.id.drawer_items);
        String[] titles = {"Emergency call", "My information", "How to use"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
            assertTrue(list.getChildAt(i).isEnabled());
        }
        // Home is the first row, so it is checked right after launch.
        assertEquals(0, list.getCheckedItemPosition());

        tapSection(activity, 1);
        assertFalse(drawerOpen(activity));
        assertEquals(RegistrationPart1Fragment.class, shown(activity));

        tapDrawerIcon(activity);
        assertEquals(1, list.getCheckedItemPosition());
        tapSection(activity, 2);
        assertEquals(LearningFragment.class, shown(activity));

        tapDrawerIcon(activity);
        tapSection(activity, 0);
        assertEquals(HomeFragment.class, shown(activity));
        // Home starts over: back from it leaves the app.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newUserCanOnlyOpenMyInformation() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        tapDrawerIcon(activity);

        ListView list = activity.findViewById(R.id.drawer_items);
        // The adapter reports row 0 as disabled as well as its view, so a click cannot select it.
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getChildAt(0).isEnabled());
        assertTrue(list.getChildAt(1).isEnabled());
        assertFalse(list.getChildAt(2).isEnabled());
        // A new user starts on registration, so "My information" is the checked row.
        assertEquals(1, list.getCheckedItemPosition());

        // Completing the user enables the rows the next time the drawer opens.
        BeanProvider.beanProvider().userService().setUserState(UserState.COMPLETE);
        tapSection(activity, 1);
        tapDrawerIcon(activity);
        assertTrue(list.getChildAt(0).isEnabled());
        assertTrue(list.getChildAt(2).isEnabled());
    }

    @Test
    public void drawerIsLockedWhileTheChatShows() throws Exception {
        completeUser();
        MainActivity activity = (MainActivity) Start.launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // The operator enabling chat shows ChatFragment and locks the drawer closed, so the icon
        // tap below leaves the drawer shut.
        activity.operatorEnabledChat(BeanProvider.beanProvider().chatService());
        Start.idle(200);
        assertEquals(ChatFragment.class, shown(activity));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        tapDrawerIcon(activity);
        assertFalse(drawerOpen(activity));
        assertEquals(ChatFragment.class, shown(activity));

        // goHome lifts the lock, and the same icon tap then opens the drawer.
        activity.goHome();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        tapDrawerIcon(activity);
        assertTrue(drawerOpen(activity));
    }
}
