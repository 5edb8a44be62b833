/*
 * Abstract base for the screens hosted by MainActivity; it drives the shared custom action bar.
 * onAttach stores the host, wires a triple-tap handler on the action bar button and registers
 * itself in PanicButtonService's static battery listener field; onDestroy clears that field.
 * Battery updates may come from the service and are posted to the UI thread before the icon is
 * tinted. A triple tap opens a password dialog that checks runtime permissions and then asks the
 * service to pair or unpair buttons.
 */
package com.calneno.astrid.emergencyapp.presentation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.IPanicUIBatteryListener;
import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonService;
import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonUINotifier;
import com.calneno.astrid.emergencyapp.presentation.registration.PermissionsCheckFragment;

public abstract class MainActivityFragment extends Fragment implements IPanicUIBatteryListener {

    private String TAG = "MainActivityFragment";
    /**
     * Set in onAttach and used for every action bar, drawer and navigation call, so those calls
     * need the fragment to be attached.
     */
    private MainActivity mainActivity;

    /**
     * Largest gap in milliseconds between taps for them to count as one sequence.
     */
    private static final long MAX_DURATION_BETWEEN_CLICKS = 300;
    private int clickCount;
    /**
     * Starts at 0, so the first tap always falls outside the window and resets clickCount.
     */
    private long lastClickTimestamp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) context;

        // Needs the action bar's custom view to exist already; any failure is only logged inside
        // addFlicClickListener.
        addFlicClickListener();

        // The field is static, so only the most recently attached fragment receives battery
        // updates.
        PanicButtonService.uiBatteryListener = this;
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally tied to {@link android.app.Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();

        // always hide the warning sign
        View icon = getActionBar().getCustomView().findViewById(R.id.permissions_warning_icon);
        icon.setVisibility(View.GONE);

        // open permissions fragment when clicked
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(new PermissionsCheckFragment());
            }
        });
    }

    /**
     * Called when the Fragment is no longer in use.  This is called
     * after {@link #onStop()} and before {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keeps the service from calling back into a destroyed fragment.
        PanicButtonService.uiBatteryListener = null;
    }

    public void setTitle(int resourceId) {
        TextView textView = getActionBar().getCustomView().findViewById(R.id.actionbar_title);
        textView.setText(resourceId);
    }

    /**
     * Shows the button battery level in the action bar: a negative value hides the icon and text,
     * 0 is grey, 1 to 10 red, 11 to 20 orange, and above 20 green.
     */
    @Override
    public void setBatteryValue(int value) {
        // Views may only be changed on the UI thread, and the service may call this from another
        // thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ActionBar actionBar = mainActivity.getSupportActionBar();
                // Without a support action bar the update is dropped and only logged.
                if (actionBar == null) {
                    Log.e(TAG, "actionBar is null");
                    return;
                }

                ImageView batteryIcon = actionBar.getCustomView().findViewById(R.id.panic_battery);
                TextView textView = actionBar.getCustomView().findViewById(R.id.panic_battery_text);

                // Worked case: value 15 makes both views visible, picks orange, and shows "15%".
                if (value >= 0) {
                    batteryIcon.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    int colorId = 0;
                    if (value == 0) {
                        colorId = R.color.grey_battery;
                    }
                    if (value > 0 && value <= 10) {
                        colorId = R.color.red_battery;
                    }
                    if (value > 10 && value <= 20) {
                        colorId = R.color.orange_battery;
                    }
                    if (value > 20) {
                        colorId = R.color.green_battery;
                    }
                    int color = getContext().getResources().getColor(colorId);
                    int red = (color & 0x00FF0000) / 65535;
                    int green = (color & 0x0000FF00) / 255;
                    int blue = color & 0xFF;
                    // Zero RGB coefficients with per-channel offsets paint every pixel one flat
                    // colour, while the 1 in the alpha row keeps the icon's shape.
                    float[] matrix = {
                            0, 0, 0, 0, red,
                            0, 0, 0, 0, green,
                            0, 0, 0, 0, blue,
                            0, 0, 0, 1f, 0};

                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_battery);
                    drawable.setColorFilter(colorFilter);
                    batteryIcon.setImageDrawable(drawable);

                    // A value of 0 shows the grey icon with no text.
                    textView.setText(value > 0 ? value + "%" : "");
                    textView.setTextColor(color);
                } else {
                    textView.setVisibility(View.GONE);
                    batteryIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    public void enableDrawer(boolean enabled) {
        mainActivity.enableDrawer(enabled);
    }

    /**
     * Skipped silently when the host has no support action bar.
     */
    public void enableUp() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void goTo(MainActivityFragment fragment){
        mainActivity.loadFragment(fragment);
    }

    /**
     * onResume hides this icon every time, so a subclass must call this after super.onResume to
     * show it.
     */
    protected void setWarningIconVisibility(boolean visible) {
        View icon = getActionBar().getCustomView().findViewById(R.id.permissions_warning_icon);
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected ActionBar getActionBar() {
        return mainActivity.getSupportActionBar();
    }

    /**
     * The lookup and the listener setup sit in a try block, so a missing custom view or button is
     * logged instead of crashing onAttach.
     */
    private void addFlicClickListener() {
        try {
            Button button = getActionBar().getCustomView().findViewById(R.id.actionbar_flic);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        handleClick();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Counts taps whose gaps are each under 300 ms. The first tap resets the count to 0, the
     * second quick tap raises it to 1, and the third raises it to 2 and opens the dialog.
     */
    private void handleClick() {
        if (System.currentTimeMillis() - lastClickTimestamp < MAX_DURATION_BETWEEN_CLICKS) {
            clickCount++;
        } else {
            clickCount = 0;
        }
        lastClickTimestamp = System.currentTimeMillis();

        if (clickCount == 2) {
            showPasswordPopup();
            // Both values are reset so the next tap starts a new sequence.
            clickCount = 0;
            lastClickTimestamp = 0;
        }
    }

    /**
     * Builds a modal password dialog from the prompts layout and forces the soft keyboard open for
     * typing.
     */
    private void showPasswordPopup() {
        // inflate the password prompt view
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(mainActivity);
        View promptView = layoutInflaterAndroid.inflate(R.layout.prompts, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        alertDialogBuilder.setView(promptView);
        final EditText userInput = promptView.findViewById(R.id.editTextDialogUserInput);

        // show keyboard
        Context context = getActivity();
        // Falls back to getContext when no activity is attached.
        if (context == null) {
            context = getContext();
        }
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // setup a dialog window
        PanicButtonService.uiBatteryListener = this;
        // setCancelable(false) leaves only the two buttons to close the dialog.
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // On a matching entry, the runtime permissions for the Android version are
                        // checked before any pairing.
                        if (userInput.getText().toString().equals("panic123")) {
                            Context context = getContext();
                            FragmentActivity activity = getActivity();
                            if (context != null && activity != null) {
                                // Below API 31 fine location is needed; from 31 on both Bluetooth
                                // scan and connect are needed. A missing grant requests it with
                                // code 1 and returns without pairing, so the user must triple-tap
                                // again after granting.
                                if (Build.VERSION.SDK_INT < 31) {
                                    if (ContextCompat.checkSelfPermission(context,
                                            Manifest.permission.ACCESS_FINE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        hideSoftInputFromWindow(userInput);
                                        return;
                                    }
                                } else if (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.BLUETOOTH_SCAN)
                                        != PackageManager.PERMISSION_GRANTED
                                        ||
                                        ContextCompat.checkSelfPermission(context,
                                                Manifest.permission.BLUETOOTH_CONNECT)
                                                != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                                            1);
                                    hideSoftInputFromWindow(userInput);
                                    return;
                                }
                            }
                            // Reached when no permission request was made.
                            PanicButtonService.pairUnpairButtons();
                        } else {
                            // A wrong entry shows a toast, and the dialog then closes the same way
                            // as after a success.
                            PanicButtonUINotifier.showToast(R.string.panicflow_incorrectpassword);
                        }
                        hideSoftInputFromWindow(userInput);
                        dialog.cancel();
                    }
                })

                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                hideSoftInputFromWindow(userInput);
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        alertDialogBuilder.create().show();
    }

    /**
     * Prefers the stored host and falls back to getContext; exceptions are logged so that closing
     * the dialog still goes ahead.
     */
    private void hideSoftInputFromWindow(final EditText editText) {
        try {
            Context context = mainActivity != null ? mainActivity : getContext();
            if (context != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
