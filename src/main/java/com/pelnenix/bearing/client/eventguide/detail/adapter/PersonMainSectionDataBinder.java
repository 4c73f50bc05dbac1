/*
 * Binds one PersonDetailMainSection into a single list row with a photo or default avatar, the
 * name, job title and organization, and an optional note/bookmark bar. The choice between photo
 * and avatar is made only while both views are GONE; once either is shown, later binds of the same
 * holder leave the image area untouched. Each text field is hidden when its value is null or
 * empty. The button bar follows OpenedEvent's MyStuff flag, and taps reach the section's callback
 * with index 0 for note and 1 for bookmark.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

public class PersonMainSectionDataBinder extends RecyclerViewDataBinder<PersonMainSectionDataBinder.ViewHolder> {
    /**
     * Log tag used for the warning raised when image loading fails.
     */
    private static final String TAG = "PersonMainSectionDataBinder";
    /**
     * May be null, in which case bindViewHolder returns without binding anything.
     */
    private PersonDetailMainSection data;

    public PersonMainSectionDataBinder(RecyclerViewDataBindAdapter hostAdapter, PersonDetailMainSection data) {
        super(hostAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.view_person_detail_main_section, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data == null) {
            return;
        }
        // Handle Main Image
        if (holder.mainImage.getVisibility() == View.GONE && holder.defaultAvatar.getVisibility() == View.GONE) {
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                try {
                    // Visibility is switched before loading, so an IllegalArgumentException from
                    // the loader is only logged, and the main image stays VISIBLE with the default
                    // avatar GONE.
                    holder.mainImage.setVisibility(View.VISIBLE);
                    holder.defaultAvatar.setVisibility(View.GONE);
                    ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                            data.getImageUrl(), new ImageLoader.Options() {{
                                // The image cross-fades in once loaded and is tinted medium grey
                                // while pending.
                                crossFade = true;
                            }});
                } catch(IllegalArgumentException e) {
                    CCLogger.warn(TAG, "bindViewHolder: " + e.getMessage());
                }
            } else {
                // With no URL, the default avatar replaces the photo.
                holder.mainImage.setVisibility(View.GONE);
                holder.defaultAvatar.setVisibility(View.VISIBLE);
            }
        }
        // person name
        setupTextView(holder.name, data.getName());

        // person job title
        setupTextView(holder.jobTitle, data.getJobTitle());

        // person organization
        setupTextView(holder.organization, data.getOrganization());

        // A new OpenedEvent is read on every bind, and the button area and divider are shown or
        // hidden together.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.buttonArea.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);

            // Button Bar
            setupNoteButton(holder.noteButton);
            setupBookmarkButton(holder.bookmarkButton);
        } else {
            holder.buttonArea.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles visibility and sets up data for a TextView
     *
     * @param textView The TextView to setup
     * @param text The text to display, null or empty will hide the TextView
     */
    private void setupTextView(TextView textView, String text) {
        // TextUtils.isEmpty treats null and "" alike, so both hide the view.
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(StyledCustomToggleButton noteButton) {
        // The checked state is taken from the data at bind time, while the callback is read at
        // click time; a null callback makes the tap do nothing.
        noteButton.setCheckedState(data.hasNote());
        noteButton.setOnClickListener(view -> {
            final BasicDetailMainCallback callback = data.getDetailMainCallback();
            if (callback != null) {
                callback.bottomButtonClicked(0);
            }
        });
    }

    private void setupBookmarkButton(StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());
        // The label is picked from the button's selected state after setCheckedState, choosing
        // between the bookmarked and bookmark strings.
        bookmarkButton.setText(bookmarkButton.getContext().getString(bookmarkButton.isSelected() ? R.string.detail_page_action_bar_bookmarked : R.string.detail_page_action_bar_bookmark));
        bookmarkButton.setOnClickListener(view -> {
            final BasicDetailMainCallback callback = data.getDetailMainCallback();
            if (callback != null) {
                // Index 1 identifies the bookmark button to the callback, as 0 does the note
                // button.
                callback.bottomButtonClicked(1);
            }
        });
    }

    /**
     * We always want only 1 view to show up for this data binder, so number of items is fixed at 1.
     *
     * @return Returns 1
     */
    @Override
    public int getItemCount() {
        // Fixed at one row for this section.
        return 1;
    }

    /**
     * Views are looked up once per holder; defaultAvatar is a plain View because it only has its
     * visibility toggled.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        View defaultAvatar;
        TextView name;
        TextView jobTitle;
        TextView organization;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton bookmarkButton;
        public View divider;
        public View buttonArea;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainImage = (PendingImageLayout)itemView.findViewById(R.id.view_person_detail_main_image);
            this.defaultAvatar = itemView.findViewById(R.id.default_avatar);
            this.name = (TextView)itemView.findViewById(R.id.view_person_detail_name);
            this.jobTitle = (TextView)itemView.findViewById(R.id.view_person_detail_job_title);
            this.organization = (TextView)itemView.findViewById(R.id.view_person_detail_organization);
            this.divider = itemView.findViewById(R.id.view_person_detail_divider);
            this.buttonArea = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            this.noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            this.bookmarkButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
        }
    }

}
