package com.pelnenix.util;

import java.util.Locale;

/**
 * The environment the app was built for (string resource cc_environment).
 */
public enum Environment {
    DEVELOPMENT,
    QA,
    PRODUCTION;

    /**
     * The environment named by the string ("development"/"dev", "qa", "production"/"prod", any case).
     * An unknown or missing name is taken as PRODUCTION, the most restricted.
     */
    public static Environment fromString(String name) {
        if (name != null) {
            String value = name.trim().toLowerCase(Locale.US);
            if (value.equals("development") || value.equals("dev")) {
                return DEVELOPMENT;
            }
            if (value.equals("qa")) {
                return QA;
            }
        }
        return PRODUCTION;
    }
}
