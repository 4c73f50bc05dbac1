package com.pelnenix.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

public class StringUtility {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** Joins a directory path and a path component with exactly one separator between them. */
    public static String stringByAddingPathComponent(String path, String component) {
        if (isNullOrEmpty(path)) {
            return component;
        }
        if (isNullOrEmpty(component)) {
            return path;
        }
        boolean pathEnds = path.endsWith(File.separator);
        boolean componentStarts = component.startsWith(File.separator);
        if (pathEnds && componentStarts) {
            return path + component.substring(1);
        }
        return pathEnds || componentStarts ? path + component : path + File.separator + component;
    }

    /** "?,?,?" for count placeholders joined by the delimiter, for SQL "in (...)" clauses. */
    public static String questionMarksSeperatedByDelimiter(int count, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(delimiter);
            }
            builder.append('?');
        }
        return builder.toString();
    }

    public static String stringByAddingPercentEscapes(String value) {
        return value == null ? null : Uri.encode(value);
    }

    /** Formats the number with the singular format for 1 and the plural format otherwise. */
    public static String getFormattedStringForPluralNumbers(long number, String singularFormat, String pluralFormat) {
        return String.format(Locale.getDefault(), number == 1 ? singularFormat : pluralFormat, number);
    }

    public static String componentsJoinedByString(Collection<?> components, String delimiter) {
        return components == null ? "" : TextUtils.join(delimiter, components);
    }

    /** "schedule_items" becomes "scheduleItems", or "ScheduleItems" when the first letter is to be capitalized. */
    public static String toCamelCase(String value, boolean capitalizeFirstLetter) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean upperNext = capitalizeFirstLetter;
        for (char c : value.toCharArray()) {
            if (c == '_') {
                upperNext = builder.length() > 0 || capitalizeFirstLetter;
            } else {
                builder.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return builder.toString();
    }

    public static boolean startsWithIgnoreCase(String value, String prefix) {
        return value != null && prefix != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * @return the text the Base64 stands for, null if it is no Base64 (e.g. the redacted legacy database key)
     */
    public static String convertBase64String(String base64) {
        try {
            return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Compares dotted release versions ("5.9" < "5.30") part by part; a missing version is the oldest.
     * @return negative, zero or positive as the first version is older than, the same as or newer than the second
     */
    public static int compareReleaseVersions(String first, String second) {
        if (isNullOrEmpty(first) || isNullOrEmpty(second)) {
            return isNullOrEmpty(first) ? (isNullOrEmpty(second) ? 0 : -1) : 1;
        }
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int a = i < firstParts.length ? leadingNumber(firstParts[i]) : 0;
            int b = i < secondParts.length ? leadingNumber(secondParts[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
