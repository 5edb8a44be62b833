/*
 * Stand-in for Google Play services' availability codes (the Play services app is not on this
 * host): only success is used.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
