/*
 * Formats Joda dates and date-times as day/month/year strings using two shared formatters.
 */
package com.calneno.astrid.emergencyapp.application;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtil {
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy");
    /**
     * HH is the 24-hour clock, so 2 p.m. prints as 14. Joda formatters are immutable and can be
     * shared across threads.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");


    public static String formatLocalDate(LocalDate date){
        return DATE_FORMATTER.print(date);
    }

    public static String formatLocalDateTime(LocalDateTime dateTime) {
        return DATE_TIME_FORMATTER.print(dateTime);
    }

}
