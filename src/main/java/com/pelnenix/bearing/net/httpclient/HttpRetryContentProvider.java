/*
 * Names the table and id column for this event-based content provider, and builds event-scoped
 * URIs under its own authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    /**
     * Delegates to the inherited getUri with this provider's authority and the given event oid.
     */
    public static Uri.Builder getUri(String eventOid) {
        return getUri(AUTHORITY, eventOid, "httpRetry");
    }

    private static final String AUTHORITY = "com.pelnenix.appM69VrDfMOK.httpretry.provider";
}
