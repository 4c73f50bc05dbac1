/*
 * Requests extra data for one or more activity ids from the server in a single GET and hands the
 * decoded activity objects to a delegate. The delegate is held through a WeakReference, so the
 * fetcher does not keep it alive, and results are dropped if it has been collected before the
 * response arrives. Control runs from fetchExtrasForOid or fetchExtrasForOids through
 * getUrlForOids to the shared HTTP client. Its callback parses the body and calls parseResults on
 * success, or reports the error flag on failure.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionExtrasFetcher fetches the session extras for a set of activity oids
 * and passes the resulting activity objects to its delegate.
 * 
 * @see IUpdatesSessionExtras
 */
public class SessionExtrasFetcher {
    
    private static final String TAG = "SessionExtrasFetcher";
    
    private WeakReference<IUpdatesSessionExtras> delegateRef;
    
    public SessionExtrasFetcher(IUpdatesSessionExtras delegate) {
        delegateRef = new WeakReference<IUpdatesSessionExtras>(delegate);
    }

    /**
     * Returns null both when no reference exists and when the delegate has been garbage collected,
     * so every caller checks before use.
     */
    private IUpdatesSessionExtras getDelegate(){
        if(delegateRef == null){
            return null;
        }
        return delegateRef.get();
        
    }

    /**
     * Get any extras the session details UI requires using one session ID
     * 
     * @param oid
     */
    public void fetchExtrasForOid(String oid) {
        if (oid == null) {
            return;
        }
        List<String> sessionIdsList = new ArrayList<String>(1);
        sessionIdsList.add(oid);
        fetchExtrasForOids(sessionIdsList);
    }

    /**
     * Get any extras the session details UI requires.
     * 
     * @param sessionIds
     */
    public void fetchExtrasForOids(List<String> sessionIds) {
        // Null or empty input sends no request and never notifies the delegate.
        if (sessionIds == null || sessionIds.size() == 0) {
            return;
        }
        
        // Captured by the anonymous callback so it can reach parseResults and getDelegate on this
        // instance until the request finishes.
        final SessionExtrasFetcher thisRef = this;

        String apiUrl = getUrlForOids(sessionIds);            

        CompassHttpClient.getInstance().get(apiUrl, new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object body) {
                // Only a String body is parsed. Any other body type leads to no delegate call at
                // all, and so does a body that is not a JSON array, after logging.
                if (body instanceof String) {
                    JSONArray json;
                    try {
                        json = JSONArrayInstrumentation.init((String) body);
                        thisRef.parseResults(json);
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "parseResults", "failed to get JSONObject from result: " + body, e);
                    }
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, String.format("Error fetching session extras JSON: %s", error.getMessage()));

                // Failure is reported with the error flag true and a null list.
                if (thisRef.getDelegate() != null) {
                    thisRef.getDelegate().finishedFetchingExtras(true, null);
                }
            }
        });
    }

    /**
     * Returns the URL to get extras for this set of session ids
     * @param oidList
     */
    protected String getUrlForOids(List<String> oidList) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ACTIVITIY_FETCH_EXTRAS);
        // All ids go into the single activity_oids query parameter, joined with the separator
        // given here.
        builder.appendQueryParameter("activity_oids", StringUtility.componentsJoinedByString(oidList, "'"));
        return builder.build().toString();
    }

    /**
     * Collects the "activity" object of each result and passes them to the delegate
     * @param json
     */
    protected void parseResults(JSONArray json) {
        // Entries that are not objects or lack an activity object are logged and skipped, so the
        // delegate can get fewer items than the array holds, or an empty list.
        List<JSONObject> objs = new ArrayList<JSONObject>(json.length());
        for (int i = 0; i < json.length(); i++) {
            JSONObject sessionJSON = null;
            try {
                JSONObject resultObj = json.getJSONObject(i);
                if (resultObj != null && resultObj.getJSONObject("activity") != null) {
                    sessionJSON = resultObj.getJSONObject("activity");
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "parseResults", "failed to get JSONObject", e);
            }
            if (sessionJSON != null) {
                objs.add(sessionJSON);
            }
        }

        // Success is reported with the error flag false, even when the list is empty.
        if (getDelegate() != null) {
            getDelegate().finishedFetchingExtras(false, objs);
        }
    }
}
