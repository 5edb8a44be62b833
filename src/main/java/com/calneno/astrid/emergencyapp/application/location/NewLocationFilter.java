/*
 * Acts as a stateful Rx predicate that lets a location through only when it differs from the last
 * accepted one at five-decimal precision, or matches it with a smaller accuracy radius. Each
 * accepted location becomes the new reference.
 */
package com.calneno.astrid.emergencyapp.application.location;

import android.location.Location;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

import java.text.DecimalFormat;

import rx.functions.Func1;

public class NewLocationFilter implements Func1<Location, Boolean> {

    private static final String TAG = "NewLocationFilter";

    /**
     * Null until the first call, so the first location is always accepted.
     */
    private Location latestLocation;

    @Override
    public Boolean call(Location location) {
        // Logs the decision at error level on every call, before the reference is updated.
        Utilities.LogError(TAG, "ASTRID received different Android location? " + (latestLocation == null || differentLocation(location) || sameLocationBetterAccuracy(location)) + ". " + location.toString());
        if (latestLocation == null || differentLocation(location) || sameLocationBetterAccuracy(location)) {
            latestLocation = location;
            return true;
        }
        return false;
    }

    private boolean sameLocationBetterAccuracy(Location location) {
        // Accuracy is a radius, so a smaller value at the same rounded position counts as an
        // improvement.
        return !differentLocation(location) && location.getAccuracy() < latestLocation.getAccuracy();
    }

    private boolean differentLocation(Location location) {
        return !round(location.getLatitude()).equals(round(latestLocation.getLatitude()))
                ||
                !round(location.getLongitude()).equals(round(latestLocation.getLongitude()));
    }

    private String round(double value) {
        // Keeps at most five decimals with half-even rounding and no trailing zeros. For example,
        // 12.345674 gives "12.34567" and 12.345676 gives "12.34568", so they count as different
        // locations. Both sides go through the same format, so the default locale's separator does
        // not affect the comparison.
        return new DecimalFormat("###.#####").format(value);
    }
}
