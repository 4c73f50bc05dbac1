/*
 * Keeps the event feed's posts in memory for a list, loading them a page at a time and mirroring
 * the first page into the local store. loadWithMore fetches on a pool thread and parses each item
 * into a FeedItem. It hands the page to the main thread, which replaces or extends items and
 * stores the next-page cursor. The base model's didStartLoad and didFinishLoad bracket each load
 * for its delegates.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The posts of the event feed, newest first: GET {hub}/client/v3/user/events/{event}/shares gives a page
 * {items: [{oid, verb, published, actor, object}], next}. The first page replaces the posts kept in feed_items,
 * which are shown when the feed can't be fetched; the next pages are added.
 */
public class ActivityFeedModel extends Model<List<FeedItem>> {

    /**
     * onPostExecute replaces this with a new list after a first-page load and appends to it after
     * later pages.
     */
    private List<FeedItem> items = new ArrayList<FeedItem>();
    /**
     * Url of the next page from the last reply; null means there are no more pages. It stays
     * unchanged when a fetch fails.
     */
    private String next;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void removeItem(int index) {
        items.remove(index);
    }

    @Override
    public boolean hasMore() {
        return next != null;
    }

    /**
     * @param reset true to load the first page again, else the next page (the first if none has loaded)
     */
    @Override
    public void loadWithMore(final boolean reset) {
        // Skips the call while a load runs, and when more is asked for after the last page. For
        // example, after a first page whose next was null, loadWithMore(false) returns without a
        // request.
        if (isLoading() || (!reset && isLoaded() && next == null)) {
            return;
        }
        final boolean firstPage = reset || !isLoaded();
        final String url = firstPage ? new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ACTIVITY_FEED_POST).toString() : next;
        didStartLoad();
        new AsyncTask<Void, Void, List<FeedItem>>() {
            private String nextPage;

            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                HttpResult result = CompassHttpClient.getInstance().get(url, null, (JSONObject) null).waitForResponse();
                JSONObject json = result instanceof JsonHttpResult ? ((JsonHttpResult) result).json : null;
                if (json == null) {
                    nextPage = next;
                    // On failure the cursor is kept. A first-page load falls back to the stored
                    // posts, newest first; a later page returns null, so the shown list stays as
                    // it is.
                    return firstPage ? SyncObject.findByCriteria(FeedItem.class, null, "published DESC") : null;
                }
                List<FeedItem> page = new ArrayList<FeedItem>();
                JSONArray array = json.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    page.add(feedItem(array.optJSONObject(i)));
                }
                nextPage = json.isNull("next") ? null : json.optString("next", null);
                if (firstPage) {
                    // Only a first page that was actually fetched clears the stored posts, so the
                    // store holds that page plus any pages saved after it.
                    for (FeedItem stored : SyncObject.findByCriteria(FeedItem.class, null, (String) null)) {
                        stored.delete();
                    }
                }
                for (FeedItem item : page) {
                    item.save();
                }
                return page;
            }

            @Override
            protected void onPostExecute(List<FeedItem> page) {
                if (page != null) {
                    if (firstPage) {
                        items = new ArrayList<FeedItem>();
                    }
                    items.addAll(page);
                }
                next = nextPage;
                didFinishLoad();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies oid, verb and published as strings and keeps actor and object as JSON text; a missing
     * verb, published, actor or object becomes null.
     */
    private static FeedItem feedItem(JSONObject json) {
        FeedItem item = new FeedItem();
        item.setOid(json.optString("oid"));
        item.put("verb", json.optString("verb", null));
        item.put("published", json.optString("published", null));
        JSONObject actor = json.optJSONObject("actor");
        JSONObject object = json.optJSONObject("object");
        item.put("actor", actor != null ? actor.toString() : null);
        item.put("object", object != null ? object.toString() : null);
        return item;
    }
}
