/*
 * Logs a message with the current local time.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeLogger {
    public static void logNow(String message){
        LocalDateTime now=LocalDateTime.now();
        // The pattern gives hours, minutes, seconds and milliseconds, for example "14:03:07:042".
        DateTimeFormatter format = DateTimeFormat.forPattern("HH:mm:ss:SSS");
        Utilities.LogError("ASTRID TIMING", message+ " " + format.print(now));
    }
}
