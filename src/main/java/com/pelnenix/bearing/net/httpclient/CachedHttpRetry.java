/*
 * Persists an HTTP request for an event as one content-provider row and reads it back as
 * HttpRequestDetails. cacheRequest builds a row from a live request, gives it a fresh oid and
 * inserts it. entries reads every row for an event into instances whose getters read the stored
 * columns. The oid column identifies a row, so delete removes only this instance's row. Body and
 * context are kept as JSON text and parsed again on each call.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored HTTP request, kept per event through the HttpRetryContentProvider so it can be sent again later.
 */
public final class CachedHttpRetry implements HttpRequestDetails {
    private static final String TAG = "CachedHttpRetry";

    private final String eventOid;
    private ContentValues contentValues;

    /**
     * Returns an empty list when the query yields no cursor or no rows, and the finally block
     * closes the cursor on every path. Each entry takes the eventOid passed in here.
     */
    public static List<CachedHttpRetry> entries(Context context, String eventOid) {
        Cursor cursor = context.getContentResolver().query(HttpRetryContentProvider.getUri(eventOid).build(), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                List<CachedHttpRetry> retries = new ArrayList<>(cursor.getCount());
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    retries.add(new CachedHttpRetry(eventOid, contentValues));
                } while (cursor.moveToNext());
                return retries;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Collections.emptyList();
    }

    public static void cacheRequest(Context context, String eventOid, HttpRequest request, Class<? extends HttpDispatch.Callback> callbackClass) {
        // A null callback class gives a null name. The constructor's isEmpty check leaves it out
        // of the row, so callbackClassName() later returns null.
        String className = callbackClass != null ? callbackClass.getName() : null;
        CachedHttpRetry retry = new CachedHttpRetry(eventOid, request, className);
        retry.save(context);
    }

    private CachedHttpRetry(String eventOid, ContentValues contentValues) {
        this.eventOid = eventOid;
        this.contentValues = contentValues;
    }

    private CachedHttpRetry(String eventOid) {
        this(eventOid, new ContentValues());
        // Every row built from a request gets its own generated oid, which delete later matches
        // on.
        contentValues.put("oid", OidGenerator.generateOidString());
    }

    private CachedHttpRetry(String eventOid, HttpRequestDetails request, String callbackClassName) {
        this(eventOid);
        contentValues.put("httpMethod", request.httpMethod());
        contentValues.put("url", request.url());

        // Body and context are written only when non-null. A request without them yields a row
        // where body() and context() return null.
        JSONObject body = request.body();
        if (body != null) {
            String bodyStr = body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString();
            contentValues.put("body", bodyStr);
        }

        JSONObject context = request.context();
        if (context != null) {
            String contextStr = context instanceof JSONObject ? JSONObjectInstrumentation.toString(context) : context.toString();
            contentValues.put("context", contextStr);
        }

        if (!TextUtils.isEmpty(callbackClassName)) {
            contentValues.put("callbackClassName", callbackClassName);
        }
    }

    @Override
    public int httpMethod() {
        // Unboxes the stored Integer, so the row must hold an httpMethod value; rows built by the
        // request constructor always do.
        return contentValues.getAsInteger("httpMethod");
    }

    @Override
    public String url() {
        return contentValues.getAsString("url");
    }

    @Override
    public JSONObject body() {
        return getAsJSONObject("body");
    }

    @Override
    public JSONObject context() {
        return getAsJSONObject("context");
    }

    /**
     * Returns null both when the column is absent and when its text does not parse as a JSON
     * object; only the parse failure is logged.
     */
    private JSONObject getAsJSONObject(String columnName) {
        try {
            String jsonStr = contentValues.getAsString(columnName);
            if (jsonStr != null) {
                return JSONObjectInstrumentation.init(jsonStr);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAsJSONObject", "Error decoding JSON for " + columnName, e);
        }
        return null;
    }

    public String oid() {
        return contentValues.getAsString("oid");
    }

    public String callbackClassName() {
        return contentValues.getAsString("callbackClassName");
    }

    private String eventOid() {
        return eventOid;
    }

    public void save(Context context) {
        // Inserts under this event's URI, so entries for the same eventOid will read the row back.
        context.getContentResolver().insert(getUri(eventOid()), contentValues);
    }

    public void delete(Context context) {
        // Deletes within this event's URI and only the rows whose oid column equals this
        // instance's oid.
        context.getContentResolver().delete(getUri(eventOid()), "oid = ?", new String[]{oid()});
    }

    private static Uri getUri(String eventOid) {
        return HttpRetryContentProvider.getUri(eventOid).build();
    }
}
