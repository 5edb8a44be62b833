/*
 * Stand-in for Google Play services' fused location client (the Play services app is not on this
 * host): it hands on to Android's LocationManager, using its GPS and network providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of the providers; the task's result is null when none has
     * one. Like the LocationManager, this needs the location permission.
     */
    public Task<Location> getLastLocation() {
        Location lastLocation = null;
        for (String provider : availableProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return Tasks.forResult(lastLocation);
    }

    /**
     * Each location a provider reports reaches the callback as a result of one location, on the
     * given looper, or on the calling thread's looper when it is null. Requesting again for the
     * same callback replaces the earlier request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<LocationListener> callbackListeners = new ArrayList<>();
        for (String provider : availableProviders()) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            callbackListeners.add(listener);
        }
        listeners.put(callback, callbackListeners);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> callbackListeners = listeners.remove(callback);
        if (callbackListeners != null) {
            for (LocationListener listener : callbackListeners) {
                locationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }

    private List<String> availableProviders() {
        List<String> providers = new ArrayList<>();
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (allProviders.contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
