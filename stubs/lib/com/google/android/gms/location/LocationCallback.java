/*
 * Stand-in for Google Play services' location API (the Play services app is not on this host):
 * receives location updates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
