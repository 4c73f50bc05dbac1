/*
 * Shows and adds comments for one feed post passed in the intent. CommentListModel fetches each
 * page on a pool thread, and the page goes above the comments already shown, with a "view
 * previous" row while the model has an older page. A sent comment is posted on a pool thread and
 * appended below on success. The post's comment count then goes up and the post is broadcast to
 * other screens. While started, the activity also shows the options dialog for its comments.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedFlagRequestHandlerKt;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments of an event-feed post (extra "feedItem"): the newest page first, "view previous" loads the older
 * ones; the user writes a comment (not a blank one) and sends it: POST {accounts}/client/v3/user/events/{event}/
 * shares/{post}/comments {data: {type: share_comments, attributes: {body}}}.
 */
public class CommentListActivity extends BaseToolbarActivity {

    private static final String TAG = "CommentListActivity";

    /**
     * Wraps the post from the "feedItem" extra and supplies the first comments url, the comment
     * count and the post itself.
     */
    private CommentValuesModel valuesModel;
    private final CommentListModel commentListModel = new CommentListModel();
    private CommentListAdapter adapter;
    private EditText editText;
    private Button sendButton;

    /**
     * Shows the options dialog in this activity when a comment's options request is broadcast.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActivityFeedPostOptionsRequestHandler.ACTION_SHOW_OPTIONS.equals(intent.getAction())) {
                ActivityFeedPostOptionsRequestHandler.showOptions(CommentListActivity.this,
                        (ActivityFeedPostOptionRequest) intent.getParcelableExtra("request"));
            }
        }
    };

    @Override
    protected int specifyContentViewId() {
        return R.layout.comment_list_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_feed_comments_title);
        showUpButton();
        valuesModel = new CommentValuesModel((FeedItem) getIntent().getParcelableExtra("feedItem"));

        adapter = new CommentListAdapter(this);
        ListView list = (ListView) findViewById(R.id.comment_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Only the "view previous" row starts a load; taps on comments do nothing here. The
            // load fetches the older page whose url the model kept from the last load.
            if (adapter.getItemType(position) == CommentListAdapter.ItemType.VIEW_PREVIOUS) {
                loadComments(commentListModel.getNext());
            }
        });

        editText = (EditText) findViewById(R.id.comment_edit_box);
        sendButton = (Button) findViewById(R.id.comment_send_button);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                // The button is enabled only when the text has non-blank content; for example, "
                // " keeps it off.
                sendButton.setEnabled(!TextUtils.isEmpty(text.trim()));
            }
        });
        sendButton.setOnClickListener(v -> sendComment(editText.getText().toString()));

        // The first load uses the post's comments url, which gives the newest page.
        loadComments(valuesModel.getCommentsUrl());
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(ActivityFeedPostOptionsRequestHandler.ACTION_SHOW_OPTIONS));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Loads the page of comments at the url (older than those shown) and puts it above them.
     */
    private void loadComments(final String url) {
        new AsyncTask<Void, Void, ArrayList<ShareComment>>() {
            @Override
            protected ArrayList<ShareComment> doInBackground(Void... params) {
                try {
                    // Any failure, in the request or in parsing, is logged and returns null, so
                    // the list stays unchanged.
                    return commentListModel.fetchComments(url, valuesModel);
                } catch (Exception e) {
                    CCLogger.warn(TAG, "loadComments", "can't load the comments at " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<ShareComment> comments) {
                if (comments == null) {
                    return;
                }
                // The old "view previous" row is removed before the older comments go above, and
                // it is put back only if the model still has a next page.
                adapter.clearViewPrevious();
                adapter.prependComments(comments);
                if (commentListModel.hasNext()) {
                    adapter.showViewPrevious();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendComment(final String text) {
        // The text is checked again here, so blank text is not sent even if the button is pressed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // Without a network, the user sees a connectivity dialog and no request is made.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialogForCommenting(this);
            return;
        }
        final FeedItem feedItem = valuesModel.getFeedItem();
        // The path appends the oid of the post's object, not the post's own oid, as an
        // already-encoded segment.
        final String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED_COMMENT_POST)
                .appendEncodedPath(feedItem.getObject().getOid() + "/comments").toString();
        // The button is disabled while the request runs, so one tap sends one comment. It is
        // enabled again on failure, or through the text watcher once new text is typed.
        sendButton.setEnabled(false);
        new AsyncTask<Void, Void, ShareComment>() {
            @Override
            protected ShareComment doInBackground(Void... params) {
                try {
                    JSONObject body = new JSONObject().put("data", new JSONObject().put("type", "share_comments")
                            .put("attributes", new JSONObject().put("body", text.trim())));
                    HttpResult result = CompassHttpClient.getInstance().post(url, body, (JSONObject) null).waitForResponse();
                    JSONObject json = result instanceof JsonHttpResult ? ((JsonHttpResult) result).json : null;
                    // A reply counts only if it is JSON with a "data" object, which becomes the
                    // new comment. Any other reply, or a body that can't be built, gives null.
                    return json != null && json.optJSONObject("data") != null ? new ShareComment(json.optJSONObject("data")) : null;
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ShareComment comment) {
                if (comment == null) {
                    sendButton.setEnabled(true);
                    Toast.makeText(CommentListActivity.this, R.string.activity_feed_comment_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Clearing the text goes through the text watcher, which keeps the send button off
                // for empty text.
                editText.setText("");
                // The sent comment is the newest, so it goes below the shown ones, while older
                // pages go above.
                adapter.addComments(Collections.singletonList(comment));
                // The count becomes one more than the value model reports (4 comments gives 5),
                // and the post is broadcast so the feed can show the new count.
                feedItem.setCommentsCount(valuesModel.getCommentsCount() + 1);
                ActivityFeedFlagRequestHandlerKt.broadcastFeedItemForFlagResult(feedItem);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
