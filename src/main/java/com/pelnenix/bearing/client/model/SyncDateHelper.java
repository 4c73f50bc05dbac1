package com.pelnenix.bearing.client.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the date strings of the databases ("yyyy-MM-dd HH:mm:ss.SSS") in a given time zone.
 * Reading also takes the shorter and ISO forms the server sends.
 */
public class SyncDateHelper {
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String[] PARSE_FORMATS = {
            DB_DATE_FORMAT,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
    };

    /**
     * @return the date the string stands for in the time zone (a "Z" or offset in the string wins), null if none
     */
    public static Date getDate(String value, TimeZone timeZone) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String text = value.trim();
        if (text.endsWith("Z") && !text.contains("'")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        }
        for (String format : PARSE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * @return the date as the databases store it, in the time zone
     */
    public static String formatForDB(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        formatter.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return formatter.format(date);
    }
}
