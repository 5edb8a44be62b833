/*
 * Shows one page of call-option buttons in a table, three per row, and turns a tap into a call.
 * onCreateView inflates the layout and runs updateCallOptions. That method keeps the options meant
 * for this page, builds one button per option and lays the buttons out in rows. Each button
 * carries its CallOption as its tag. The click listener reads the option back and passes it to
 * confirmAndCall, which checks the CALL_PHONE permission before handing the option to
 * CallViewModel.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calneno.astrid.emergencyapp.Permission;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.Icon;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.Keyboard;
import com.calneno.astrid.emergencyapp.infrastructure.PermissionUtils;
import com.calneno.astrid.emergencyapp.infrastructure.TimeLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallOptionsFragment extends Fragment {

    private static final String TAG = "CallOptionsFragment";

    /**
     * Page 0 shows options marked for the main page, and page 1 shows the others; any other value
     * matches no option, so the page stays empty.
     */
    public int pageNo;

    private TableLayout buttonsLayout;
    /**
     * Null when the no-argument constructor is used; updateCallOptions then draws nothing.
     */
    private List<CallOption> allCallOptions;
    public static int lastSelectedPageNo = 0;

    public CallOptionsFragment(int pageNo, List<CallOption> allCallOptions) {
        this.pageNo = pageNo;
        this.allCallOptions = allCallOptions;
        // Retaining the instance keeps pageNo and the option list across configuration changes,
        // since neither is stored in the fragment's arguments.
        this.setRetainInstance(true);
    }

    /**
     * Leaves pageNo at 0 and allCallOptions null. The framework also uses this constructor when it
     * re-creates a fragment, and such a fragment shows no buttons.
     */
    public CallOptionsFragment() {
        this.setRetainInstance(true);
    }

    /**
     * Sets the same two fields as the two-argument constructor, but assigns them after
     * construction.
     */
    public static CallOptionsFragment newInstance(int pageNo, List<CallOption> callOptions) {
        CallOptionsFragment f = new CallOptionsFragment();
        f.pageNo = pageNo;
        f.allCallOptions = callOptions;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calloptions, container, false);
        buttonsLayout = view.findViewById(R.id.table_layout);

        // Buttons are built here because buttonsLayout exists only from this point on.
        updateCallOptions();
        return view;
    }

    private void updateCallOptions() {
        // buttonsLayout is null before onCreateView. removeAllViews keeps a repeated call from
        // adding the same buttons twice.
        if (buttonsLayout != null && allCallOptions != null) {
            buttonsLayout.removeAllViews();
            List<Button> emergencyButtons = prepareEmergencyButtons(allCallOptions);
            addEmergencyButtons(emergencyButtons);
        }
    }

    private List<Button> prepareEmergencyButtons(List<CallOption> options) {
        List<Button> buttons = new ArrayList<>();

        // Stays null while the fragment is detached; descriptions then keep whatever translation
        // they already had.
        Locale locale = null;
        if (getActivity() != null) locale = getActivity().getResources().getConfiguration().locale;

        for (CallOption option : options) {
            // Example: an option on the main page appears only on page 0, and an option off the
            // main page appears only on page 1.
            if (((pageNo == 0) && option.isOnMainPage()) || ((pageNo == 1) && !option.isOnMainPage())) {
                if (locale != null)
                    option.updateTranslatedDescription(locale);

                Button button = buildCallOptionButton(option);
                if (button != null) {
                    buttons.add(button);
                }
            }
        }

        return buttons;
    }

    private Button buildCallOptionButton(CallOption option) {
        Drawable iconDrawable;

        // Icons are chosen in this order: a missing or empty path gets the bundled default_icon;
        // default options get their icon from the icon service's defaults; other options use the
        // stored Icon's local file, or default_icon when no Icon is known for the path.
        String iconPath = option.getIconURI();
        if (iconPath == null || iconPath.length() == 0)
            iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_icon);
        else {
            if (option.isDefaultOption()) {
                iconDrawable = BeanProvider.beanProvider().iconService().getDefaultIcon(iconPath);
            } else {
                Icon optionIcon = BeanProvider.beanProvider().iconService().getIconForPath(iconPath);
                // Drawable.createFromPath returns null when the file can't be decoded. The check
                // below then drops this option's button.
                if (optionIcon != null)
                    iconDrawable = Drawable.createFromPath(optionIcon.getLocalPath());
                else
                    iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_icon);
            }
        }

        // With no drawable the option gets no button, and the page shows the remaining ones.
        if (iconDrawable != null) {
            CallOptionButton button = new CallOptionButton(getActivity());
            button.setTexts(option.getDescription());
            button.setTopDrawable(iconDrawable);
            // The tag is how the shared click listener finds out which option was tapped.
            button.setTag(option);
            button.setOnClickListener(getEmergencyClickListener());

            return button;
        }
        return null;
    }

    private void addEmergencyButtons(List<Button> emergencyButtons) {
        // Rows are filled left to right and added to the table once they hold three buttons.
        TableRow row = getTableRow();

        for (Button button : emergencyButtons) {
            // The column index is the current child count, so buttons take columns 0, 1 and 2 of
            // each row.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(row.getChildCount());
            // The outer edges get 25dp and the inner gaps 10dp. The first button gets 25 left and
            // 10 right, the second gets 10 and 10, and the third gets 10 left and 25 right.
            int marginLeft = (int) (row.getChildCount() == 0 ? dpToPx(25) : dpToPx(10));
            int marginRight = (int) (row.getChildCount() == 2 ? dpToPx(25) : dpToPx(10));
            layoutParams.setMargins(marginLeft, 0, marginRight, 0);
            button.setLayoutParams(layoutParams);

            row.addView(button);

            // Example: 7 buttons give rows of 3, 3 and 1, and the last row is added after the
            // loop.
            if (row.getChildCount() == 3) {
                buttonsLayout.addView(row);
                row = getTableRow();
            }
        }

        // Adds a partial last row; an empty row is never added, so no options means no rows.
        if (row.getChildCount() > 0) {
            buttonsLayout.addView(row);
        }
    }

    private float dpToPx(int dp) {
        // Uses the screen density. For example, 25dp at density 2.0 gives 50px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private View.OnClickListener getEmergencyClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeLogger.logNow("icon clicked");
                CallOption callOption = (CallOption) view.getTag();
                confirmAndCall(callOption);
            }
        };
    }

    private void confirmAndCall(CallOption option) {
        // Refreshes the description for the current locale before the option is passed on.
        option.updateTranslatedDescription(getActivity().getResources().getConfiguration().locale);
        // If the permission is granted, the call goes ahead. If the system says a rationale should
        // be shown, a dialog appears whose OK asks for the permission again. In every other case a
        // toast says the permission is disabled.
        if (PermissionUtils.checkPermission(getActivity(), Permission.CALL_PHONE.permissionString())) {
            // A new view model is made on each tap; its throttle timestamp is static, so it spans
            // all taps.
            CallViewModel callViewModel = new CallViewModel();
            callViewModel.makeCall(option, getActivity());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Permission.CALL_PHONE.permissionString())) {

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.permissions_alertdialog_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionUtils.checkAndRequest(getActivity(), Permission.CALL_PHONE);
                            }
                        })
                        .create()
                        .show();
            } else {
                Toast.makeText(getActivity(),
                        R.string.permissions_permanently_disabled_message,
                        Toast.LENGTH_LONG).show();

            }
        }

    }

    private TableRow getTableRow() {
        TableRow row = new TableRow(getActivity());
        row.setGravity(Gravity.LEFT);
        return row;
    }

    @Override
    public void onResume() {
        super.onResume();
        Keyboard.hide(getActivity());
    }
}
