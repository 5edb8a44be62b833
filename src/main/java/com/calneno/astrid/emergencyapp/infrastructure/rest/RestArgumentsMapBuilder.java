/*
 * Collects request fields through chained with-setters and turns them into the flat JSON body sent
 * to the backend. build writes each set field under its RestRequestParameterKey name, leaves out
 * null fields, and wraps keys in an array. Subclasses use the protected helpers to add key/value
 * pair objects and formatted dates, and encode URL-encodes text.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest;

import com.calneno.astrid.emergencyapp.application.DateTimeUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.LocalDateTime;

public class RestArgumentsMapBuilder {

    /**
     * withDefaultConfirmation sets this value, so confirmationType is sent, whereas a field that
     * was never set is left out of the body.
     */
    private static final String DEFAULT_CONFIRMATION = "";
    private static final String DEFAULT_TYPE = "ANDROID";

    private String keys;
    private String accountID;
    private String identification;
    private String deviceToken;
    private String profileID;
    private String type;
    private String sessionID;
    private String confirmationType;

    /**
     * Static factory, so a chain can start without writing new.
     */
    public static RestArgumentsMapBuilder restArgumentsMapBuilder() {
        return new RestArgumentsMapBuilder();
    }

    public RestArgumentsMapBuilder withProfileID(String profileID) {
        this.profileID = profileID;
        return this;
    }

    public RestArgumentsMapBuilder withIdentification(String identification) {
        this.identification = identification;
        return this;
    }

    public RestArgumentsMapBuilder withDeviceToken(String token) {
        this.deviceToken = token;
        return this;
    }

    public RestArgumentsMapBuilder withDefaultType() {
        this.type = DEFAULT_TYPE;
        return this;
    }

    public RestArgumentsMapBuilder withDefaultConfirmation() {
        this.confirmationType = DEFAULT_CONFIRMATION;
        return this;
    }

    public RestArgumentsMapBuilder withAccountID(String accountID) {
        this.accountID = accountID;
        return this;
    }

    public RestArgumentsMapBuilder withSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;
    }

    public RestArgumentsMapBuilder withKeys(String keys) {
        this.keys = keys;
        return this;
    }
    /**
     * Each call creates a new JsonObject from the current fields, so the builder can be built more
     * than once and each result is separate.
     */
    public JsonObject build() {
        JsonObject argumentsMap = new JsonObject();

        safePut(argumentsMap, RestRequestParameterKey.KEY_PROFILE_ID, profileID);
        safePut(argumentsMap, RestRequestParameterKey.KEY_IDENTIFICATION, identification);
        safePut(argumentsMap, RestRequestParameterKey.KEY_DEVICE_TOKEN, deviceToken);
        safePut(argumentsMap, RestRequestParameterKey.KEY_TYPE, type);
        safePut(argumentsMap, RestRequestParameterKey.KEY_CONFIRMATION_TYPE, confirmationType);
        safePut(argumentsMap, RestRequestParameterKey.KEY_ACCOUNT_ID, accountID);
        safePut(argumentsMap, RestRequestParameterKey.KEY_SESSION_ID, sessionID);

        // keys becomes an array with exactly one string element and is not split. For example,
        // keys "a,b" is sent as "keys": ["a,b"].
        if (keys != null){
            JsonArray keysArray = new JsonArray();
            keysArray.add(new JsonPrimitive(keys));
            argumentsMap.add(RestRequestParameterKey.KEY_KEYS, keysArray);
        }
        return argumentsMap;
    }

    /**
     * A null value is skipped, so an unset field is absent from the body rather than sent as JSON
     * null.
     */
    protected void safePut(JsonObject argumentsMap, String key, String value) {
        if (value != null) {
            argumentsMap.addProperty(key, value);
        }
    }

    /**
     * Unlike safePut, a null value is not dropped. It becomes an empty string, so the pair always
     * carries both "key" and "value".
     */
    protected JsonObject keyValPair(String key, String value) {
        String text = value == null ? "" : value;
        JsonObject pair = new JsonObject();
        pair.addProperty("key",key);
        pair.addProperty("value", text);

        return pair;
    }

    /**
     * Numeric overload. The value is stored as a JSON number, not a string.
     */
    protected JsonObject keyValPair(String key, double value) {

        JsonObject pair = new JsonObject();
        pair.addProperty("key",key);
        pair.addProperty("value", value);

        return pair;
    }

    /**
     * Joda reads the millis as an instant in the device's default time zone, and DateTimeUtil then
     * formats that local date-time.
     */
    protected String longToLocalDateTimeString(long millis) {
        LocalDateTime dateTime = new LocalDateTime(millis);
        return DateTimeUtil.formatLocalDateTime(dateTime);
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'. UTF-8 is a charset every Java runtime
     * must support.
     */
    public static String encode(String text) throws UnsupportedEncodingException{
        return URLEncoder.encode(text, "UTF-8");
    }
}
