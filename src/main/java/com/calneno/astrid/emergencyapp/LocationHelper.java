/*
 * Turns an Android Location into strings: latitude and longitude in decimal degrees with a dot
 * separator, accuracy, a day-first timestamp through DateTimeUtil, and a provider label. Each
 * method returns an empty string for a null location and logs instead of throwing on failure.
 */
package com.calneno.astrid.emergencyapp;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.calneno.astrid.emergencyapp.application.DateTimeUtil;

import org.joda.time.LocalDateTime;

public class LocationHelper {
    private static String TAG = LocationHelper.class.getSimpleName();

    public static String getFormattedLatitude(Location location){
        // A latitude of exactly 0 is treated like a missing location and gives an empty string; a
        // longitude of 0 is handled the same way below.
        if(location==null || location.getLatitude()==0)
            return "";
        try
        {
            // FORMAT_DEGREES gives decimal degrees, and the separator follows the device locale, so
            // "50,8503" becomes "50.8503".
            String latitude = Location.convert(location.getLatitude(), Location.FORMAT_DEGREES);
            if (latitude==null)
                latitude = location.getLatitude()+"";
            return latitude.replace(',', '.');
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
            // On any conversion error the raw double is returned, and Double's string form always
            // uses a dot separator.
            return location.getLatitude() + "";
        }
    }

    public static String getFormattedLongitude(Location location){
        if(location==null || location.getLongitude()==0)
            return "";
        try
        {
            String longitude = Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
            if (longitude==null)
                longitude = location.getLongitude()+"";
            return longitude.replace(',', '.');
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return location.getLongitude() + "";
        }
    }

    public static String getFormattedAccuracy(Location location){
        
        if(location == null)
            return "";
        try
        {
            return location.getAccuracy()+"";
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    public static String getLocationTime(Location location) {
        if(location == null)
            return "";
        try {
            // Location.getTime is in epoch milliseconds, and LocalDateTime reads it in the default
            // time zone before it is formatted.
            LocalDateTime locationTime = new LocalDateTime(location.getTime());
            return DateTimeUtil.formatLocalDateTime(locationTime);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    public static String getLocationType(Location location) {
        if(location == null)
            return "";
        // Any provider other than GPS or fused, including a null provider, is reported as
        // "Cellular".
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return "GPS";
        } else if (LocationManager.FUSED_PROVIDER.equals(location.getProvider())) {
            return "Fused";
        } else {
            return "Cellular";
        }
    }

}
