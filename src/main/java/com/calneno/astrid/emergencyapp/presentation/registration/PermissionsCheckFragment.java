/*
 * Shows one toggle per permission group and lets the user request the permissions the app requires
 * before moving on to the home screen. Creating the view wires up both buttons and immediately
 * asks the system for READ_PHONE_STATE. Each resume refreshes the toggles from the current grant
 * state and hides the grant button once all REQUIRED_PERMISSIONS are held. The grant button either
 * requests the missing set or, when some permission can no longer be requested, shows a dialog
 * saying so. The finish button goes to HomeFragment whether or not anything was granted.
 */
package com.calneno.astrid.emergencyapp.presentation.registration;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.PermissionUtils;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static com.calneno.astrid.emergencyapp.Constants.ALL_PERMISSIONS_REQUEST_CODE;
import static com.calneno.astrid.emergencyapp.Constants.REQUIRED_PERMISSIONS;

public class PermissionsCheckFragment extends MainActivityFragment {

    /**
     * The toggles only display grant state: setPermissionsToggle overwrites them on every resume
     * and on every permission result.
     */
    ToggleButton callPhoneToggle, locationToggle, sendSMSToggle;
    Button grantPermissions, finish_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_registration_permissions, container, false);

        callPhoneToggle = view.findViewById(R.id.callPhoneToggle);
        locationToggle = view.findViewById(R.id.locationToggle);
        sendSMSToggle = view.findViewById(R.id.sendSMSToggle);

        grantPermissions = view.findViewById(R.id.grantPermissions);
        grantPermissions.setOnClickListener(this::grantPermissions);

        finish_button = view.findViewById(R.id.finish_button);
        finish_button.setOnClickListener(this::onFinishClicked);

        // Asks for READ_PHONE_STATE through the host activity with request code 0 each time the
        // view is created. This is separate from the ALL_PERMISSIONS_REQUEST_CODE request made by
        // the grant button.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

        return view;
    }

    private void onFinishClicked(View view) {
        // Navigation does not depend on which permissions are held, so the user is not blocked by
        // missing grants.
        goTo(new HomeFragment());
    }

    private void grantPermissions(View view) {
        // Does nothing when every required permission is already granted.
        if(!PermissionUtils.havePermissions(getActivity(), REQUIRED_PERMISSIONS)) {
            // When the system will no longer show a prompt for some permission, asking again
            // cannot succeed, so the user is told instead.
            if (PermissionUtils.havePermanentlyDisabledPermissions(getActivity(), REQUIRED_PERMISSIONS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A null positive-button listener means OK only dismisses the dialog.
                builder.setTitle(R.string.permissions_perm_disable_permission)
                        .setMessage(R.string.permissions_permanently_disabled_message)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
            } else {
                PermissionUtils.requestMultiple(getActivity(), REQUIRED_PERMISSIONS, ALL_PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.permissions_title);

        // Grants are read again on each resume, so changes made in system settings while the
        // screen was away are shown.
        setPermissionsToggle();
        setGrantPermissionButtonsVisibility();
        enableUp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the toggles are refreshed here; the grant button's visibility is recomputed in
        // onResume.
        setPermissionsToggle();
    }

    private void setPermissionsToggle() {
        callPhoneToggle.setChecked(havePermission(CALL_PHONE));
        // The SMS toggle is on only when both SEND_SMS and READ_PHONE_STATE are granted. For
        // example, SMS granted but phone state denied leaves it unchecked.
        sendSMSToggle.setChecked(havePermission(SEND_SMS) && havePermission(READ_PHONE_STATE));
        locationToggle.setChecked(havePermission(ACCESS_FINE_LOCATION));
    }

    private boolean havePermission(String permission) {
        return PermissionUtils.checkPermission(getActivity(), permission);
    }

    private void setGrantPermissionButtonsVisibility() {
        boolean havePermissions = PermissionUtils.havePermissions(getActivity(), REQUIRED_PERMISSIONS);
        // GONE rather than INVISIBLE, so the button takes no layout space once all required
        // permissions are held.
        grantPermissions.setVisibility(havePermissions ? View.GONE : View.VISIBLE);
    }
}
