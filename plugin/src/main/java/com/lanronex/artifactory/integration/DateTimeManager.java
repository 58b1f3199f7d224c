package com.lanronex.artifactory.integration;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates as Artifactory's AQL rows and the plug-in's properties carry them: ISO-8601 with millis in UTC,
 * e.g. 2026-12-12T10:00:00.000Z.
 */
public abstract class DateTimeManager {
    private static final DateTimeFormatter DATE_TIME_WITH_ZONE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    public static String getStringFromDateWithZone(Date date) {
        // Always rendered in UTC with a Z suffix. For example, a Date at 10:00 in UTC+2 becomes
        // 08:00:00.000Z.
        return DATE_TIME_WITH_ZONE.format(date.toInstant());
    }

    public static Date getDateFromStringWithZone(String dateWithZone) {
        // Accepts any ISO-8601 offset, not only Z. A string without an offset throws
        // DateTimeParseException.
        return Date.from(OffsetDateTime.parse(dateWithZone).toInstant());
    }
}
