package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class HostProvider {

    protected HashMap<String, String> urlMap;

    protected HostProvider() {
        urlMap = new HashMap<String, String>();
    }

    /**
     * Take the provided URL and substitute it's host name with a host name that corresponds to the host in settings.json
     * The URL passed in is of the format http://<jsonName>/path/file.  This method replaces the <jsonName>.
     * <p/>
     * If we cannot resolve to the <jsonName> placement, return an URL without substitution
     *
     * @param url
     * @return a url with the substituted hostname
     */
    public String substituteHost(String url) {
        if (TextUtils.isEmpty(url) || urlMap.isEmpty()) {
            return url;
        }
        int first = url.indexOf("<");
        int last = url.lastIndexOf(">");
        if (first != -1 && last > first) {
            String nameToReplace = url.substring(first, last + 1);
            String value = urlMap.get(nameToReplace);
            // A missing or empty mapping returns the URL unchanged. replace() substitutes every
            // occurrence of the placeholder.
            if (!TextUtils.isEmpty(value)) {
                url = url.replace(nameToReplace, value);
            }
        }

        return url;

    }

    /**
     * @param key constant string national key
     * @return substring of key between <> such as if you called getJsonKey("<international>") you will get "international"
     */
    protected String getJsonKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }

        // Strips every '<' and '>' anywhere in the key, not only the outer pair.
        return key.replaceAll("[<>]", "");
    }
}
