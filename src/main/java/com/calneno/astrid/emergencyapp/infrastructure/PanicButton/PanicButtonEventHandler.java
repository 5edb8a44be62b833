/*
 * Static helpers that keep panic-button events in SharedPreferences as JSON strings. Bluetooth
 * outages are stored as an array of {startTime, endTime}, panic calls as an array with optional
 * location, and the last battery level and last disconnect time as single values. The static
 * lastBluetoothOffErrorMessageTimeStamp ties the steps together. Switching off or losing the
 * button sets it. Switching on closes the matching outage entry and resets it to 0. Timestamps are
 * Unix seconds written as decimal strings, and each Clear method empties one preference file.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicButtonEventHandler {

    private static String TAG = "PanicButtonEventHandler";

    /**
     * In memory only. A value of 0 means no outage is open, and it is lost when the process
     * restarts.
     */
    private static long lastBluetoothOffErrorMessageTimeStamp;
    public static long LastPanicCallUnixTimeStamp;

    public static final String PREFS_BLUETOOTH_KEY = "STALKING_BLUETOOTH_KEY";
    public static final String PREFS_CALL_KEY = "STALKING_CALL_KEY";
    public static final String PREFS_LASTBUTTONDISCONNECT_KEY = "PREFS_LASTBUTTONDISCONNECT_KEY";
    public static final String PREFS_LASTKNOWNBATTERY_KEY = "PREFS_LASTKNOWNBATTERY_KEY";
    /**
     * Used as the key inside the PREFS_LASTBUTTONDISCONNECT_KEY file, not as a file name.
     */
    public static final String PREFS_BUTTONDISCONNECT_KEY = "PREFS_BUTTONDISCONNECT_KEY";

    public static final String KEY_STALKING_BLUETOOTH = "stalking.bluetooth";
    public static final String KEY_STALKING_CALL = "stalking.active";
    public static final String KEY_STALKING_BATTERY = "stalking.battery";

    /**
     * Integer division drops the milliseconds, for example 5999 ms gives 5.
     */
    public static long GetCurrentTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Writes an open outage entry that has only a startTime and remembers that start for
     * LogBluetoothConnectionSwitchedOn.
     */
    public static void LogBluetoothConnectionSwitchedOff(Context context) {
        lastBluetoothOffErrorMessageTimeStamp = (System.currentTimeMillis() / 1000L);

        long unixTimeStamp = lastBluetoothOffErrorMessageTimeStamp;

        JSONObject json = new JSONObject();

        String unixTimeStampString = Long.toString(unixTimeStamp);

        try {
            json.put("startTime", unixTimeStampString);
        } catch (JSONException e) {
            Utilities.LogError(TAG, e.toString());
        }

        // Get old
        SharedPreferences shared = context.getSharedPreferences(PREFS_BLUETOOTH_KEY, Context.MODE_PRIVATE);
        // An absent value gives "", which leaves an empty array.
        String historyJson = shared.getString(KEY_STALKING_BLUETOOTH, "");

        JSONArray jsonArray = new JSONArray();

        try {
            if (historyJson != null && (historyJson.length() != 0)) {
                jsonArray = new JSONArray(historyJson);
            }

            // drop doubles
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.has("startTime") && object.getString("startTime").equals(unixTimeStampString)) {
                    return;
                }
            }

            // Add new
            jsonArray.put(json);

            // Save
            String newHistoryJson = jsonArray.toString();
            // commit writes synchronously before returning.
            shared.edit().putString(KEY_STALKING_BLUETOOTH, newHistoryJson).commit();

        } catch (Exception e) {
            Utilities.LogError(TAG, e.toString());
        }
    }

    public static void LogLastKnownBatteryStatus(int batteryPercentage, Context context) {
        // Only 1 to 100 is stored. Zero, negative or larger values are ignored, and the previous
        // level is kept.
        if ((batteryPercentage > 0) && (batteryPercentage <= 100)) {
            SharedPreferences shared = context.getSharedPreferences(
                    PREFS_LASTKNOWNBATTERY_KEY, Context.MODE_PRIVATE);
            shared.edit().putString(KEY_STALKING_BATTERY, Integer.toString(batteryPercentage)).commit();
        }
    }

    /**
     * Sets the shared start time but adds no outage entry, so a later switch-on appends a new
     * entry that starts at the disconnect.
     */
    public static void LogButtonIsDisconnected(Context context) {
        long currentUnixTimeStamp = GetCurrentTimestamp();
        lastBluetoothOffErrorMessageTimeStamp = currentUnixTimeStamp;

        SharedPreferences shared = context.getSharedPreferences(
                PREFS_LASTBUTTONDISCONNECT_KEY, Context.MODE_PRIVATE);
        shared.edit().putString(PREFS_BUTTONDISCONNECT_KEY, Long.toString(currentUnixTimeStamp)).commit();
    }

    public static void LogBluetoothConnectionSwitchedOn(Context context) {
        // Does nothing unless a switch-off or disconnect has recorded a start.
        if (lastBluetoothOffErrorMessageTimeStamp != 0) {
            long currentUnixTimeStamp = GetCurrentTimestamp();
            // At least one whole second must have passed. Within the same second nothing is saved,
            // but the start is still reset below.
            if (currentUnixTimeStamp - lastBluetoothOffErrorMessageTimeStamp > 0) {
                JSONObject json = new JSONObject();

                String startTimeString = Long.toString(lastBluetoothOffErrorMessageTimeStamp);

                try {
                    json.put("startTime", startTimeString);
                    // The end time is read again here rather than reused from the check above.
                    String currentTime = Long.toString(GetCurrentTimestamp());
                    json.put("endTime", currentTime);
                } catch (JSONException e) {
                    Utilities.LogError(TAG, e.toString());
                }

                // Get old
                SharedPreferences shared = context.getSharedPreferences(PREFS_BLUETOOTH_KEY, Context.MODE_PRIVATE);
                String historyJson = shared.getString(KEY_STALKING_BLUETOOTH, "");

                JSONArray jsonArray = new JSONArray();

                try {
                    if (historyJson != null && (historyJson.length() != 0)) {

                        jsonArray = new JSONArray(historyJson);
                    }

                    // If there are already values present
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Only the first entry with this startTime is overwritten, which turns the
                        // open entry into a closed one. With no match, for example after a
                        // disconnect, the entry is appended.
                        int matchIndex = -1;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject entry = jsonArray.getJSONObject(i);

                            // If matching timestamp found, remember its index and break.
                            if (entry.has("startTime") && entry.getString("startTime").equals(startTimeString)) {
                                matchIndex = i;
                                break;
                            }
                        }

                        // If a match is present, replace the entry with current data.
                        if (matchIndex >= 0) {
                            jsonArray.put(matchIndex, json);
                        }
                        // If no match is present, add a NEW array entry.
                        else {
                            jsonArray.put(json);
                        }
                    } else {
                        // Add new
                        jsonArray.put(json);
                    }

                    // Save
                    String newHistoryJson = jsonArray.toString();
                    shared.edit().putString(KEY_STALKING_BLUETOOTH, newHistoryJson).commit();

                } catch (Exception e) {
                    Utilities.LogError(TAG, e.toString());
                }
            }
            // Clearing the start makes a repeated switch-on without a new switch-off do nothing.
            lastBluetoothOffErrorMessageTimeStamp = 0;
        }
    }

    /**
     * Adds or replaces a panic call entry keyed by its startTime, with latitude, longitude,
     * accuracy and the location's own millisecond time when a location is given.
     */
    public static void LogPanicCall(long unixTimeInSeconds,
                                    Location locationAtTimeStamp, Context context) {
        JSONObject json = new JSONObject();

        String startTimeString = Long.toString(unixTimeInSeconds);

        try {
            json.put("startTime", startTimeString);

            if (locationAtTimeStamp != null) {
                // FORMAT_DEGREES gives decimal degrees, and the separator can be a comma in some
                // locales. The replaces below turn "52,5" into "52.5".
                String latitude = Location.convert(locationAtTimeStamp.getLatitude(), Location.FORMAT_DEGREES);
                String longitude = Location.convert(locationAtTimeStamp.getLongitude(), Location.FORMAT_DEGREES);
                String accuracy = locationAtTimeStamp.getAccuracy() + "";


                if (latitude != null)
                    latitude = latitude.replace(',', '.');

                if (longitude != null)
                    longitude = longitude.replace(',', '.');

                accuracy = accuracy.replace(',', '.');

                json.put("latitude", "" + latitude);
                json.put("longitude", "" + longitude);
                json.put("accuracy", "" + accuracy);
                json.put("location.timestamp", "" + locationAtTimeStamp.getTime());
            }

        } catch (JSONException e) {
            Utilities.LogError(TAG, e.toString());
        }

        // Get old
        SharedPreferences shared = context.getSharedPreferences(PREFS_CALL_KEY, Context.MODE_PRIVATE);
        String historyJson = shared.getString(KEY_STALKING_CALL, "");

        JSONArray jsonArray = new JSONArray();

        try {
            if (historyJson != null && (historyJson.length() != 0)) {

                jsonArray = new JSONArray(historyJson);
            }

            boolean matchFound = false;

            // If there are already values present, search for a match
            for (int i = 0; i < jsonArray.length(); i++) {
                // An entry without startTime makes get throw. The catch below then skips the save,
                // so the history stays as it was.
                JSONObject item = (JSONObject) jsonArray.get(i);

                // If matching timestamp found, replace the entry and set match variable.
                // All new panic calls should have an unique startTime (= unix time stamp of call)
                if (item.get("startTime").toString().equals(startTimeString)) {
                    jsonArray.put(i, json);
                    matchFound = true;
                }
            }

            // If no match is present, add a NEW array entry.
            if (!matchFound) {
                // Add new
                jsonArray.put(json);
            }

            // Save
            String newHistoryJson = jsonArray.toString();
            shared.edit().putString(KEY_STALKING_CALL, newHistoryJson).commit();

        } catch (Exception e) {
            Utilities.LogError(TAG, e.toString());
        }
    }

    /**
     * The clear methods empty the whole preference file and use apply, which writes
     * asynchronously, unlike the commits above.
     */
    public static void ClearBluetoothStats(Context context) {
        context.getSharedPreferences(PREFS_BLUETOOTH_KEY,
                Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void ClearCallStats(Context context) {
        context.getSharedPreferences(PREFS_CALL_KEY, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static void ClearButtonDisconnectStats(Context context) {
        context.getSharedPreferences(PREFS_LASTBUTTONDISCONNECT_KEY, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static void ClearLastKnownBatteryStats(Context context) {
        context.getSharedPreferences(PREFS_LASTKNOWNBATTERY_KEY, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
