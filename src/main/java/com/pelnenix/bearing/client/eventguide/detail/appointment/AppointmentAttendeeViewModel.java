/*
 * Wraps one appointment attendee for data-bound list rows, and offers static helpers that set an
 * avatar view, an invitation-state label and a text visibility from plain values. The avatar
 * helper picks one of three looks from the inputs it gets: a remote image, initials, or the
 * bundled default picture. Tapping a row calls showDetailPage, which turns the attendee's detail
 * URL into an intent through IntentBuilder and starts it from the view's own context.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

public class AppointmentAttendeeViewModel {

    /**
     * Set only by newInstance; showDetailPage reads it without a null check, so a view model must
     * always be made through newInstance with a real attendee.
     */
    public AppointmentAttendee attendee;

    public static AppointmentAttendeeViewModel newInstance(AppointmentAttendee attendee) {
        AppointmentAttendeeViewModel attendeeViewModel = new AppointmentAttendeeViewModel();
        attendeeViewModel.attendee = attendee;
        return attendeeViewModel;
    }

    /**
     * Precedence: a non-empty avatarUrl wins even when initials are also given; initials are used
     * only when the URL is null or empty; with both empty the default round avatar is shown. Every
     * branch sets all three child views, so a recycled layout keeps nothing from its previous
     * bind.
     */
    public static void loadAvatarImage(PersonAvatarPendingImageLayout personAvatarPendingImageLayout, String avatarUrl, String initials) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            personAvatarPendingImageLayout.getInitialsTextView().setVisibility(View.GONE);
            // The progress bar is shown while the image loads asynchronously; this method does not
            // hide it again once the load has started.
            personAvatarPendingImageLayout.getProgressBar().setVisibility(View.VISIBLE);
            personAvatarPendingImageLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(
                    new TintableTarget(
                        personAvatarPendingImageLayout.getImageView(),
                        false,
                        R.color.cc_medium_grey),
                    avatarUrl,
                    new ImageLoader.Options() {{
                        // Cross-fade is the only loader option set for this load.
                        crossFade = true;
                    }});
        } else if (!TextUtils.isEmpty(initials)) {
            personAvatarPendingImageLayout.getInitialsTextView().setText(initials);
            personAvatarPendingImageLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            personAvatarPendingImageLayout.getProgressBar().setVisibility(View.GONE);
            personAvatarPendingImageLayout.getImageView().setVisibility(View.GONE);
        } else {
            personAvatarPendingImageLayout.getInitialsTextView().setVisibility(View.GONE);
            personAvatarPendingImageLayout.getProgressBar().setVisibility(View.GONE);
            personAvatarPendingImageLayout.getImageView().setVisibility(View.VISIBLE);
            personAvatarPendingImageLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
        }
    }

    /**
     * A null state hides the label completely. Any other state ends with the label visible, after
     * the text and a left-side icon are set for ACCEPTED, PENDING or DECLINED.
     */
    public static void loadAppointmentState(TextView stateTextView, ScheduleItemInvitee.State appointmentState) {
        if (appointmentState == null) {
            stateTextView.setVisibility(View.GONE);
            return;
        }

        switch (appointmentState) {
            case ACCEPTED:
                stateTextView.setText(R.string.universal_accepted);
                stateTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_accepted, 0, 0, 0);
                break;
            case PENDING:
                stateTextView.setText(R.string.universal_pending);
                stateTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pending, 0, 0, 0);
                break;
            case DECLINED:
                stateTextView.setText(R.string.universal_declined);
                stateTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_declined, 0, 0, 0);
                break;
            // Any other enum value keeps whatever text and icon the view already had, yet still
            // makes it visible below.
            default: //Do Nothing
        }
        stateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns GONE for null or empty text, such as a missing job title, and VISIBLE otherwise, so
     * it can be used in a binding expression for a TextView's visibility.
     */
    public int getTextViewVisibility(String text) {
        if (TextUtils.isEmpty(text)) {
            return View.GONE;
        }
        return View.VISIBLE;
    }

    public void showDetailPage(View view) {
        // AppointmentDataModel sets a detail URL only for visible attendees, so tapping a hidden
        // or unsynced attendee does nothing.
        if (TextUtils.isEmpty(attendee.getDetailUrl())) {
            return;
        }

        Context context = view.getContext();

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, attendee.getDetailUrl());

        // Starting an activity from a context that is not an Activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK, or Android throws an exception.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }
}
