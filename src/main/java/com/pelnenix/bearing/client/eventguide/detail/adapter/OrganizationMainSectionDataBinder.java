/*
 * Binds one OrganizationDetailMainSection into a single list row with a header image, a location
 * button, the organization name and an optional note/bookmark bar. The image is reloaded only when
 * its URL differs from the one last loaded, which is remembered in the binder's prevOrgImageURL
 * field. The location button has three states: its container is hidden when there is no location
 * name, the button is enabled and opens a map page when a location oid exists, and otherwise it is
 * shown disabled with grey-on-white styling. The button bar is shown only when OpenedEvent reports
 * MyStuff enabled, and its taps go to the section's callback with index 0 for note and 1 for
 * bookmark.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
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
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.glide.TintableTarget;

public class OrganizationMainSectionDataBinder extends RecyclerViewDataBinder<OrganizationMainSectionDataBinder.ViewHolder> {

    /**
     * May be null, in which case bindViewHolder returns without touching the row.
     */
    private final OrganizationDetailMainSection data;
    /**
     * The last image URL handed to the loader; it lives on the binder, not the holder, and is null
     * until the first load.
     */
    private String prevOrgImageURL;

    public OrganizationMainSectionDataBinder(RecyclerViewDataBindAdapter hostAdapter, OrganizationDetailMainSection data) {
        super(hostAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.view_organization_detail_main_section, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data == null) {
            return;
        }

        // Handle Main Image
        if (!TextUtils.isEmpty(data.getImageUrl()) && (prevOrgImageURL == null || !prevOrgImageURL.equals(data.getImageUrl()))) {
            prevOrgImageURL = data.getImageUrl();
            holder.mainImage.setVisibility(View.VISIBLE);

            // The image is tinted medium grey while it is pending and cross-fades in when it
            // loads.
            ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                    data.getImageUrl(), new ImageLoader.Options() {{
                        crossFade = true;
                    }});
        } else if (TextUtils.isEmpty(data.getImageUrl())) {
            holder.mainImage.setVisibility(View.GONE);
        }

        // Handle Button
        if (!TextUtils.isEmpty(data.getLocationName())) {
            holder.locationButton.setText(data.getLocationName());
            // An oid is needed to build the map URL, so without one the button only displays the
            // name and cannot be clicked.
            if(!TextUtils.isEmpty(data.getLocationOid())) {
                holder.locationButton.setEnabled(true);
                holder.locationButton.setStyledDrawableStart(R.color.list_section_header_text);
                holder.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = v.getContext();
                        // A view with no context cannot start an activity, so the click is
                        // dropped.
                        if(null == context) {
                            return;
                        }

                        // Launch Specific Map View
                        IntentBuilder intentBuilder = new IntentBuilder();
                        // The map URL is built from the location oid alone, with no table name.
                        String navigateUrlForIntent = NavigatorUrl.detailMapUrlWithTableNameAndOid(null, data.getLocationOid());
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), navigateUrlForIntent);
                        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from
                        // a non-Activity context, so the flag is added only in that case.
                        if (!(context instanceof Activity)) {
                            // Adding this flag if the Context isn't an Activity
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                });
            } else {
                Context context = holder.itemView.getContext();
                // Disabled styling: grey icon and text, a white fill and tint, and a dark bordered
                // background on the button's parent.
                holder.locationButton.setEnabled(false);
                holder.locationButton.setStyledDrawableStart(R.color.cc_medium_grey);
                ((View)holder.locationButton.getParent()).setBackgroundResource(R.drawable.bordered_rectangle_dark);
                holder.locationButton.setBackgroundColor(ContextCompat.getColor(context, R.color.cc_white));
                holder.locationButton.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.cc_white)));
                holder.locationButton.setTextColor(ContextCompat.getColor(context, R.color.cc_medium_grey));
            }
        } else {
            ((View)holder.locationButton.getParent()).setVisibility(View.GONE);
        }

        // Organization Name
        setupTextView(holder.name, data.getName());

        // Button Bar
        setupButtonBar(holder);
    }

    /**
     * Toggles visibility and sets up data for a TextView
     *
     * @param textView The TextView to setup
     * @param text The text to display, null or empty will hide the TextView
     */
    private void setupTextView(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupButtonBar(ViewHolder holder) {
        // A fresh OpenedEvent is read on every bind, and the divider and bar are always shown or
        // hidden together.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.buttonBar.setVisibility(View.VISIBLE);

            setupButtonBarNote(holder.noteButton);
            setupButtonBarBookmark(holder.bookmarkButton);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.buttonBar.setVisibility(View.GONE);
        }
    }

    private void setupButtonBarNote(StyledCustomToggleButton noteButton) {
        // The checked state comes from the data at bind time; the listener reads the callback at
        // click time, and a null callback makes the tap do nothing.
        noteButton.setCheckedState(data.hasNote());
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupButtonBarBookmark(StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());
        // The label is picked from the button's selected state after setCheckedState, choosing
        // between the bookmarked and bookmark strings.
        bookmarkButton.setText(bookmarkButton.getContext().getString(bookmarkButton.isSelected() ? R.string.detail_page_action_bar_bookmarked : R.string.detail_page_action_bar_bookmark));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    // Index 1 identifies the bookmark button to the callback, as 0 does the note
                    // button.
                    callback.bottomButtonClicked(1);
                }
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
        return 1;
    }

    /**
     * Views are looked up once per holder, so each bind works on cached references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        StyledMaterialButton locationButton;
        TextView name;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton bookmarkButton;
        public View divider;
        public View buttonBar;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainImage = (PendingImageLayout)itemView.findViewById(R.id.view_organization_detail_main_image);
            this.locationButton = (StyledMaterialButton)itemView.findViewById(R.id.view_organization_detail_main_location_button);
            this.name = (TextView)itemView.findViewById(R.id.view_organization_detail_main_title);
            this.noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            this.bookmarkButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            this.divider = itemView.findViewById(R.id.view_organization_detail_main_divider);
            this.buttonBar = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
        }
    }
}
