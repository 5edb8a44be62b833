/*
 * JSON property names for request bodies. RestArgumentsMapBuilder.build uses every one of them
 * except KEY_CONTEXT when it writes the set fields.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest;

public class RestRequestParameterKey {
    public static String KEY_IDENTIFICATION = "identification";
    public static String KEY_DEVICE_TOKEN = "deviceToken";
    public static String KEY_PROFILE_ID = "profileID";
    public static String KEY_TYPE = "type";
    public static String KEY_CONFIRMATION_TYPE = "confirmationType";
    public static String KEY_CONTEXT = "context";
    public static String KEY_ACCOUNT_ID = "accountID";
    public static String KEY_SESSION_ID = "sessionID";
    public static String KEY_KEYS = "keys";
}
