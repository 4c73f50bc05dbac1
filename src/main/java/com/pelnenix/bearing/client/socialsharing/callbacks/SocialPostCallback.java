/*
 * Reacts to each stage of a social-post HTTP request with toasts, a feed refresh broadcast and
 * achievement triggers. A single hasExceededThreshold flag links the stages: the delayed pending
 * toast sets it when it fires, and a later success or upload-timeout error also sets it. As a
 * result, the pending toast is suppressed if the request ended first. Both delays come from
 * integer resources that are read once, when the class loads.
 */
package com.pelnenix.bearing.client.socialsharing.callbacks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callback for handling a successful social post or a failed post. Displays different toasts
 * based on conditions
 */
public class SocialPostCallback implements HttpClientResultCallback {

    private static final String TAG = "SocialPostCallback";
    private static final int THRESHOLD = ApplicationDelegate.getContext()
            .getResources().getInteger(R.integer.social_post_callback_threshold);
    private static final int WAIT_FOR_POST_TO_APPEAR = ApplicationDelegate.getContext().getResources()
            .getInteger(R.integer.social_post_callback_wait_for_post_to_appear);

    /**
     * Set once the pending toast has shown or the request has ended, and never cleared afterwards,
     * so each instance tracks a single request.
     */
    private AtomicBoolean hasExceededThreshold = new AtomicBoolean(false);
    private boolean hasPhoto;

    public SocialPostCallback(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    @Override
    public void didStartRequest() {
        displayInProgressStatus();
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object results) {
        displaySuccessfulStatus();
        refreshActivityFeed();
        triggerAchievement();
    }

    @Override
    public void didFinishWithError(HubError error) {
        displayErrorStatus(error);
    }

    private void displayInProgressStatus() {
        // Shows the pending toast only if nothing has set the flag by the end of the THRESHOLD
        // delay; a request that succeeds before then leaves the toast unshown.
        ThreadUtil.runOnMainThreadDelayed(() -> {
            if(!hasExceededThreshold.get()) {
                Toast.makeText(ApplicationDelegate.getContext(), R.string.activity_feed_notifications_post_pending, Toast.LENGTH_SHORT).show();
                hasExceededThreshold.set(true);
            }
        }, THRESHOLD);
    }

    private void displayErrorStatus(HubError error) {
        CCLogger.error(TAG, "didFinishWithError", "Photo upload failed " + error);
        // Only upload timeouts show a toast and mark the request as ended; other errors are just
        // logged, so a pending toast may still appear for them.
        if (error.getStatusCode() == HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT) {
            hasExceededThreshold.set(true);
            ThreadUtil.runOnMainThread(() -> Toast.makeText(ApplicationDelegate.getContext(),
                    R.string.compass_hub_handler_message_image_upload_failed, Toast.LENGTH_SHORT).show());
        }
    }

    private void displaySuccessfulStatus() {
        // If the post has taken longer than the threshold, wait before announcing it as shared
        ThreadUtil.runOnMainThreadDelayed(() -> Toast.makeText(ApplicationDelegate.getContext(),
                R.string.activity_feed_notifications_post_shared, Toast.LENGTH_SHORT).show(),
                hasExceededThreshold.get() ? WAIT_FOR_POST_TO_APPEAR : 0);

        // Set after the delay is chosen, so the delay still reflects whether the pending toast
        // already showed, while a pending toast that has not fired yet is suppressed.
        hasExceededThreshold.set(true);
    }

    private void refreshActivityFeed() {
        Intent intent = new Intent("com.pelnenix.socialPostShared");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private void triggerAchievement() {
        // Every successful post triggers the social-share action, and a post with a photo also
        // triggers the photo action.
        BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.SOCIAL_SHARE);
        if (hasPhoto) {
            BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.ACTIVITY_FEED_POST_PHOTO);
        }
    }
}
