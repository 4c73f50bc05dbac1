package com.pelnenix.bearing.net.httpclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Response (or request) headers by name, names compared without regard to case; a name may have several values.
 */
public class HttpHeaders {
    /** Value of the "PelneNix-Release" header the app sends with every request. */
    public static final String PELNENIX_RELEASE_VALUE = "2";

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void set(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    public void setAll(Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getKey() != null) {
                    set(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public List<String> get(String name) {
        return headers.get(name);
    }

    public String getFirst(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Set<String> keySet() {
        return headers.keySet();
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
