package com.calneno.astrid.emergencyapp.presentation.learning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.calneno.astrid.emergencyapp.R;

/**
 * Reports whether location is switched on, through GPS or the network, and the app may use it.
 */
public class LocationValidator extends Validator {

    private Context context;

    public LocationValidator(Context context) {
        this.context = context;
    }

    @Override
    public ValidationResult validate() {
        boolean locationEnabled = isEnabled();
        int descriptionID = locationEnabled ? R.string.location_enabled : R.string.location_disabled;
        return new ValidationResult(locationEnabled, descriptionID);
    }

    @Override
    protected boolean isEnabled() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
