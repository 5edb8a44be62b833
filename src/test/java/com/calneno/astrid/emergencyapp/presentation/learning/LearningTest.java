/*
 * Robolectric tests for the learning screens opened from the drawer's third row: a pager of
 * screenshot pages followed by one settings-check page. openLearning stores a completed user, sets
 * up MainActivity and taps that row. The tests then move the ViewPager2 by fake drag or
 * setCurrentItem and read the page indicator from the circles the shadow canvas records. They also
 * read the passed and failed validation rows, checking their colors. Permission and network state
 * are set on Robolectric shadows before the activity starts or before a lifecycle restart, and the
 * last page's yes/no buttons are checked for where they lead.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;
import com.calneno.astrid.emergencyapp.presentation.navigation.NavigationDrawerTest;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;
import com.calneno.astrid.emergencyapp.presentation.widget.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LearningTest {

    /**
     * completeUser must run before setup so the activity starts with a complete user; for a new
     * user the drawer's row 2 is disabled and the tap would not open learning. The 2000 ms idle
     * lets startup finish before the drawer is touched.
     */
    private static MainActivity openLearning(ActivityController<MainActivity> controller) throws Exception {
        NavigationDrawerTest.completeUser();
        MainActivity activity = controller.setup().get();
        Start.idle(2000);
        NavigationDrawerTest.tapDrawerIcon(activity);
        NavigationDrawerTest.tapSection(activity, 2);
        return activity;
    }

    private static String title(MainActivity activity) {
        // The title lives in the action bar's custom view, not in the standard title, so it is
        // read from its actionbar_title TextView.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText().toString();
    }

    /** The page whose dot the indicator fills: the fill circle is drawn last, over that page's ring. */
    private static int filledDot(MainActivity activity, int pages) {
        // The indicator is drawn into a bitmap-backed canvas of its own size; in LEGACY graphics
        // mode the shadow canvas records each drawCircle call in order.
        CirclePageIndicator indicator = activity.findViewById(R.id.view_pager_indicator);
        Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        ShadowCanvas shadow = Shadows.shadowOf(canvas);
        // One ring per page plus the single fill circle; any other count means the indicator draws
        // differently and the index lookup below would be meaningless.
        assertEquals(pages + 1, shadow.getCirclePaintHistoryCount());
        // The fill is circle number `pages`. With 4 pages and the fill at the same centerX as ring
        // 1, the loop returns 1; -1 (no ring matches) makes the caller's assert fail.
        float filledX = shadow.getDrawnCircle(pages).centerX;
        for (int i = 0; i < pages; i++) {
            if (shadow.getDrawnCircle(i).centerX == filledX) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drags left by a full pager width in ten steps of width/10; the negative offset moves toward
     * the next page.
     */
    private static void swipeToNextPage(ViewPager2 pager) {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
            // Idling 16 ms after each step, about one frame, lets the pager process the drag
            // before the next step.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        pager.endFakeDrag();
        // After the drag ends the pager settles by animation, so a second of looper time passes
        // before the current item is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Every child of the list is cast to TextView, and each row's text color must equal the given
     * color. A row with the wrong color fails here instead of only being collected.
     */
    private static List<String> rows(MainActivity activity, int listId, int color) {
        ViewGroup list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            assertEquals(color, row.getCurrentTextColor());
            texts.add(row.getText().toString());
        }
        return texts;
    }

    private static List<String> passed(MainActivity activity) {
        // The exact ARGB color that rows in the passed list must carry.
        return rows(activity, R.id.passed_validations_list, 0xFF2E7D32);
    }

    private static List<String> failed(MainActivity activity) {
        // The exact ARGB color that rows in the failed list must carry.
        return rows(activity, R.id.failed_validations_list, 0xFFC62828);
    }

    @Test
    public void pagerIndicatorFollowsThePageAndValidationListsEveryCheckAsPassed() throws Exception {
        // Granted before the activity exists, so the location check on the last page passes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openLearning(Robolectric.buildActivity(MainActivity.class));
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        int pages = pager.getAdapter().getItemCount();
        // The pager holds one page per screenshot entry plus the final settings page.
        assertEquals(activity.getResources().getStringArray(R.array.screenshots).length + 1, pages);
        assertEquals("How to use", title(activity));
        assertEquals(0, filledDot(activity, pages));
        ImageView screenshot = activity.findViewById(R.id.screen_shot_view);
        // The first page shows the first screenshot drawable, identified by the resource it was
        // created from.
        assertEquals(R.drawable.screenshot_1, Shadows.shadowOf(screenshot.getDrawable()).getCreatedFromResId());

        swipeToNextPage(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, filledDot(activity, pages));
        assertEquals("How to use", title(activity));

        // Smooth scroll to the last page; the idle below lets it finish before the indicator is
        // drawn.
        pager.setCurrentItem(pages - 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(pages - 1, filledDot(activity, pages));
        assertEquals("Check your settings", title(activity));
        assertEquals(List.of("Push notifications enabled", "Location is turned on", "Internet connection available"), passed(activity));
        assertEquals(List.of("None"), failed(activity));
        // The number stored by completeUser, 0475123456 with country code 32, shows as
        // 0032475123456: the leading zero is dropped and 00 plus the code is prefixed.
        assertEquals("0032475123456", ((TextView) activity.findViewById(R.id.phone_number_text)).getText().toString());

        // Confirming the number goes back to the screen the learning pages were opened from.
        activity.findViewById(R.id.yes_phone).performClick();
        Start.idle(200);
        assertEquals(HomeFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void validationWithoutInternetAndWithLocationRefusedListsBothAsFailed() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the internet check fails; location permission is not granted in
        // this test either.
        Shadows.shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openLearning(controller);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // Jumps without animation, so one idle is enough to reach the last page.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(List.of("Push notifications enabled"), passed(activity));
        assertEquals(List.of("Location is turned off", "No internet connection"), failed(activity));

        // Back in the app after granting the permission and connecting, the rows are replaced.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A full pause-to-resume cycle makes the page run its checks again; the asserts below show
        // the rows are replaced, not appended.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, passed(activity).size());
        assertEquals(List.of("None"), failed(activity));

        // A wrong number leads to the first registration step.
        activity.findViewById(R.id.no_phone).performClick();
        Start.idle(200);
        assertEquals(RegistrationPart1Fragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
