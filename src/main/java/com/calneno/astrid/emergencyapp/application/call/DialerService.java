/*
 * Places phone calls for the app, either after the user confirms a dialog showing the number or
 * directly. startCall picks the route. On Android P or later, numbers not starting with 112 or 101
 * are placed through TelecomManager with the speakerphone off. All other numbers, null, and older
 * Android versions go through an Intent: 112/101 numbers and null only open the dialer, while
 * others call at once. Declining the dialog reports a cancel to CallService.
 */
package com.calneno.astrid.emergencyapp.application.call;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

import java.io.Serializable;

public class DialerService implements Serializable {

    private final static String TAG = "DialerService";

    public void callNumber(final String number, final Context context, final CallService callService) {
        // The dialog shows only digits, dots and commas, so "+45 12-34" is displayed as "451234";
        // the unmodified number is the one dialled.
        final String displayedNumber = groomCallNumber(number);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(displayedNumber)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCall(context, number);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callService.signalCallCanceled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callService.signalCallCanceled();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        // Touching outside does not dismiss the dialog; the cancel button and the back button
        // notify CallService.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public void startDirectCall(Context context, String number) {
        startCall(context, number);
    }

    private void startCall(Context context, String number) {
        // TelecomManager.placeCall is used from API 28 (P) upward; the extra set to false keeps
        // the call off the speakerphone.
        boolean possibleToUseTelecomManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // Matching is by prefix, so "1120" also counts as fixed. Fixed numbers and null are never
        // placed through TelecomManager and only open the dialer.
        boolean isFixNumber = number == null || number.startsWith("112") || number.startsWith("101");
        if (possibleToUseTelecomManager && !isFixNumber) {
            Uri callUri = Uri.parse("tel:" + number);
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            Bundle extras = new Bundle();
            extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false);
            // Without CALL_PHONE the call is dropped with only a log entry; this path has no
            // fallback to the dialer.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                telecomManager.placeCall(callUri, extras);
            } else {
                Log.e(TAG, "startCall: PERMISSION IS NOT GRANTED !!!!!!!!");
            }
        } else {
            Uri callUri = Uri.parse("tel:" + number);
            String action = Intent.ACTION_CALL;
            if (isFixNumber)
                action = Intent.ACTION_DIAL;
            Intent intent = new Intent(action, callUri);
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            checkPermissionAndCall(intent, context);
        }
    }

    /**
     * Without CALL_PHONE permission only the dialer intent is started. Failures to start are
     * logged and swallowed.
     */
    private void checkPermissionAndCall(Intent intent, Context context) {
        if (Intent.ACTION_DIAL.equals(intent.getAction()) || ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            try {
                context.startActivity(intent);
            } catch (Exception exception) {
                Utilities.LogError(TAG, exception.toString());
            }
        } else {
            Utilities.LogError(TAG, "The user didn't give permission to make calls");
        }
    }

    private String groomCallNumber(String stringNumber) {
        // Null or empty input gives an empty string; otherwise every character other than a digit,
        // '.' or ',' is removed.
        return stringNumber == null || stringNumber.length() == 0 ? "" : stringNumber.replaceAll("[^\\d.,]", "");
    }
}
