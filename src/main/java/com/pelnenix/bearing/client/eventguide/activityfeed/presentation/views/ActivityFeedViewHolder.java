/*
 * Binds one feed post to its row view and wires the row's taps. setValuesModel must be called
 * before bindWidgets, which reads every shown value from that model: author name, time elapsed
 * since publication, text, comment count, the reported marker, avatar and photo. The options
 * button sends a post options request for the post. setCommentsNavigatable separately makes the
 * comment count open the comment list for a given feed item through the host activity.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.GlideApp;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;

/**
 * A post of the event feed: author, time, text, photo, whether the user reported it, its comment count (which opens
 * its comments) and its options (report).
 */
public class ActivityFeedViewHolder extends RecyclerView.ViewHolder {

    /**
     * Held weakly so the holder does not keep the activity alive; a click must check for null
     * before using it.
     */
    private final WeakReference<AppCompatActivity> activity;
    private CommentValuesModel valuesModel;

    public ActivityFeedViewHolder(AppCompatActivity activity, View view) {
        super(view);
        this.activity = new WeakReference<AppCompatActivity>(activity);
    }

    public void setValuesModel(CommentValuesModel valuesModel) {
        this.valuesModel = valuesModel;
    }

    public void bindWidgets() {
        ((TextView) itemView.findViewById(R.id.cc_social_feed_attendee_name)).setText(valuesModel.getActorName());
        ((TextView) itemView.findViewById(R.id.cc_social_feed_time_elapsed)).setText(
                DateUtility.getElapsedTimeInSmartFormat(DateUtility.stringToDate(valuesModel.getPublished())));
        ((TextView) itemView.findViewById(R.id.cc_social_feed_caption)).setText(valuesModel.getContent());
        ((TextView) itemView.findViewById(R.id.cc_social_feed_comments)).setText(itemView.getResources()
                .getString(R.string.activity_feed_comments_count, valuesModel.getCommentsCount()));
        // Both states are set on each bind, so a recycled row never keeps the previous post's
        // reported marker.
        itemView.findViewById(R.id.cc_social_feed_reported).setVisibility(
                valuesModel.getFeedItem().getFlagIncludesYou() ? View.VISIBLE : View.GONE);

        ImageView avatar = (ImageView) itemView.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        if (!TextUtils.isEmpty(valuesModel.getActorAvatar())) {
            ImageLoader.loadImage(avatar, valuesModel.getActorAvatar());
        } else {
            // Clearing cancels any Glide load still pending on this recycled view, which could
            // otherwise replace the default avatar set next.
            GlideApp.with(avatar.getContext()).clear(avatar);
            avatar.setImageResource(R.drawable.default_avatar_round);
        }
        ImageView photo = (ImageView) itemView.findViewById(R.id.cc_social_feed_photo);
        // Visibility is set on every bind, so a row reused for a post without a photo hides the
        // earlier post's photo.
        photo.setVisibility(TextUtils.isEmpty(valuesModel.getImageUrl()) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(valuesModel.getImageUrl())) {
            ImageLoader.loadImage(photo, valuesModel.getImageUrl());
        }

        final FeedItem feedItem = valuesModel.getFeedItem();
        itemView.findViewById(R.id.cc_social_feed_post_options_menu).setOnClickListener(v -> {
            FeedItem.FeedItemObject object = feedItem.getObject();
            // A post whose feed item has no object sends a null oid; the request type here is
            // always typePost.
            new ActivityFeedPostOptionsRequestHandler().executeRequest(new ActivityFeedPostOptionRequest(
                    object != null ? object.getOid() : null, "typePost", feedItem, null));
        });
    }

    /**
     * Lets the post's comment count open its comments.
     */
    public void setCommentsNavigatable(final FeedItem feedItem) {
        itemView.findViewById(R.id.cc_social_feed_comments).setOnClickListener(v -> {
            // The tap does nothing once the activity has been collected.
            AppCompatActivity host = activity.get();
            if (host != null) {
                host.startActivity(new Intent(host, CommentListActivity.class).putExtra("feedItem", feedItem));
            }
        });
    }
}
