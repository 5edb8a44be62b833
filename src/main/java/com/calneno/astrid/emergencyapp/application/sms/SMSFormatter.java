/*
 * Builds the emergency SMS text: "MSD: " followed by ten entries joined with "; ". The entries are
 * first and last name, birth date, phone number, location, location fix time, deafness value,
 * event code, event text and the location's own time. A missing or failing location still yields
 * the same slots, only empty.
 */
package com.calneno.astrid.emergencyapp.application.sms;

import android.location.Location;

import com.calneno.astrid.emergencyapp.LocationHelper;
import com.calneno.astrid.emergencyapp.application.DateTimeUtil;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SMSFormatter {

    public String getSMSContent(User user, Location location, long locationFixTimeInMillis,
                                CallOption callOption) {
        List<String> smsContentParts = new ArrayList<>();

        smsContentParts.add(user.getFirstName());
        smsContentParts.add(user.getLastName());
        smsContentParts.add(getFormattedBirthDate(user.getBirthDate()));
        smsContentParts.add(user.getPhoneNumber().getFormattedNumber());
        smsContentParts.add(getFormattedLocation(location));
        // A negative fix time is clamped to 0, so it is formatted as the epoch in local time
        // rather than as an earlier moment.
        if(locationFixTimeInMillis < 0){
            locationFixTimeInMillis = 0;
        }
        smsContentParts.add(getFormattedTimeStamp(locationFixTimeInMillis));
        smsContentParts.add(user.getFormattedDeafValue());
        smsContentParts.add(callOption.getEventCode());
        smsContentParts.add(callOption.getEventText());
        // Without a location this timestamp is 0 as well.
        smsContentParts.add(getFormattedTimeStamp(location != null?location.getTime():0));

        // The location entry itself contains "; ", so the text holds twelve semicolon-separated
        // values after the prefix, with latitude, longitude and accuracy empty when no location is
        // known.
        return "MSD: " + StringUtils.join(smsContentParts, "; ");
    }

    private String getFormattedBirthDate(LocalDate birthDate) {
        String dateFormattingPattern = "dd/MM/yyyy";
        // The pattern zero-pads day and month to two digits, prints a four-digit year and
        // separates the parts with slashes.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormattingPattern);

        return formatter.print(birthDate);
    }

    private String getFormattedLocation(Location location) {
        try {
            if(location == null) {
                // Keeping three empty slots, like a filled location has, holds every later field
                // in the same position.
                return "LOC: ; ; ";
            } else {
                return "LOC: " + LocationHelper.getFormattedLatitude(location) + "; " + LocationHelper.getFormattedLongitude(location) + "; " + LocationHelper.getFormattedAccuracy(location);
            }
        } catch (Exception e) {
            // Any exception from LocationHelper falls back to the empty form instead of stopping
            // the whole message.
            return "LOC: ; ; ";
        }
    }

    private String getFormattedTimeStamp(long timestamp) {
        // The LocalDateTime(long) constructor reads the milliseconds in the default time zone.
        LocalDateTime localDateTime = new LocalDateTime(timestamp);
        return DateTimeUtil.formatLocalDateTime(localDateTime);
    }
}
