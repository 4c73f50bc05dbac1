/*
 * Carries the options request of a feed post or comment to the screen in front, then carries out
 * the user's choice. executeRequest only broadcasts the request locally. A receiver in the visible
 * screen calls showOptions, whose dialog calls flag. flag sends the call on a pool thread, then on
 * the main thread updates the item's flag state, broadcasts the item and reports success or
 * failure to the request.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONObject;

/**
 * The options of an activity-feed post or comment: the screen showing it (it listens for {@link #ACTION_SHOW_OPTIONS})
 * offers to report it, or to undo the report; the choice is sent to the item's flag url (POST flags, DELETE
 * unflags) and broadcast (feedItemFlagChanged / shareCommentFlagChanged) when the server has it.
 */
public class ActivityFeedPostOptionsRequestHandler extends RequestHandler {

    public static final String ACTION_SHOW_OPTIONS = "com.pelnenix.activityfeed.showPostOptions";

    public ActivityFeedPostOptionsRequestHandler() {
    }

    @Override
    public void executeRequest(Request request) {
        // The request travels as the "request" extra; if no screen has a receiver registered for
        // this action, the broadcast reaches no one.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent(ACTION_SHOW_OPTIONS).putExtra("request", request));
    }

    /**
     * Shows the options of the request's item in the activity.
     */
    public static void showOptions(Activity activity, final ActivityFeedPostOptionRequest request) {
        final boolean flagged = request.getFlaggableItem().getFlagIncludesYou();
        // One-item dialog whose label and action depend on whether the user's flag is already on
        // the item; choosing it asks for the opposite state. For example, flagged true shows "undo
        // report" and calls flag(request, false).
        new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{activity.getString(flagged ? R.string.activity_feed_undo_report
                        : R.string.activity_feed_report)}, (dialog, which) -> flag(request, !flagged))
                .show();
    }

    private static void flag(final ActivityFeedPostOptionRequest request, final boolean flag) {
        final FeedItem feedItem = request.getFeedItem();
        // A post's flag url comes from its values model, otherwise from the share comment. With
        // neither, or with an empty url, the request fails at once and no call is made.
        final String url = feedItem != null ? new CommentValuesModel(feedItem).getFlagUrl()
                : request.getShareComment() != null ? request.getShareComment().getFlagUrl() : null;
        if (TextUtils.isEmpty(url)) {
            request.onRequestFailed();
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                CompassHttpClient client = CompassHttpClient.getInstance();
                HttpResult result = flag ? client.post(url, new JSONObject(), (JSONObject) null).waitForResponse()
                        : client.delete(url, null, null).waitForResponse();
                // The call succeeds only if the reply came back as JSON; any other result counts
                // as failure.
                return result instanceof JsonHttpResult;
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (!done) {
                    Toast.makeText(ApplicationDelegate.getContext(), R.string.activity_feed_report_failed, Toast.LENGTH_SHORT).show();
                    request.onRequestFailed();
                    return;
                }
                // The local flag state changes only after the server accepted the call, and before
                // the broadcast, so receivers already see the new state.
                request.getFlaggableItem().setFlagIncludesYou(flag);
                if (feedItem != null) {
                    ActivityFeedFlagRequestHandlerKt.broadcastFeedItemForFlagResult(feedItem);
                } else {
                    ActivityFeedFlagRequestHandlerKt.broadcastShareCommentForFlagResult(request.getShareComment());
                }
                request.onRequestSucceeded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
