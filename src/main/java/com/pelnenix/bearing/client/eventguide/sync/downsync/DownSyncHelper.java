/*
 * Downloads sync data from the server for the down-sync step. resetDownSyncRowCounts reloads the
 * stored last down-sync date and asks the server for per-table row counts. If that gives no list,
 * it asks the same row-count URL for a full-database download URL instead. Every request goes
 * through fetchObjectsFromUrl, which does a blocking GET, turns HTTP errors into SyncException,
 * deserializes the body and records the server's Date header. The URLs come from
 * findRemoteNewAndUpdatedURLPathForTableSinceUTCDate, which picks the endpoint from the requested
 * result class and the stored date.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownSyncHelper extends AbstractSyncHelper {
    public static final String TAG = "DownSyncHelper";

    // data
    private List<SyncObject> syncRowCounts = new ArrayList<SyncObject>();
    /**
     * Basis date for every URL built here, loaded from the "lastDownSyncUTC" event setting; while
     * it is null, URL building returns null and no request is made.
     */
    private Date lastDownSync;

    /**
     * Set only when the row-count request yields no list; otherwise it stays null after each
     * reset.
     */
    private String databaseDownloadUrl = null;

    public DownSyncHelper() {
        resetLastDownSyncDate();
    }

    public List<SyncObject> getSyncRowCounts() {
        return syncRowCounts;
    }

    public String getDatabaseDownloadUrl() {
        return databaseDownloadUrl;
    }

    /**
     * Header names are matched case-insensitively, so "Date" and "DATE" both match, and only the
     * first value of the first match is used. Returns null when there are no headers, no date
     * header, or whatever DateUtility gives for an unparsable value.
     */
    protected Date getDateFromHeaders(HttpHeaders headers) {
        if (headers == null) {
            return null;
        }

        String dateHeaderValue = null;

        for (String headerName : headers.keySet()) {
            if ("date".equals(headerName.toLowerCase(Locale.US))) {
                dateHeaderValue = headers.getFirst(headerName);
                break;
            }
        }

        if (dateHeaderValue != null) {
            return DateUtility.stringToDate(dateHeaderValue);
        }

        return null;
    }

    /**
     * An empty URL returns null without any network call. A HubError is rethrown as SyncException
     * before the date header is read, so only non-error responses update the last response date.
     * Deserialization failures are also wrapped in SyncException.
     */
    protected Object fetchObjectsFromUrl(String url) throws SyncException {
        if(TextUtils.isEmpty(url)) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: ", "url null while attempting to fetch objects");
            return null;
        }

        Object syncObject = null;
        CompassHttpClient compassHttpClient = CompassHttpClient.getInstance();
        CompassHttpResult result = compassHttpClient.synchronousGet(url);

        Result response = result.getResult();
        HubError error = result.getError();

        if (error != null) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: failed with "
                    + "error=" + error.getHubErrorMessage()
                    + " statusCode=" + error.getStatusCode());
            throw new SyncException(result.getError());
        }

        if (response != null) {
            Object responseObject = response.getObject();

            if (responseObject != null) {
                if (responseObject instanceof JSONArray) {
                    SyncLogger syncLogger = SyncLogger.getSyncLogger();
                    if (syncLogger != null) {
                        syncLogger.logResponse(url, (JSONArray) responseObject);
                    }
                }

                try {
                    syncObject = ObjectJSONSerializer.deserializeJSONObject(responseObject);
                } catch (InstantiationException | IllegalAccessException | JSONException e) {
                    throw new SyncException(e);
                }
            }
        }

        // The server date is recorded even when the body was empty and null is returned.
        Date date = getDateFromHeaders(result.getHeaders());
        if (date != null) {
            setLastResponseDate(date);
        }

        return syncObject;
    }

    protected void resetLastDownSyncDate() {
        String lastDownSyncUTC = "lastDownSyncUTC";
        lastDownSync = fetchSyncEventSetting(lastDownSyncUTC);
    }

    /**
     * Retrieve the full database download URL from the server based on the last down sync UTC.
     *
     * @return The "full_database" URL, or null if none could be fetched.
     */
    protected String fetchDatabaseDownloadUrl() {
        // This is the same URL used for the row counts. Here the response is expected to
        // deserialize to a JSONObject holding "full_database" rather than a list.
        String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(null, SyncRowCount.class, lastDownSync);

        try {
            Object response = fetchObjectsFromUrl(urlPath);
            if (response == null) {
                return null;
            }

            // Any failure, including a SyncException or a missing "full_database" key, is logged
            // and ends in null instead of being thrown.
            if (JSONObject.class.isAssignableFrom(response.getClass())) {
                return ((JSONObject) response).getString("full_database");
            }

        } catch (Exception e) {
            String message = String.format("Problem fetching database download URL from %s, ", urlPath);
            SyncLogger.logError(TAG, "fetchDatabaseDownloadUrl", message, e);
        }

        return null;
    }

    /**
     * Initialize the local list of SyncRowCounts with report data from the server.
     *
     * @throws SyncException if it fails to get and parse info from server.
     */
    protected void resetDownSyncRowCounts() throws SyncException {
        // Re-reads the stored date so that a value persisted after construction, such as after a
        // finished big sync, is used for this request.
        resetLastDownSyncDate();

        // Both fields are cleared first, so if the fetch throws they stay null and
        // totalSyncRowCount reports 0.
        syncRowCounts = null;
        databaseDownloadUrl = null;
        syncRowCounts = findRemoteNewAndUpdatedForTableSinceUTCDate(null, SyncRowCount.class, lastDownSync);
        // Null here means the URL could not be formed, the body was empty, or the response was not
        // a list; only then is the full-database URL tried.
        if (syncRowCounts == null) {
            databaseDownloadUrl = fetchDatabaseDownloadUrl();
        }
    }

    /**
     * Sums total sync counts from each SyncObject in syncRowCounts.
     *
     * @return If syncRowCounts null, 0. Otherwise the sum described above.
     */
    protected int totalSyncRowCount() {
        // Only SyncRowCount entries are counted; for example, two entries with totals 3 and 5 plus
        // some other SyncObject give 8.
        if (syncRowCounts == null) {
            return 0;
        }

        int totalSyncRowCount = 0;

        for (SyncObject syncObject : syncRowCounts) {
            if (syncObject instanceof SyncRowCount) {
                totalSyncRowCount += ((SyncRowCount) syncObject).totalSyncCount();
            }
        }

        return totalSyncRowCount;
    }

    /**
     * Form the url for requesting new and updated objects on a particular table
     * since a particular date.
     */
    protected static String findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(String table, Class<?> resultClass, Date lastSyncUTC) {
        // The table name is not checked here: the row-count branch ignores it, while the other two
        // branches pass it to the URL builder.
        if (resultClass == null || lastSyncUTC == null)
            return null;

        OpenedEvent openedEvent = new OpenedEvent();
        String eventSyncUrl = openedEvent.getSyncUrl();
        // Without an event sync URL no endpoint can be formed, whatever the result class.
        if (TextUtils.isEmpty(eventSyncUrl)) {
            return null;
        }

        CompassUriBuilder urlBuilder;

        // SyncRowCount uses the event's sync URL plus the schema version; DeletedItem uses the
        // deletions endpoint; any other class uses the new-and-updated endpoint for the table.
        if (SyncRowCount.class.equals(resultClass)) {
            urlBuilder = new CompassUriBuilder(eventSyncUrl, lastSyncUTC);
            //Add schema version query param.
            urlBuilder.appendQueryParameter("schema_version", EventSetting.settingValueForName("schemaVersion"));
        } else if (DeletedItem.class.equals(resultClass)) {
            urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_DELETED,
                    table,
                    lastSyncUTC);
        } else {
            urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED,
                    table,
                    lastSyncUTC);
        }

        return urlBuilder.toString();
    }

    // Fetch sync objects
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String table, Class<?> dstClass, Date lastSyncUTC) throws SyncException {
        String url = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(table, dstClass, lastSyncUTC);
        if (url == null) {
            String message = "Failed to parse url for table name. Is sync supported for this table?";
            message += " table=" + table;
            SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", message);
            return null;
        }

        return findRemoteNewAndUpdatedForTableSinceUTCDate(url, dstClass);
    }

    /**
     * A RestError response is logged and rethrown as an unchecked RuntimeException, so callers
     * that catch only SyncException do not stop it. A list is copied into a new ArrayList when
     * dstClass is a SyncObject type; otherwise the same list is returned under a cast. Any other
     * non-null response gives null.
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String url, Class<?> dstClass) throws SyncException {
        Object response = fetchObjectsFromUrl(url);
        if (response == null) {
            return null;
        }

        if (response instanceof RestError) {
            RestError restError = (RestError) response;
            SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "RestError from server: " + restError.toString());
            throw new RuntimeException("RestError from server: " + restError.toString());
        }

        if (response instanceof List) {
            List<?> responseList = (List<?>) response;
            if (SyncObject.class.isAssignableFrom(dstClass)) {
                ArrayList<SyncObject> objects = new ArrayList<>(responseList.size());
                objects.addAll((List<SyncObject>) responseList);
                return objects;
            }

            return (List<SyncObject>) responseList;
        }

        return null;

    }

    /**
     * Uses the deletions URL carried by the row count, or else builds one from its table name and
     * lastDownSync. Entries that are not DeletedItem are logged and skipped. An empty URL, an
     * empty body or a non-list response gives an empty list, never null. HTTP errors still throw
     * SyncException.
     */
    public List<DeletedItem> fetchDeletedFor(SyncRowCount syncRowCount) throws SyncException {
        List<DeletedItem> allDeletedItems = new ArrayList<>();

        String url = syncRowCount.getDeletionsUrl();
        if (TextUtils.isEmpty(url)) {
            url = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(syncRowCount.getTableName(), DeletedItem.class, lastDownSync);
        }

        Object response = fetchObjectsFromUrl(url);


        if (response instanceof List) {
            List<?> objects = (List<?>) response;
            for (Object nextObject : objects) {
                if (nextObject instanceof DeletedItem) {
                    allDeletedItems.add((DeletedItem) nextObject);
                } else {
                    CCLogger.warn(TAG, "fetchDeletedFor", "Object fetched from url = " + url + " is not a deleted item - item = " + nextObject);
                }
            }
        }

        return allDeletedItems;
    }
}
