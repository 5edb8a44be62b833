/*
 * Maps two runtime permissions to their Android permission strings.
 */
package com.calneno.astrid.emergencyapp;

public enum Permission {
    CALL_PHONE(Constants.CALL_PHONE_PERMISSION),
    LOCATION(Constants.FINE_LOCATION_PERMISSION);

    private String permissionString;

    Permission(String permissionString) {
        this.permissionString = permissionString;
    }

    /**
     * The ordinal doubles as the request code: CALL_PHONE is 0 and LOCATION is 1, so reordering
     * the constants changes the codes.
     */
    public int requestCode() {
        return ordinal();
    }

    public String permissionString() {
        return permissionString;
    }
}
