package com.pelnenix.util;

/**
 * Converts between the names used in JSON and tables ("schedule_item") and in Java ("scheduleItem", "ScheduleItem").
 */
public class JSONStringUtility {

    /**
     * @return "schedule_item" as "scheduleItem"
     */
    public static String camelizeString(String value) {
        return StringUtility.toCamelCase(value, false);
    }

    /**
     * @return "ScheduleItem" (or "scheduleItem") as "schedule_item"
     */
    public static String underscoreString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && value.charAt(i - 1) != '_') {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * @return a class or element name ("schedule_item", "scheduleItem") as a class name: "ScheduleItem"
     */
    public static String stringToClassName(String value) {
        return value == null ? null : StringUtility.toCamelCase(value, true);
    }
}
