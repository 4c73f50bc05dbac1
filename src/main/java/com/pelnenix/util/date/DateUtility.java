package com.pelnenix.util.date;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static date helpers only. The public SimpleDateFormat constants are shared and mutable, so
 * callers that change their time zone must lock them as localDateStringForDateAndFormat does.
 * DateFormatHolder gives each thread its own instances instead.
 */
public abstract class DateUtility implements DateFormatterConstants {
    private static final String TAG = "DateUtility";

    /**
     * Matches date-time strings without a time zone; a "Z" is appended to those before parsing.
     */
    public static final Pattern DATE_PATTERN_NO_TIMEZONE = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");

    /**
     * A date format for messages
     */
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.US);

    /**
     * A date only formatter.
     */
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * A date only formatter that is used with the device time zone.
     */
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * ISO 8601 Formatter
     */
    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * General DateFormat for all TimeZone-less Dates we are dealing with in our local database
     */
    public static final SimpleDateFormat LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    public static final SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat PATTERN_REST_URL_DATETIME_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public static final SimpleDateFormat PATTERN_MONTH_YEAR_DATEFORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);
    public static final SimpleDateFormat PATTERN_EVENT_DATES_HEADER = new SimpleDateFormat("EEE, MMM dd", Locale.US);

    /**
     * Date formatter
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);

    /**
     * Medium with Day
     */
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_WITH_DAY = new SimpleDateFormat("EEE, MMM d", Locale.US);
    /**
     * Day only
     */
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_DAY_ONLY = new SimpleDateFormat("EEE", Locale.US);

    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static final SimpleDateFormat EVENT_DATE_FORMATTER_APPENDED_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);


    /**
     * A list of all supported parsable date patterns
     */
    public static final String[] DATE_PARSE_PATTERNS = new String[]{
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd zzz",
            "yyyy-MM-dd HH:mm:ss Z",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyy-MM-dd",
            "EEE MMM d HH:mm:ss yyyy",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss zzz"
    };


    /**
     * The start of the two digit year range used when parsing years represented by only two digits
     * (January 1, 2000, UTC).
     */
    private static final Date DEFAULT_TWO_DIGIT_YEAR_START;

    public static String formatDatetimeForRESTURL(final Date date) {
        // The zone is forced to UTC because the pattern writes a literal 'Z' rather than the real
        // offset.
        return (date == null) ? null : localDateStringForDateAndFormat(date, PATTERN_REST_URL_DATETIME_DATEFORMAT, UTC_TZ);
    }

    public static String formatTimeOnly(Date time, TimeZone timeZone) {
        return formatTimeOnly(time, timeZone, false);
    }

    static String formatTimeOnly(Date time, TimeZone timeZone, boolean is24hr) {
        if (time == null || timeZone == null)
            return null;
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

        // 24-hour output needs both the caller's request and the device setting. Otherwise the
        // 12-hour "h:mm a" form is kept.
        if (is24hr && isMilitaryTimeEnabled()) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeFormat.setTimeZone(timeZone);
        }

        timeFormat.setTimeZone(timeZone);

        return timeFormat.format(time);
    }

    public static Date stringToDate(String dateString) {
        if (dateString == null || dateString.length() == 0) {
            return null;
        }

        // Ignore the TimeZone
        if (DATE_PATTERN_NO_TIMEZONE.matcher(dateString).matches()) {
            // A zone-less timestamp gets a trailing Z so that a literal-'Z' pattern can match it.
            // The cached formats are all UTC, so such input is read as UTC.
            dateString += "Z";
        }

        if (dateString.length() > 1 && dateString.startsWith("'") && dateString.endsWith("'")) {
            dateString = dateString.substring(1, dateString.length() - 1);
        }

        Date parsed = null;
        // The first pattern that consumes any characters wins, even if text remains after it. A
        // shorter pattern placed earlier in DATE_PARSE_PATTERNS would take over longer strings by
        // matching only their prefix, so order matters.
        for (String pattern : DATE_PARSE_PATTERNS) {
            SimpleDateFormat sdf = DateFormatHolder.formatFor(pattern);
            // Two-digit years land in the 100 years from 2000, e.g. "05" becomes 2005 and "99"
            // becomes 2099.
            sdf.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
            ParsePosition position = new ParsePosition(0);
            parsed = sdf.parse(dateString, position);
            if (position.getIndex() != 0) {
                break;
            } else {
                // Reset so that when no pattern matches, the method returns null and not a value
                // from an earlier attempt.
                parsed = null;
            }
        }
        return parsed;
    }

    public static Date stringToDate(String dateString, TimeZone timeZone, String... formatPattern) {
        Date returnDate = null;
        for (String format : formatPattern) {
            // This overload takes (string, zone, patterns...), and the one it calls takes
            // (pattern, string, zone). Swapping the arguments still compiles.
            Date parsedDate = stringToDate(format, dateString, timeZone);
            if (parsedDate != null) {
                returnDate = parsedDate;
                break;
            }
        }
        // Also reached when no patterns are passed. The result is then null and a warning is
        // logged.
        if (returnDate == null) {
            CCLogger.warn(String.format("DateUtility.stringToDate : failed to parse date.  patterns : %s, string to parse : %s, ",
                    Arrays.toString(formatPattern), dateString));
        }
        return returnDate;
    }

    public static Date stringToDate(String formatPattern, String dateString, TimeZone timeZone) {
        if (formatPattern == null || dateString == null || timeZone == null) {
            return null;
        }

        // A new instance on each call, so no lock is needed. Locale.US keeps month and day names
        // in English whatever the device locale. parse(String) also accepts a prefix and ignores
        // trailing text.
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.US);
        sdf.setTimeZone(timeZone);

        Date parsed;
        try {
            parsed = sdf.parse(dateString);
        } catch (ParseException e) {
            CCLogger.warn(String.format("DateUtility.stringToDate : pattern : %s, string to parse : %s, exception : %s",
                    formatPattern, dateString, e.getMessage()));
            parsed = null;
        }
        return parsed;
    }

    public static String formatSqlRepresentationOfDate(final Date date) {
        if (date == null) {
            return null;
        }
        return LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT.format(date);
    }

    public static boolean isDistantPast(Date date) {
        // Only the epoch instant itself (0 ms) counts as distant past. Null gives false.
        return (date != null ? date.compareTo(new Date(0)) : 1) == 0;
    }

    /**
     * changes the provided date into a string of the provided format.
     */
    public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat formatter, TimeZone timezone) {
        String rtn = null;
        if (date != null && formatter != null) {
            // The shared formatter's time zone and the format call must happen under one lock, or
            // another thread could switch the zone in between.
            synchronized (formatter) {
                formatter.setTimeZone(timezone);
                rtn = formatter.format(date);
            }
        }
        return rtn;
    }

    /**
     * Formats the date with the given pattern in the selected event's time zone.
     *
     * @param formatString the pattern to apply
     * @param date the date to format
     * @return the formatted date, or null if the pattern or the date is null.
     */
    public static String formattedTimestamp(String formatString, Date date) {
        if (formatString == null || date == null) {
            return null;
        }

        // This one instance is reused for every pattern, so applyPattern, setTimeZone and format
        // must all stay inside this lock.
        synchronized (formatter) {
            formatter.applyPattern(formatString);
            formatter.setTimeZone(Event.getSelectedEventTimeZone());
            return formatter.format(date);
        }
    }

    public static String formatDisplayableStartAndEndDate(String start, String end) {
        return formatDisplayableStartAndEndDate(SyncDateHelper.getDate(start, Event.getSelectedEventTimeZone()), SyncDateHelper.getDate(end, Event.getSelectedEventTimeZone()), Event.getSelectedEventTimeZone());
    }

    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone tz) {
        return formatDisplayableStartAndEndDate(start, end, tz, false);
    }

    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone tz, boolean is24hr) {
        if (tz == null) {
            //Default to UTC
            tz = TimeZone.getTimeZone("UTC");
        }

        StringBuilder buffer = new StringBuilder();
        // A missing or epoch-0 date prints as "?", e.g. "? - 5:00 PM".
        if (start == null || isDistantPast(start)) {
            buffer.append("?");
        } else {
            buffer.append(formatDisplayableDate(start, tz));
            buffer.append(", ");
            buffer.append(formatTimeOnly(start, tz, is24hr));
        }
        buffer.append(" - ");
        if (end == null || isDistantPast(end)) {
            buffer.append("?");
        } else {
            // The end date is written only when it falls on another calendar day in tz. A missing
            // start counts as another day, so the end date is then always shown.
            if (isOnDifferentDay(start, end, tz)) {
                buffer.append(formatDisplayableDate(end, tz));
                buffer.append(", ");
            }
            buffer.append(formatTimeOnly(end, tz, is24hr));
        }
        return buffer.toString();
    }

    static String formatDisplayableDate(Date date, TimeZone tz) {
        // The skeleton is reordered and punctuated for the device locale. The US result keeps
        // "EEE, MMM d".
        String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, MMM d");

        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(tz);
        return formatter.format(date);
    }

    private static boolean isOnDifferentDay(Date start, Date end, TimeZone tz) {
        if (start == null || end == null) {
            return true;
        }

        Calendar startCal = Calendar.getInstance();
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        // The zone is set before the time so that the day fields compared later are read in tz.
        startCal.setTimeZone(tz);
        startCal.setTime(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeZone(tz);
        endCal.setTime(end);
        return !isSameDay(startCal, endCal);
    }

    public static String formatDisplayableStartAndEndTime(Date start, Date end) {
        StringBuilder buffer = new StringBuilder();
        if (start == null || isDistantPast(start)) {
            buffer.append("?");
        } else {
            buffer.append(formatTimeOnly(start, Event.getSelectedEventTimeZone()));
        }
        buffer.append(" - ");
        if (end == null || isDistantPast(end)) {
            buffer.append("?");
        } else {
            buffer.append(formatTimeOnly(end, Event.getSelectedEventTimeZone()));
        }
        return buffer.toString();
    }

    public static boolean isToday(String dateString, TimeZone timezone) {
        if (dateString == null || timezone == null)
            return false;

        Calendar now = Calendar.getInstance(timezone);
        Date date = stringToDate("yyyy-MM-dd", dateString, timezone);
        if (date == null)
            return false;

        now.setTime(date);
        return isToday(now);
    }

    public static boolean isToday(Calendar timeStamp) {
        // A null timestamp gives a null "now", and isSameDay then returns false.
        Calendar now = timeStamp != null ? Calendar.getInstance(timeStamp.getTimeZone()) : null;
        return isSameDay(timeStamp, now);
    }

    public static boolean isYesterday(Calendar cal) {
        Calendar now = cal != null ? Calendar.getInstance(cal.getTimeZone()) : null;

        if (now == null)
            return false;

        // add() carries across month and year ends, e.g. the 1st of a month becomes the last day
        // of the month before.
        now.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(cal, now);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }
        // Each calendar's fields are read in its own time zone, so two calendars in different
        // zones are compared by their local dates.
        return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Formats two date values provided as millis to an abbreviated date range string that includes the year.
     * The end date is inclusive.
     *
     * @param startDate the start of the date range to format
     * @param endDate   the end of the date range to format
     * @return The formatted date range, or an empty string if the context is null
     */
    public static String formatDateRange(Context context, long startDate, long endDate, String tzID) {
        if (context == null)
            return "";
        int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        // Android SDK calculates [start to end), but here we [start to end], so we need add one more ms.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(), Locale.getDefault()), startDate, endDate + 1, flags, tzID).toString();
    }

    /**
     * Compares date, month, year and hour of day in the calendar's own zone against the current
     * time in that same zone.
     */
    public static boolean isCurrentHour(final Calendar calendarObject) {
        final Calendar calendarNow = (calendarObject != null) ? Calendar.getInstance(calendarObject.getTimeZone()) : null;
        return (calendarObject != null && calendarNow != null) &&
                (calendarObject.get(Calendar.DATE) == calendarNow.get(Calendar.DATE)) &&
                (calendarObject.get(Calendar.MONTH) == calendarNow.get(Calendar.MONTH)) &&
                (calendarObject.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR)) &&
                (calendarObject.get(Calendar.HOUR_OF_DAY) == calendarNow.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Maps the minutes (relative to the hour) into the four 15 minute intervals (0, 15, 30, 45).
     * Minutes 0 - 14 map to INTERVAL_00, 15 - 29 to INTERVAL_15, 30 - 44 to INTERVAL_30 and 45 - 59 to INTERVAL_45.
     *
     * @param calendarObject the {@link Calendar} Object to pull the minutes value from.
     * @return the interval the minutes fall into, or null if they are out of range.
     */
    public static ScheduleItem.TimeInterval getTimeInterval(final Calendar calendarObject) {
        // get minute
        final int minute = calendarObject.get(Calendar.MINUTE);

        final ScheduleItem.TimeInterval rtnInterval;

        if (minute >= 0 && minute < 15) {
            rtnInterval = ScheduleItem.TimeInterval.INTERVAL_00;
        } else if (minute >= 15 && minute < 30) {
            rtnInterval = ScheduleItem.TimeInterval.INTERVAL_15;
        } else if (minute >= 30 && minute < 45) {
            rtnInterval = ScheduleItem.TimeInterval.INTERVAL_30;
        } else if (minute >= 45 && minute <= 59) {
            rtnInterval = ScheduleItem.TimeInterval.INTERVAL_45;
        } else {
            // error out
            rtnInterval = null;
        }

        return rtnInterval;
    }


    /**
     * Returns the elapsed time in seconds, given a creation date/time and the current time now.  This value is floored.
     *
     * @param createdAt the date/time the item was created
     * @return the elapsed time in seconds between the creation time and the now time.
     */
    public static long getElapsedTimeInSecondsSinceCreation(final Date createdAt) {
        return getElapsedTimeInSecondsSinceCreation(createdAt, false);
    }

    public static long getElapsedTimeInSecondsSinceCreation(final Date createdAt, final boolean roundup) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }

        final long createdAtTimeInMillis = createdAt.getTime();

        final Calendar calNow = DateUtility.getCalendarNowUTC();

        final long nowTimeInMillis = calNow.getTimeInMillis();

        // Integer division truncates toward zero. A createdAt in the future gives a negative
        // count.
        long elapsedSeconds = ((nowTimeInMillis - createdAtTimeInMillis) / 1000);

        if (roundup) {
            // Rounds up to the next multiple of 5, e.g. 12 becomes 15 and 15 stays 15. Java's %
            // keeps the sign, so -3 becomes 5.
            long modulo = elapsedSeconds % 5;
            if (modulo != 0) {
                elapsedSeconds = elapsedSeconds + (5 - modulo);
            }
        }

        return elapsedSeconds;
    }

    /**
     * Returns a Calendar set to the current time, with the TimeZone of UTC.
     *
     * @return A Calendar object set to a 'now' datetime, with the TimeZone of UTC.
     */
    private static Calendar getCalendarNowUTC() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Returns the elapsed time in minutes, given a creation date/time and the current time now.  This value is floored.
     *
     * @param createdAt the date/time the item was created
     * @return the elapsed time in minutes between the creation time and the now time.
     */
    public static long getElapsedTimeInMinutesSinceCreation(final Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }

        final long createdAtTimeInMillis = createdAt.getTime();

        // use the 'now' function.
        final Calendar calNow = DateUtility.getCalendarNowUTC();

        final long nowTimeInMillis = calNow.getTimeInMillis();

        // Truncated, e.g. 119 seconds gives 1 minute.
        return ((nowTimeInMillis - createdAtTimeInMillis) / (60 * 1000));
    }

    /**
     * Returns the elapsed time in hours, given a creation date/time and the current time now.  This value is floored.
     *
     * @param createdAt the date/time the item was created
     * @return the elapsed time in hours between the creation time and the now time.
     */
    public static long getElapsedTimeInHoursSinceCreation(final Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }

        final long createdAtTimeInMillis = createdAt.getTime();

        // use the 'now' function.
        final Calendar calNow = DateUtility.getCalendarNowUTC();

        final long nowTimeInMillis = calNow.getTimeInMillis();

        // Truncated, e.g. 119 minutes gives 1 hour.
        return ((nowTimeInMillis - createdAtTimeInMillis) / (60 * 60 * 1000));
    }

    /**
     * Gets the string representing the elapsed time since the creation of a something. Examples are 59 mins, 23 hours,
     * or, after a day, a timestamp.
     *
     * @param createdAt the date of something.
     * @return the string representing the time since the creation of something.
     */
    public static String getElapsedTimeInSmartFormat(final Date createdAt) {
        String rtnString = null;

        final Long elapsedMinutes = getElapsedTimeInMinutesSinceCreation(createdAt);
        // E.g. 59 minutes gives the minutes text, 90 minutes gives 1 hour, and 1440 minutes or
        // more gives a timestamp.
        if (elapsedMinutes < 60) {
            rtnString = StringUtility.getFormattedStringForPluralNumbers(elapsedMinutes, "%s min", "%s mins");
        } else {
            final Long elapsedHours = getElapsedTimeInHoursSinceCreation(createdAt);
            if (elapsedHours < 24) {
                rtnString = StringUtility.getFormattedStringForPluralNumbers(elapsedHours, "%s hour", "%s hours");
            } else {

                rtnString = getTimestamp(createdAt);
            }
        }

        return rtnString;
    }

    private static String getTimestamp(Date createdAt) {
        String stringRepresentation = "";

        // Today and yesterday are decided in the device's default time zone, while the time of day
        // is written in the selected event's zone.
        final Calendar calFromCreatedAt = Calendar.getInstance();
        calFromCreatedAt.setTime(createdAt);

        if (isToday(calFromCreatedAt)) {
            stringRepresentation = DateUtility.formatTimeOnly(createdAt, Event.getSelectedEventTimeZone());
        } else if (isYesterday(calFromCreatedAt)) {
            stringRepresentation = "Yesterday";
        } else {
            stringRepresentation = DateUtility.formatSqlRepresentationOfDate(createdAt);
        }

        return stringRepresentation;
    }

    /**
     * Utility to determine the number of minutes difference between two dates
     *
     * @param date  base we want to subtract other date from
     * @param other date to subtract from the provided date
     * @return the absolute difference of {@link Date#getTime()} of both dates, in minutes
     */
    public static int differenceInMinutes(Date date, Date other) {
        if (date == null || other == null) {
            throw new InvalidParameterException("Neither date nor other Date can be null");
        }

        long start = date.getTime();
        long end = other.getTime();
        int mins_in_ms = 60 * 1000;
        long difference = Math.abs(start - end);

        // Truncated toward zero, e.g. 89 seconds apart gives 1.
        return (int) (difference / mins_in_ms);
    }

    /**
     * Use {@link #differenceInMinutes(Date, Date)} and divide by 24 hours
     *
     * @param date  base we want to subtract other date from
     * @param other date to subtract from the provided date
     * @return the absolute difference of {@link Date#getTime()} of both dates, in days
     */
    public static int differenceInDays(Date date, Date other) {
        //          min     hr    day
        final int min_per_day = 60 * 24;
        // Truncated, e.g. 2879 minutes gives 1 day.
        return differenceInMinutes(date, other) / min_per_day;
    }

    /**
     * Calendar minutes are in 15 minute increments, e.g. 00, 15, 30, 45; only used for custom activities
     *
     * @return Date :: rounded minutes up to the next increment
     */
    public static Date getCustomActivityStartDateTime(Date date, TimeZone timeZone) {
        final Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(date);
        // For a date on the current day the current time is used instead, so the start is not
        // earlier than now. Other days keep the given time.
        if (DateUtility.isToday(cal)) {
            cal.setTime(Calendar.getInstance(timeZone).getTime());
        }

        // round the minutes up to the next increment
        int minutes = cal.get(Calendar.MINUTE);
        int hours;

        // Minutes 45 to 59 go to the next whole hour, e.g. 10:50 becomes 11:00. The lenient
        // Calendar carries HOUR past 11 into the next half day or day.
        if (minutes >= 45) {
            // Round up an hour
            hours = cal.get(Calendar.HOUR);
            cal.set(Calendar.HOUR, hours + 1);
            cal.set(Calendar.MINUTE, 00);
        } else {
            // Rounds up to a quarter hour, e.g. 31 gives 2 whole quarters plus a remainder, so 3
            // and 45 minutes. 30 stays 30 and 0 stays 0.
            int roundedMinutes = minutes / 15;
            if (minutes % 15 > 0) {
                ++roundedMinutes;
            }

            cal.set(Calendar.MINUTE, roundedMinutes * 15);
        }

        return cal.getTime();
    }

    public static String formatDateToDeviceTimezone(Date date) {
        SimpleDateFormat format = DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE;
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * @return true, if locale setting is set as 24 hours format else false.
     */
    public static boolean isMilitaryTimeEnabled() {
        // Reads the device's 12/24-hour setting through the application context.
        return DateFormat.is24HourFormat(ApplicationDelegate.getContext());
    }

    /**
     * Formats String date provided to Calendar date based on formatter provided
     *
     * @param date String date
     * @param sdf  SimpleDateFormat
     * @return date Calendar formatted date
     */
    public static Calendar parseDate(String date, SimpleDateFormat sdf) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }

        Calendar calendar = null;
        try {
            Date d = sdf.parse(date);
            calendar = GregorianCalendar.getInstance();
            // The calendar takes the formatter's zone so its fields show the same wall time that
            // was parsed.
            calendar.setTimeZone(sdf.getTimeZone());
            calendar.setTime(d);
        } catch (ParseException ex) {
            CCLogger.error(TAG, "parseDate: ", ex.getMessage());
        }
        return calendar;
    }

    /**
     * Formats Calendar date provided to String date based on formatter provided
     *
     * @param calendar Calendar date
     * @param sdf      SimpleDateFormat date formatter
     * @return formatted String date
     */
    public static String formatDate(Calendar calendar, SimpleDateFormat sdf) {
        // calendar must not be null here, unlike the Date overload, which returns "" for null.
        return formatDate(calendar.getTime(), sdf);
    }

    public static String formatDate(Date date, SimpleDateFormat sdf) {
        if (date == null || sdf == null) {
            return "";
        }

        String formattedDate = sdf.format(date);
        String[] parts = formattedDate.split(" ");
        if (parts.length > 1) {
            // Keeps the first word and the first two characters of the second, e.g. "Mon March"
            // gives "Mon Ma". Later words are dropped. The second word must have at least two
            // characters or substring throws.
            formattedDate = parts[0] + " " + parts[1].substring(0, 2);
        } else {
            formattedDate = parts[0];
        }

        return formattedDate;
    }

    /**
     * A per-thread cache of UTC, Locale.US formats keyed by pattern. An instance is never shared
     * between threads, so the caller must not pass it to another thread.
     */
    public static final class DateFormatHolder {
        private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> THREADLOCAL_FORMATS = new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {
            @Override
            protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                return new SoftReference<>(new HashMap<String, SimpleDateFormat>());
            }
        };

        public static SimpleDateFormat formatFor(String pattern) {
            SoftReference<Map<String, SimpleDateFormat>> ref = THREADLOCAL_FORMATS.get();
            // The soft reference may be cleared under memory pressure. The map is then rebuilt and
            // stored again for this thread.
            Map<String, SimpleDateFormat> formats = ref.get();

            if (formats == null) {
                formats = new HashMap<>();
                THREADLOCAL_FORMATS.set(new SoftReference<>(formats));
            }

            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, Locale.US);
                // Every cached format parses in UTC, so strings without a zone are read as UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                formats.put(pattern, format);
            }

            return format;
        }
    }

    static {
        Calendar start = Calendar.getInstance();
        start.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fields are set after switching to UTC so that the instant is midnight UTC.
        start.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        // set(y, M, d, h, m, s) leaves the current milliseconds, so they are cleared explicitly.
        start.set(Calendar.MILLISECOND, 0);
        DEFAULT_TWO_DIGIT_YEAR_START = start.getTime();
    }
}
