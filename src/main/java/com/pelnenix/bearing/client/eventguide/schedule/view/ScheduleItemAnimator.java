/*
 * Animates schedule list rows whose toggle state changes in place. It records each row's toggle,
 * spinner and pill state before and after a change. When a pending-reservation spinner disappears,
 * it keeps the old look until the spinner has been visible for about 700 ms, then applies the new
 * state at once. Running animators are tracked per view holder so that isRunning, endAnimation and
 * endAnimations can see and cancel them.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.view.PillView;

public class ScheduleItemAnimator extends DefaultItemAnimator {

    /**
     * Holds one timing animator per view holder. An entry is removed when its animator ends, and
     * cancelling also triggers that end.
     */
    private ArrayMap<RecyclerView.ViewHolder, Animator> animatorMap = new ArrayMap<>();

    @Override
    public boolean animateChange(final RecyclerView.ViewHolder oldHolder, final RecyclerView.ViewHolder newHolder,
                                 final RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                                 final RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {

        if (oldHolder != newHolder) {
            // Different holders: fall back to the default change animation
            return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
        }
        // Same-holder changes reach this point only because canReuseUpdatedViewHolder returns
        // true. The casts assume the holder is a ScheduleListItemViewHolder and that both infos
        // come from obtainHolderInfo.
        final ScheduleListItemViewHolder viewHolder = (ScheduleListItemViewHolder) newHolder;
        boolean previousSelection = ((ScheduleToggleInfo) preInfo).isSelected;
        boolean isSelected = ((ScheduleToggleInfo) postInfo).isSelected;

        // True only when the spinner was visible before the change and is not visible after it.
        boolean playAnimationFromPendingSpinner =
            (((ScheduleToggleInfo) preInfo).visibilityOfPendingSpinner == View.VISIBLE) &&
                (((ScheduleToggleInfo) postInfo).visibilityOfPendingSpinner != View.VISIBLE);

        if (ApplicationSettings.isFeatureEnabled("session_capacity")) {

            // Cancelling a running animator for this holder fires its end callback. That callback
            // applies the old animator's post state and clears its map entry before the new
            // animator is set up.
            if (animatorMap.get(viewHolder) != null) {
                // End the animation if there is one in process right now
                animatorMap.get(viewHolder).cancel();
            }

            if (playAnimationFromPendingSpinner) {
                // The value animator drives nothing visible; it serves only as a timer with start
                // and end callbacks.
                Animator animator = ValueAnimator.ofInt(0, 1);
                // The duration is whatever remains of 700 ms since the spinner started. A spinner
                // started 300 ms ago gives 400 ms, while one started 900 ms ago gives max(-200, 0)
                // = 0.
                animator.setDuration(
                    Math.max(700 - (System.currentTimeMillis() -
                        ((ScheduleToggleInfo) preInfo).pendingSpinnerAnimationStartTime), 0));
                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Override any bind settings done while processing view holder
                        viewHolder.scheduleToggle.setVisibility(((ScheduleToggleInfo) preInfo).visibilityOfToggle);
                        viewHolder.scheduleToggle.setState(((ScheduleToggleInfo) preInfo).isSelected);
                        viewHolder.pendingReservation
                            .setVisibility(((ScheduleToggleInfo) preInfo).visibilityOfPendingSpinner);
                        viewHolder.scheduleItemPill.setPillState(((ScheduleToggleInfo) preInfo).pillState);
                        // Only show all changes after the animation is completed
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Set all changes for the views at the end of the animation
                        viewHolder.scheduleToggle.setVisibility(((ScheduleToggleInfo) postInfo).visibilityOfToggle);
                        viewHolder.pendingReservation
                            .setVisibility(((ScheduleToggleInfo) postInfo).visibilityOfPendingSpinner);
                        viewHolder.scheduleToggle.setState(((ScheduleToggleInfo) postInfo).isSelected, true);
                        viewHolder.scheduleItemPill.setPillState(((ScheduleToggleInfo) postInfo).pillState);
                        // RecyclerView expects every change this animator handles to be reported
                        // finished.
                        dispatchAnimationFinished(viewHolder);
                        animatorMap.remove(viewHolder);

                    }
                });
                animatorMap.put(viewHolder, animator);
                animator.start();
                // Returning true tells RecyclerView that this animator will report completion
                // itself through dispatchAnimationFinished.
                return true;
            }
        }
        // When the row goes from not selected to selected, this plays the toggle's own animation
        // and then still falls back to the default change animation.
        if (!previousSelection && isSelected) {
            // Adds animation to schedule toggle button
            viewHolder.scheduleToggle.setState(isSelected, true);
        }

        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    @Override
    public boolean isRunning() {
        // Also counts the custom animators, so a pending timed delay keeps the animator reported
        // as running.
        return super.isRunning() || !animatorMap.isEmpty();
    }

    @Override
    public ItemHolderInfo obtainHolderInfo() {
        return new ScheduleToggleInfo();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
        Animator animator = animatorMap.get(item);
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        if (!animatorMap.isEmpty()) {
            // Iterates backwards because each cancel fires onAnimationEnd, which removes that
            // entry from the map and would shift the indices of later entries.
            for (int i = animatorMap.size() - 1; i >= 0; i--) {
                if (animatorMap.valueAt(i) != null) {
                    animatorMap.valueAt(i).cancel();
                }
            }
        }
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // Lets the same holder be passed as both old and new to animateChange, which the timed
        // spinner path depends on.
        return true;
    }

    /**
     * Snapshot of the row's views taken before and after a change. Holders of any other type leave
     * every field at its default value.
     */
    private class ScheduleToggleInfo extends RecyclerView.ItemAnimator.ItemHolderInfo {
        PillView.PillState pillState;
        boolean isSelected;
        int visibilityOfToggle;
        int visibilityOfPendingSpinner;
        long pendingSpinnerAnimationStartTime;

        @Override
        public ItemHolderInfo setFrom(RecyclerView.ViewHolder holder, int flags) {
            if (holder instanceof ScheduleListItemViewHolder) {
                pillState = ((ScheduleListItemViewHolder) holder).scheduleItemPill.getPillState();
                isSelected = ((ScheduleListItemViewHolder) holder).scheduleToggle.isSelected();
                visibilityOfToggle = ((ScheduleListItemViewHolder) holder).scheduleToggle.getVisibility();
                visibilityOfPendingSpinner = ((ScheduleListItemViewHolder) holder).pendingReservation.getVisibility();
                pendingSpinnerAnimationStartTime = ((ScheduleListItemViewHolder) holder).pendingReservation
                    .getAnimationStartTime();
            }
            return super.setFrom(holder, flags);
        }
    }
}
