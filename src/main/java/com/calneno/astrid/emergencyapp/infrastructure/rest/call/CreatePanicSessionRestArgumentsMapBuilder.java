/*
 * Extends the session request arguments with panic-button ("stalking") data read from
 * SharedPreferences: the module name, battery level, activation times, Bluetooth value and, for
 * non-direct calls, a ping flag. arguments() starts from the parent's list and appends key/value
 * pair objects to it, so the parent's entries come first.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonEventHandler;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePanicSessionRestArgumentsMapBuilder extends CreateSessionRestArgumentsMapBuilder {

    static final String KEY_STALKING_PING = "stalking.ping";
    static final String VALUE_STALKING_PING = "1";
    static final String KEY_MODULES = "modules";
    static final String VALUE_STALKING_MODULE = "stalking";

    private Context applicationContext;

    static final String TAG = "Panic";

    /**
     * isDirectCall is a parent field. It decides whether a fallback stalking.active entry is built
     * and whether stalking.ping is sent.
     */
    protected CreatePanicSessionRestArgumentsMapBuilder(final Context applicationContext, final boolean directCall, final boolean registeredPhoneNumberIsFromSim2)
    {
        super(registeredPhoneNumberIsFromSim2);

        this.applicationContext = applicationContext;
        isDirectCall = directCall;
    }

    @Override
	protected JsonArray arguments() {

		JsonArray result = super.arguments();

        result.add(keyValPair(KEY_MODULES, VALUE_STALKING_MODULE));

        /* Send the battery value if it is known */

        // If the button was disconnected, an empty battery value is sent instead
        SharedPreferences prefs = applicationContext.getSharedPreferences(PanicButtonEventHandler.PREFS_LASTBUTTONDISCONNECT_KEY, Context.MODE_PRIVATE);
        // Any stored disconnect timestamp, whatever its value, makes the button count as
        // disconnected.
        String timestampDisconnected = prefs.getString(PanicButtonEventHandler.PREFS_BUTTONDISCONNECT_KEY, null);

        if (timestampDisconnected == null)
        {
            prefs = applicationContext.getSharedPreferences(PanicButtonEventHandler.PREFS_LASTKNOWNBATTERY_KEY, Context.MODE_PRIVATE);
            String batteryLevel = prefs.getString(PanicButtonEventHandler.KEY_STALKING_BATTERY, "");

            // The stored string is parsed only when it is non-empty. A non-numeric stored string
            // would throw NumberFormatException out of arguments().
            int batteryValue = batteryLevel.isEmpty() ? 0 : Integer.parseInt(batteryLevel);

            // Only levels 1 to 100 are sent as stored. For example, "0", "150" or an empty string
            // all go to the else branch.
            if (!batteryLevel.isEmpty() && batteryValue > 0 && batteryValue <= 100)
            {
                // All is good battery value is ok
                result.add(keyValPair("stalking.battery", batteryLevel));
            }
            else
            {
                // Battery value unknown: fall back to 51 percent
                Log.w(TAG, "No battery correct value. This means button is reachable but we don't know the value");
                result.add(keyValPair("stalking.battery", "51"));
            }
        }
        else
        {
            result.add(keyValPair("stalking.battery", ""));
        }

        /*
        Send the stored activation times as stalking.active; without stored ones,
        a direct call sends the time of the last panic call.
        */
        prefs = applicationContext.getSharedPreferences(PanicButtonEventHandler.PREFS_CALL_KEY, Context.MODE_PRIVATE);
        String encodedJsonActive = prefs.getString(PanicButtonEventHandler.KEY_STALKING_CALL, "");

        if (encodedJsonActive != null && encodedJsonActive.length() > 0)
        {
            result.add(keyValPair("stalking.active", encodedJsonActive));
        }
        else
        {
            // A non-direct call with nothing stored sends no stalking.active entry at all.
            if (isDirectCall)
            {
                JSONObject jsonObject = new JSONObject();
                // Uses the static timestamp held by PanicButtonEventHandler. For example,
                // 1500000000 is sent as [{"startTime":"1500000000"}], as a string rather than a
                // number.
                String timestamp = Long.toString(PanicButtonEventHandler.LastPanicCallUnixTimeStamp);

                try {
                    jsonObject.put("startTime", timestamp);
                } catch (JSONException e) {
                    Utilities.LogError(TAG, e.toString());
                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonObject);

                result.add(keyValPair("stalking.active", jsonArray.toString()));
            }
        }

        prefs = applicationContext.getSharedPreferences(PanicButtonEventHandler.PREFS_BLUETOOTH_KEY, Context.MODE_PRIVATE);
        String bluetoothValue = prefs.getString(PanicButtonEventHandler.KEY_STALKING_BLUETOOTH, "");

        // The key is added only when a non-empty Bluetooth value is stored.
        if (bluetoothValue != null && bluetoothValue.length() > 0) {
            result.add(keyValPair("stalking.bluetooth", bluetoothValue));
        }

        // stalking.ping=1 is added only for non-direct calls.
        if (!isDirectCall)
        {
            result.add(keyValPair(KEY_STALKING_PING, VALUE_STALKING_PING));
        }

        return result;
	}
}
