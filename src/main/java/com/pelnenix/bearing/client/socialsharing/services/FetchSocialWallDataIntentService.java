/*
 * Fetches social wall items as JSON in a background job and stores them in the event database.
 * Callers enqueue work through refreshSocialWall or loadMoreSocialWall, which tag the intent with
 * an action. onHandleWork reads the "feeds" JSON of an OpenedEvent and picks a URL: the "social"
 * entry for refresh, or the saved next-page URL for loadMore. It then requests that URL and passes
 * the response to parseAndSaveResult. The setting "socialWallItemsNextPageUrl" links each fetched
 * page to the next, so loadMore depends on a URL stored by an earlier fetch. A refresh ends with a
 * local broadcast, and a load-more ends with a content change notification.
 */
package com.pelnenix.bearing.client.socialsharing.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSocialWallDataIntentService extends JobIntentService {
    private static final String TAG = FetchSocialWallDataIntentService.class.getSimpleName();

    public FetchSocialWallDataIntentService() {
    }

    public static void refreshSocialWall(Context context) {
        final Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra("action", "refresh");
        // Both public entry points come through here, so every piece of work uses the same job id
        // and lands in this service's one queue.
        enqueueWork(context, intent);
    }

    public static void loadMoreSocialWall(Context context) {
        final Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra("action", "loadMore");
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FetchSocialWallDataIntentService.class, R.id.fetch_social_wall_data_service_job, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getStringExtra("action");

        // If the event has no JSON, no "feeds" string, or a "feeds" value that fails to parse, the
        // job returns silently and sends neither a broadcast nor a change notification.
        final OpenedEvent model = new OpenedEvent();
        final JSONObject eventJson = model.getJSON();
        if (eventJson == null) {
            return;
        }

        final String jsonFeeds = eventJson.optString("feeds");
        if (TextUtils.isEmpty(jsonFeeds)) {
            return;
        }

        final JSONObject jsonObject;
        try {
            // "feeds" holds JSON as a string inside the event JSON, so it has to be parsed a
            // second time to get an object.
            jsonObject = JSONObjectInstrumentation.init(jsonFeeds);
        } catch(JSONException e) {
            return;
        }

        JSONObject result;
        final String oid = model.getOid();
        // Any action other than the two known ones matches no case, so nothing is fetched.
        switch(action) {
            case "refresh":
                result = fetchSocialWallContent("refresh", jsonObject);
                // When the URL is empty or the request yields null, parseAndSaveResult does
                // nothing, but the refreshed broadcast below is still sent.
                parseAndSaveResult("refresh", result);

                Intent refreshCompleteIntent = new Intent("com.pelnenix.socialwall.refreshed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshCompleteIntent);
                break;
            case "loadMore":
                result = fetchSocialWallContent("loadMore", jsonObject);
                parseAndSaveResult("loadMore", result);

                // Observers of this event's socialwall_items URI are told to reload so the
                // appended rows appear.
                Uri notifyUri = EventContentProvider.buildEntityUri(oid, "socialwall_items").build();
                ApplicationDelegate.getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
        }
    }

    /**
     * On refresh, every existing item is deleted first. For each item, any row with the same oid
     * is deleted before the insert, so an item repeated across pages replaces its older row. A
     * JSONException stops the loop and keeps the rows already written. The "next" URL is saved
     * even after an exception. A missing "next" stores "", and the next loadMore then resolves an
     * empty URL and skips the request.
     */
    private void parseAndSaveResult(String action, JSONObject jsonObject) {
        if(jsonObject != null) {
            try {
                JSONArray items = jsonObject.getJSONArray("items");
                if ("refresh".equals(action)) {
                    StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(
                            DBContext.DBContextType.EVENT, "socialwall_items");
                }

                for (int i = 0; i < items.length(); i++) {
                    SocialWallItem sharePost = new SocialWallItem(items.getJSONObject(i));
                    StorageManager.getInstance().getDatabaseQueryHelper().delete(
                            DBContext.DBContextType.EVENT,
                            "socialwall_items",
                            "oid = ?",
                            new String[]{sharePost.getOid()});
                    StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(
                            DBContext.DBContextType.EVENT,
                            "socialwall_items",
                            "published",
                            sharePost.getContentValues());
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "parseAndSaveResult",
                        "Unable to save social wall items " + jsonObject);
            }

            final String nextPageUrl = jsonObject.optString("next", "");
            EventSetting.saveSettingValueForName(nextPageUrl, "socialWallItemsNextPageUrl");
        }
    }

    /**
     * refresh ignores the saved setting, and loadMore ignores the feeds JSON. Any other action
     * returns "".
     */
    protected String getSocialWallUrl(JSONObject sourceOfTruthJson, String action) {
        String url = "";
        switch(action) {
            case "refresh":
                url = sourceOfTruthJson.optString("social", "");
                break;
            case "loadMore":
                url = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
                break;
        }
        return url;
    }

    protected JSONObject fetchSocialWallContent(String action, JSONObject sourceOfTruthJson) {
        String socialWallUrl = getSocialWallUrl(sourceOfTruthJson, action);
        // An empty URL returns null without making any network request.
        if (TextUtils.isEmpty(socialWallUrl)) {
            return null;
        } else {
            return new SocialWallJSONRequester(socialWallUrl).requestJson();
        }
    }

    /**
     * Supplies a fixed URL to JSONRequester through getUrl. requestJson in the base class performs
     * the request.
     */
    public static class SocialWallJSONRequester extends JSONRequester {
        private final String url;

        public SocialWallJSONRequester(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return this.url;
        }
    }
}
