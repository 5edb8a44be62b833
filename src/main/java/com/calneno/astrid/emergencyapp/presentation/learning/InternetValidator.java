/*
 * Reports whether the device has an active network that is connected or connecting, and pairs that
 * answer with the matching enabled or disabled string for the validation page.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calneno.astrid.emergencyapp.R;

public class InternetValidator extends Validator {

    private Context context;

    public InternetValidator(Context context) {
        this.context = context;
    }

    @Override
    public ValidationResult validate() {
        boolean internetEnabled = isEnabled();
        int descriptionID = internetEnabled ? R.string.internet_enabled : R.string.internet_disabled;
        return new ValidationResult(internetEnabled, descriptionID);
    }

    @Override
    protected boolean isEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the system returns null, which counts as disabled; a network that
        // is still connecting already counts as enabled.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
