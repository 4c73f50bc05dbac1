/*
 * Holds the views of one comment row and fills them from a ShareComment. The constructor only
 * stores the activity, the root view and the comment. bindWidgets must run first, because it looks
 * up the child views that every setter and listener uses. It then populates name, avatar, elapsed
 * time and body, and wires the options menu and attendee clicks. The click listeners read the
 * shareComment field and the activity when the click happens, not when they are bound.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * attendee avatar
 * attendee name
 * time elapsed
 * body
 */
public class ShareCommentViewHolder {

    /**
     * Held weakly, so getActivity returns null once the activity has been collected.
     * setAttendeeAvatar checks for this.
     */
    private final WeakReference<FragmentActivity> activity;
    private final View view;
    /**
     * setShareComment changes what later clicks act on, but it does not redraw the text already
     * shown.
     */
    public ShareComment shareComment;

    public LinearLayout container;
    public ImageView attendeeAvatar;
    public TextView attendeeName;
    public TextView elapsedTime;
    public TextView postText;

    public ImageView postOptionsMenu;

    public ShareCommentViewHolder(FragmentActivity activity, View view, ShareComment shareComment) {
        this.activity = new WeakReference<>(activity);
        this.view = view;
        this.shareComment = shareComment;
    }

    /**
     * The setters dereference the view fields assigned here, so this must run before any of them.
     */
    public void bindWidgets() {
        final View v = getView();

        container = (LinearLayout) v.findViewById(R.id.cc_social_feed_bottom_card);
        attendeeName = (TextView) v.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) v.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        elapsedTime = (TextView) v.findViewById(R.id.cc_social_feed_time_elapsed);
        postText = (TextView) v.findViewById(R.id.cc_social_feed_caption);
        // Sets the four views visible whatever state the inflated layout left them in.
        attendeeName.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        elapsedTime.setVisibility(View.VISIBLE);
        postText.setVisibility(View.VISIBLE);

        postOptionsMenu = (ImageView)v.findViewById(R.id.cc_social_feed_post_options_menu);

        loadPostOptionsMenu();

        setAttendeeName(shareComment.getContactName());
        setAttendeeAvatar(shareComment.getContactAvatar());
        bindAttendeeClick(attendeeAvatar);
        bindAttendeeClick(attendeeName);
        // The createdAt string is parsed to a Date and formatted once. The text does not update as
        // time passes.
        setElapsedTime(DateUtility.stringToDate(shareComment.getCreatedAt()));
        setPostText(shareComment.getBody());
    }

    private void loadPostOptionsMenu() {
        postOptionsMenu.setVisibility(View.VISIBLE);
        // The request is tagged "typeComment" and carries the comment as it stands at click time.
        postOptionsMenu.setOnClickListener(v -> {
            final ActivityFeedPostOptionRequest request =
                    new ActivityFeedPostOptionRequest(shareComment.getOid(),
                            "typeComment", shareComment, null);
            new ActivityFeedPostOptionsRequestHandler().executeRequest(request);
        });
    }

    private void bindAttendeeClick(View clickView) {
        clickView.setEnabled(true);
        // Both the avatar and the name get this listener.
        clickView.setOnClickListener(v ->
                navigateToAttendee(shareComment, getActivity()));
    }

    public FragmentActivity getActivity() {
        return this.activity.get();
    }

    public View getView() {
        return view;
    }

    public void setAttendeeName(String attendeeName) {
        this.attendeeName.setText(attendeeName);
    }

    public void setAttendeeAvatar(String url) {
        // Skips image loading when the activity is gone or finishing.
        if( getActivity() == null || getActivity().isFinishing() ) {
            return;
        }

        // The double-brace initializer is an anonymous Options subclass. It skips the memory cache
        // and caches only the source data on disk.
        ImageLoader.loadImage(attendeeAvatar, url, new ImageLoader.Options() {{
            this.skipMemoryCache = true;
            this.diskCacheStrategy = DiskCacheStrategy.DATA;
        }});
    }

    public void setElapsedTime(Date createdAt) {
        final String elapsedTime = DateUtility.getElapsedTimeInSmartFormat(createdAt);
        this.elapsedTime.setText(elapsedTime);
    }

    public void setPostText(String body) {
        postText.setText(body);
    }

    public void setShareComment(ShareComment shareComment) {
        this.shareComment = shareComment;
    }

    /**
     * A null comment, or a host that is not a CommentListActivity, makes the click do nothing.
     */
    private void navigateToAttendee(ShareComment shareComment, FragmentActivity activity) {
        if (shareComment == null) {
            return;
        }

        if (activity instanceof CommentListActivity) {
            NavigationHelper.navigateToAttendee(shareComment.getContactIdent(), activity);
        }
    }
}
