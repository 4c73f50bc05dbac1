/*
 * Binds one session's head row from a prepared section model. Empty texts hide their views, and
 * location and parent become links only when their oid is present. The whole button and rating
 * area depends on whether the opened event has my-stuff enabled. Taps on the four buttons go by
 * index to whatever callback the model holds at tap time, and user rating changes are written to
 * the model and saved through a rating manager for the model's table and oid.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

/**
 * The head of a session's detail page: image, name, time, location and parent session (both open their pages),
 * track and code, the note, reminder, schedule and bookmark buttons (told to the section's callback), and the
 * user's rating of the session (saved as it is changed).
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder> {

    /**
     * Starts the linked pages, and is checked for an activity when a link is tapped.
     */
    private final Fragment fragment;
    private final SessionDetailMainSection data;

    public SessionMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, Fragment fragment, SessionDetailMainSection data) {
        super(adapter);
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_main_section, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            holder.mainImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                    data.getImageUrl(), new ImageLoader.Options());
        } else {
            holder.mainImage.setVisibility(View.GONE);
        }
        setText(holder.name, data.getSessionName());
        setText(holder.time, data.getTime());
        setText(holder.code, data.getCodeName());
        setText(holder.track, data.getTrackName());
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; "#3366CC", for example,
        // colours the track text, while an unparsable value throws and is caught below.
        if (!TextUtils.isEmpty(data.getTrackColor())) {
            try {
                holder.track.setTextColor(Color.parseColor(data.getTrackColor()));
            } catch (IllegalArgumentException ignored) {
                // not a colour: the default one stays
            }
        }
        // Without an oid the location is plain text with no tap action; with one it links to its
        // detail url in the "locations" table, and the parent session likewise links through
        // "activities".
        setLink(holder.location, data.getLocationName(), TextUtils.isEmpty(data.getLocationOid()) ? null
                : NavigatorUrl.detailUrlWithTableNameAndOid("locations", data.getLocationOid()));
        setLink(holder.parent, data.getParentName(), TextUtils.isEmpty(data.getParentOid()) ? null
                : NavigatorUrl.detailUrlWithTableNameAndOid("activities", data.getParentOid()));

        boolean myStuff = new OpenedEvent().isMyStuffEnabled();
        holder.buttonArea.setVisibility(myStuff ? View.VISIBLE : View.GONE);
        // With my-stuff disabled the area is hidden and none of the rating or button state below
        // is bound.
        if (!myStuff) {
            return;
        }
        // The listener is cleared first so that setting the stored rating does not reach a
        // listener left from an earlier bind of this recycled holder.
        holder.ratingBar.setOnRatingBarChangeListener(null);
        holder.ratingBar.setRating(data.getRating());
        holder.ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Only user changes to a rating above zero are kept; the value is truncated to an int,
            // so 3.5 stars is stored and saved as 3.
            if (fromUser && rating > 0) {
                data.setRating((int) rating);
                new RatingManager(data.getTableName(), data.getOid()).saveRating((int) rating, null);
            }
        });
        holder.reminderButton.setCheckedState(data.hasReminder());
        holder.bookmarkButton.setCheckedState(data.isBookmarked());
        holder.bookmarkButton.setText(data.isBookmarked() ? R.string.detail_page_action_bar_bookmarked : R.string.detail_page_action_bar_bookmark);
        AvailableAction action = data.getAvailableScheduleAction();
        // NO_AVAILABLE_ACTION hides the schedule button; REMOVE_FROM_SCHEDULE shows it checked
        // with the remove text, and any other action shows it unchecked with the add text.
        holder.scheduleButton.setVisibility(action == AvailableAction.NO_AVAILABLE_ACTION ? View.GONE : View.VISIBLE);
        holder.scheduleButton.setCheckedState(action == AvailableAction.REMOVE_FROM_SCHEDULE);
        holder.scheduleButton.setText(action == AvailableAction.REMOVE_FROM_SCHEDULE
                ? R.string.session_detail_remove_from_schedule : R.string.session_detail_add_to_schedule);
        holder.scheduleButton.setEnabled(data.isScheduleButtonEnabled());
        // The array order gives the callback indexes 0 note, 1 reminder, 2 schedule, 3 bookmark;
        // index 4 is never sent from here.
        StyledCustomToggleButton[] buttons = {holder.noteButton, holder.reminderButton, holder.scheduleButton, holder.bookmarkButton};
        for (int i = 0; i < buttons.length; i++) {
            final int which = i;
            buttons[i].setOnClickListener(v -> {
                // The callback is read at tap time, so one set on the model after binding is still
                // reached; with none set the tap does nothing.
                SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(which);
                }
            });
        }
    }

    private static void setText(TextView view, String text) {
        // Null or empty text hides the view, so absent fields take no space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    private void setLink(TextView view, String text, final String url) {
        setText(view, text);
        // A null url clears any listener left from an earlier bind; the activity check covers taps
        // after the fragment is detached.
        view.setOnClickListener(url == null ? null : v -> {
            if (fragment.getActivity() != null) {
                fragment.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(fragment.getActivity(), url));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The session head is always a single row.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final PendingImageLayout mainImage;
        final TextView name;
        final TextView time;
        final TextView location;
        final TextView parent;
        final TextView track;
        final TextView code;
        final View buttonArea;
        final StyledCustomToggleButton noteButton;
        final StyledCustomToggleButton reminderButton;
        final StyledCustomToggleButton scheduleButton;
        final StyledCustomToggleButton bookmarkButton;
        final RatingBar ratingBar;

        ViewHolder(View itemView) {
            super(itemView);
            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_session_detail_main_image);
            name = (TextView) itemView.findViewById(R.id.view_session_detail_name);
            time = (TextView) itemView.findViewById(R.id.view_session_detail_time);
            location = (TextView) itemView.findViewById(R.id.view_session_detail_location);
            parent = (TextView) itemView.findViewById(R.id.view_session_detail_parent);
            track = (TextView) itemView.findViewById(R.id.view_session_detail_track);
            code = (TextView) itemView.findViewById(R.id.view_session_detail_code);
            buttonArea = itemView.findViewById(R.id.view_session_detail_main_buttonbar);
            noteButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_note);
            reminderButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_reminder);
            scheduleButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_schedule);
            bookmarkButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_bookmark);
            ratingBar = (RatingBar) itemView.findViewById(R.id.view_session_detail_main_ratingbar);
        }
    }
}
