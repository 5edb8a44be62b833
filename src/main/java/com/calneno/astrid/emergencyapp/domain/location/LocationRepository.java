/*
 * Tracks device location through the fused location client and republishes fixes on an Rx
 * BehaviorSubject. startListening builds a high-accuracy request with normal or idle intervals and
 * registers the callback from the main thread. The callback picks one fix per batch, emits it, and
 * keeps it as the latest. getLocations exposes the throttled stream. getLatestLocation returns the
 * kept fix or falls back to the best last-known fix from LocationManager.
 * listeningToLocationsUpdates is shared between callers and the posted runnable, so a
 * stopListening call before the runnable runs cancels the request.
 */
package com.calneno.astrid.emergencyapp.domain.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class LocationRepository {

    private boolean listeningToLocationsUpdates;
    private boolean idleMode;
    private String TAG = "LocationRepository";
    private Context context;
    private BehaviorSubject<Location> locationSubject;
    private static long MIN_TIME_BETWEEN_LOCATION_UPDATES = 27000;
    private static long TIME_BETWEEN_LOCATION_UPDATES = 30000;
    /**
     * Idle intervals are sixty times the normal ones: 27 s becomes 1,620,000 ms (27 min), and 30 s
     * becomes 1,800,000 ms (30 min).
     */
    private static long IDLE_MIN_TIME_BETWEEN_LOCATION_UPDATES = MIN_TIME_BETWEEN_LOCATION_UPDATES * 60;
    private static long IDLE_TIME_BETWEEN_LOCATION_UPDATES = TIME_BETWEEN_LOCATION_UPDATES * 60;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Holds at most one fix, the last one the callback reported.
     */
    private ArrayList<Location> latestReportedLocation;

    public boolean isListeningToLocationsUpdates() {
        return this.listeningToLocationsUpdates;
    }

    public boolean isIdleMode() {
        return this.idleMode;
    }

    public LocationRepository(Context context) {
        this.context = context;
        // A BehaviorSubject replays the most recent fix to each new subscriber.
        this.locationSubject = BehaviorSubject.create();
        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.latestReportedLocation = new ArrayList<>();

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult == null) {
                    return;
                }
                Location lastLocation = null;
                for (Location location : locationResult.getLocations()) {
                    // The first fix in a batch is taken. A later fix replaces it only if it is
                    // newer than 5 s before the current pick and strictly more accurate. Example:
                    // the pick has t=10000 and accuracy 20; a fix with t=6000 and accuracy 10
                    // wins, while one with accuracy 20 does not.
                    if (lastLocation == null || (location.getTime() > (lastLocation.getTime() - 5000) && location.getAccuracy() < lastLocation.getAccuracy())) {
                        lastLocation = location;
                    }
                }
                if (lastLocation != null) {
                    // The list is cleared before emitting and refilled after. A getLatestLocation
                    // call made by a subscriber during onNext therefore finds it empty and uses
                    // the default location.
                    latestReportedLocation.clear();
                    locationSubject.onNext(lastLocation);
                    latestReportedLocation.add(lastLocation);

                    Log.i("Location", lastLocation.toString());
                }

            }
        };
    }

    /**
     * Returns at once if already listening, so changing idle mode needs stopListening() first. The
     * flag is set immediately. The request itself runs later on the main thread, and only with
     * fine location permission and no stopListening() in between; otherwise, or on an exception
     * there, the flag is cleared.
     */
    public void startListening(final boolean idleMode) {

        if (this.listeningToLocationsUpdates) {
            return;
        }

        this.listeningToLocationsUpdates = true;
        this.idleMode = idleMode;
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(idleMode ? IDLE_TIME_BETWEEN_LOCATION_UPDATES : TIME_BETWEEN_LOCATION_UPDATES);
        locationRequest.setFastestInterval(idleMode ? IDLE_MIN_TIME_BETWEEN_LOCATION_UPDATES : MIN_TIME_BETWEEN_LOCATION_UPDATES);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A null looper in requestLocationUpdates means callbacks run on the calling thread's
        // looper, which is the main one because of this post.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again so that a stopListening between post and run skips the
                // request. Permission is checked against the BeanProvider context, not the field.
                if (listeningToLocationsUpdates && ActivityCompat.checkSelfPermission(BeanProvider.beanProvider().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        listeningToLocationsUpdates = false;
                    }
                } else {
                    listeningToLocationsUpdates = false;
                }
            }
        });
    }

    public void stopListening() {
        // Updates are removed only while the flag is set. If a start attempt has already cleared
        // the flag, this call does nothing.
        if (this.listeningToLocationsUpdates) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            this.listeningToLocationsUpdates = false;
        }
    }

    public Observable<Location> getLatestLocation() {
        // If there is no kept fix and the default lookup returns null, the observable emits null.
        return Observable.just((latestReportedLocation == null || latestReportedLocation.isEmpty()) ? getDefaultLocation() : latestReportedLocation.get(0));
    }

    public Observable<Location> getLocations() {
        // throttleFirst passes a fix and drops any others for the next 27 s, matching the normal
        // fastest interval. In idle mode, fixes arrive far apart, so few are dropped.
        return this
                .locationSubject
                .throttleFirst(27, TimeUnit.SECONDS);
    }


    /**
     * Starts from the best enabled fine-accuracy provider's fix, then scans every provider with
     * the same newer-and-more-accurate rule as the callback. Missing permission or any exception
     * here gives null.
     */
    public Location getDefaultLocation() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String providerName = lm.getBestProvider(criteria, true);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location bestLocation = lm.getLastKnownLocation(providerName);


            // getAllProviders also lists disabled providers. Those with no last-known fix are
            // skipped.
            List<String> providers = lm.getAllProviders();
            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null
                        || (l.getTime() > (bestLocation.getTime() - 5000) && l.getAccuracy() < bestLocation.getAccuracy())) {
                    // Found best last known location:
                    bestLocation = l;
                }
            }


            return bestLocation;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }


    }


}
