/*
 * Holds a fact's name and its values in insertion order; subclasses fill the values in their
 * constructors through put, and getValues returns the map itself.
 */
package com.pelnenix.bearing.analytics.facts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named analytics fact with its values, tracked through CCAnalyticsExtentions.trackFact.
 */
public abstract class CCFact {

    private final String name;
    private final Map<String, String> values = new LinkedHashMap<>();

    protected CCFact(String name) {
        this.name = name;
    }

    /**
     * A null value is skipped, so its key is left out rather than stored as null.
     */
    protected final void put(String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
