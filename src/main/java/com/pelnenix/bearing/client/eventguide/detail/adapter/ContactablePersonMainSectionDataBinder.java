/*
 * Binds the single header row of a person's detail page to a ContactablePersonDetailMainSection.
 * bindViewHolder fills the name, job title and company rows. It then picks one of three avatar
 * modes and shows or hides a warning line. When the opened event has the MyStuff feature on, it
 * also sets up four action buttons. Every button forwards its click to the section's callback as
 * bottomButtonClicked with a fixed index: 0 note, 1 message, 2 contact and 3 meeting. The click
 * path re-reads the callback from the data on each click, so a callback set after binding is still
 * reached.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

public class ContactablePersonMainSectionDataBinder extends RecyclerViewDataBinder<ContactablePersonMainSectionDataBinder.ViewHolder> {

    /**
     * The section model for the row; it is the only data the binder reads, and every setup helper
     * below dereferences it.
     */
    private ContactablePersonDetailMainSection data;

    public ContactablePersonMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, ContactablePersonDetailMainSection data) {
        super(adapter);

        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_attendee_detail_main_section, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // With no section nothing is bound, and the inflated layout keeps its default state.
        if (data == null) return;

        setupTextView(holder.name, data.getName());
        setupTextView(holder.title, data.getJobTitle());
        setupTextView(holder.company, data.getCompany());

        // An image URL wins over initials. The progress bar is shown while the image loads, and
        // the loader draws into a TintableTarget with crossfade on. When there is no URL the
        // initials are shown instead, and with neither the round default avatar drawable is used.
        if(!TextUtils.isEmpty(data.getImageUrl())){
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(new TintableTarget(holder.avatarLayout.getImageView(), false, R.color.cc_medium_grey), data.getImageUrl(), new ImageLoader.Options() {{
                crossFade = true;
            }});
        } else if(!TextUtils.isEmpty(getData().getInitials())){
            holder.avatarLayout.getInitialsTextView().setText(getData().getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        } else {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
        }

        // A warning resource of 0 means no warning. Any other value is passed to setText as a
        // string resource id.
        if(data.getWarningTextRes() == 0){
            holder.inactiveState.setVisibility(View.GONE);
        } else {
            holder.inactiveState.setVisibility(View.VISIBLE);
            holder.inactiveState.setText(data.getWarningTextRes());
        }

        // A fresh OpenedEvent is created on each bind to decide whether the divider and the whole
        // button bar appear at all.
        final OpenedEvent openedEvent = new OpenedEvent();
        if(openedEvent.isMyStuffEnabled()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.mainButtonbar.setVisibility(View.VISIBLE);
            setupNoteButton(holder.noteButton);
            setupMessageButton(holder.messageButton);
            setupContactButton(holder.contactButton);
            setupMeetingButton(holder.meetingButton);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.mainButtonbar.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // The section is always exactly one row, whatever the data.
        return 1;
    }

    /**
     * An empty or null text hides its row instead of leaving a blank line.
     */
    private void setupTextView(TextView tv, String text) {
        if (!TextUtils.isEmpty(text)) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other buttons, the note button is never hidden. Its filled state comes from the
     * model, and it reports index 0 straight to the callback when one is set.
     */
    private void setupNoteButton(StyledCustomToggleButton button){
        button.setCheckedState(data.shouldFillNoteButton());
        //Note icon is always added on contact person details main section
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactablePersonDetailMainCallback callback = data.getCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupMessageButton(StyledCustomToggleButton button){
        button.setCheckedState(data.shouldFillMessagingIcon());

        // The checked state is set before the visibility check, so it is applied even when the
        // button ends up hidden.
        if(!data.shouldAddMessagingIcon()){
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackToMain(1);
                }
            });
        }
    }

    /**
     * The button is first reset to unchecked and not clickable. Only state 1 attaches a listener,
     * and on Android that makes the view clickable again. States 2 and 3 only restyle it, so they
     * stay inert. A value outside 0 to 3 leaves the reset state as it is.
     */
    private void setupContactButton(StyledCustomToggleButton button){
        button.setCheckedState(false);
        button.setClickable(false);
        switch (data.getContactButtonState()) {
            case 0: // hidden
                button.setVisibility(View.GONE);
                break;
            case 1: // can add contact
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbackToMain(2);
                    }
                });
                break;
            // The pending state swaps in its own label, text colour and top drawable, but leaves
            // the button unchecked.
            case 2: // contact request pending
                button.setText(button.getContext().getString(R.string.detail_page_action_bar_pending_contact));
                button.setTextColor(ContextCompat.getColor(button.getContext(), R.color.session_detail_checked_in_text));
                button.setCompoundDrawablesWithIntrinsicBounds(null, button.getContext().getDrawable(R.drawable.icon_contact_pending), null, null);
                break;
            // The accepted state is the only case that shows the button as checked.
            case 3: // contact accepted
                button.setText(button.getContext().getString(R.string.detail_page_action_bar_connected_contact));
                button.setCompoundDrawablesWithIntrinsicBounds(null, button.getContext().getDrawable(R.drawable.icon_contact_accepted), null, null);
                button.setCheckedState(true);
                break;
        }
    }

    private void setupMeetingButton(StyledCustomToggleButton button){
        button.setCheckedState(false);
        if(!data.shouldAddMeetingIcon()){
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackToMain(3);
                }
            });
        }
    }

    /**
     * Shared by the message, contact and meeting buttons. A null callback makes the click a no-op.
     */
    private void callbackToMain(int index) {
        ContactablePersonDetailMainCallback callback = data.getCallback();
        if (callback != null) {
            callback.bottomButtonClicked(index);
        }
    }

    public ContactablePersonDetailMainSection getData() {
        return data;
    }

    /**
     * Holds the views looked up once from view_attendee_detail_main_section, so binding does no
     * further findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView name;
        TextView company;
        TextView title;
        TextView inactiveState;

        PersonAvatarPendingImageLayout avatarLayout;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton messageButton;
        StyledCustomToggleButton contactButton;
        StyledCustomToggleButton meetingButton;

        public View divider;
        public LinearLayout mainButtonbar;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.view_attendee_detail_name);
            company = (TextView) itemView.findViewById(R.id.view_attendee_detail_company);
            title = (TextView) itemView.findViewById(R.id.view_attendee_detail_job_title);
            inactiveState = (TextView) itemView.findViewById(R.id.view_attendee_inactive_state);
            avatarLayout = (PersonAvatarPendingImageLayout) itemView.findViewById(R.id.view_attendee_detail_avatar_container);

            noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_attendee_detail_buttonbar_note);
            messageButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_attendee_detail_buttonbar_message);
            contactButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_attendee_detail_buttonbar_contact);
            meetingButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_attendee_detail_buttonbar_meeting);
            divider = itemView.findViewById(R.id.view_attendee_divider);
            mainButtonbar = (LinearLayout) itemView.findViewById(R.id.view_attendee_detail_main_buttonbar);
        }
    }
}
