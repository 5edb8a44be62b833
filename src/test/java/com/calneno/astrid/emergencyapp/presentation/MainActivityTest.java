/*
 * A Robolectric test of the first launch: it checks the action bar, the drawer, the registration
 * fragment and the terms dialog. After the terms are accepted, a relaunch must show no terms
 * dialog. termsDialog picks the showing AlertDialog whose title is the gdpr_title string.
 */
package com.calneno.astrid.emergencyapp.presentation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.drawerlayout.widget.DrawerLayout;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.Start;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newUserGetsTermsAndRegistrationAndAcceptedTermsStayAccepted() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationPart1Fragment);
        AlertDialog terms = termsDialog(activity);
        assertNotNull(terms);

        // Accepting the terms and idling lets the app store the acceptance before the activity
        // finishes.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle(100);
        activity.finish();
        // Clearing the recorded dialogs keeps the first launch's dialog from being found after the
        // relaunch.
        ShadowDialog.reset();
        MainActivity restarted = (MainActivity) Start.launch();

        assertNull(termsDialog(restarted));
    }

    private static AlertDialog termsDialog(MainActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog still showing with the terms title counts, so a dismissed one yields
            // null.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && activity.getString(R.string.gdpr_title).equals(Shadows.shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
