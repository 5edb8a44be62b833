/*
 * Permission names and the request code used when asking for them. REQUIRED_PERMISSIONS holds all
 * four Android permissions, and STRICTLY_REQUIRED_PERMISSIONS is the same list without
 * READ_PHONE_STATE.
 */
package com.calneno.astrid.emergencyapp;

public interface Constants {
    String CALL_PHONE_PERMISSION = "android.permission.CALL_PHONE";
    String FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    String SEND_SMS_PERMISSION = "android.permission.SEND_SMS";
    String READ_PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    int ALL_PERMISSIONS_REQUEST_CODE = 13;
    String[] REQUIRED_PERMISSIONS = {CALL_PHONE_PERMISSION,
                                     FINE_LOCATION_PERMISSION,
                                     SEND_SMS_PERMISSION,
                                     READ_PHONE_STATE_PERMISSION};
    /**
     * Holds three of the four entries above; READ_PHONE_STATE is the only one left out.
     */
    String[] STRICTLY_REQUIRED_PERMISSIONS = {CALL_PHONE_PERMISSION,
                                              FINE_LOCATION_PERMISSION,
                                              SEND_SMS_PERMISSION};
}
