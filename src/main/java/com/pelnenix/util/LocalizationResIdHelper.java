package com.pelnenix.util;

import android.content.res.Resources;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Finds the string resource for a key as worded for one entity type: "<key>_<entity>" (e.g.
 * detail_contact_info_email_person) when the app has it, else the generic "<key>".
 */
public class LocalizationResIdHelper {

    private final String entityName;

    public LocalizationResIdHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The resource id of the entity's wording of the key, or of the key itself; 0 if neither exists. */
    public int getStringResId(Resources res, String key) {
        String packageName = ApplicationDelegate.getContext().getPackageName();
        int resId = 0;
        if (entityName != null) {
            resId = res.getIdentifier(key + "_" + entityName, "string", packageName);
        }
        if (resId == 0) {
            resId = res.getIdentifier(key, "string", packageName);
        }
        if (resId == 0) {
            CCLogger.warn(LocalizationResIdHelper.class, "getStringResId", "No string resource for " + key);
        }
        return resId;
    }
}
