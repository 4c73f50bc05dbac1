package com.pelnenix.util.analytics;

import java.util.LinkedHashMap;

/**
 * The parameters of one tracked action: parameter type to wire value, in insertion order.
 */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, String> {

    /** Puts an enum value (context, parameter value...) under its wire string. */
    public String put(TrackedParameterType key, Enum<?> value) {
        return put(key, value == null ? null : value.toString());
    }
}
