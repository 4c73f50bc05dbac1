package com.pelnenix.bearing.client.global.service;

import org.json.JSONObject;

/**
 * The hosts of a data center defined in settings.json: each placeholder ("&lt;hub&gt;", "&lt;accounts&gt;"...) is
 * replaced by the value of the same name (without the brackets) in the data center's object.
 */
public class DynamicHostProvider extends HostProvider {

    /** The host placeholders that CompassUriBuilder puts into its urls when the data center switch is on. */
    static final String[] PLACEHOLDERS = {"<hub>", "<accounts>", "<v3>", "<directory>", "<versions>", "<login>",
            "<oeg>", "<chat>", "<attendeedirectory>", "<svc>", "<questions>", "<click>", "<profile>", "<analytics>",
            "<polling>", "<game>"};

    public DynamicHostProvider(JSONObject dataCenterJSON) {
        for (String placeholder : PLACEHOLDERS) {
            String host = dataCenterJSON.optString(getJsonKey(placeholder), null);
            if (host != null) {
                urlMap.put(placeholder, host);
            }
        }
    }
}
