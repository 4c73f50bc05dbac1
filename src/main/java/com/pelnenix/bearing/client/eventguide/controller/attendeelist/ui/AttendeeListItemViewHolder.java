/*
 * Builds and fills one attendee row of a RecyclerView. create inflates the row layout, and the
 * constructor wires a click handler once per holder. bind, called for each position, stores the
 * item and sets the header, avatar and text views. The click handler reads the stored item when
 * the click happens, so it opens the detail screen for whichever attendee was bound last. Holders
 * are recycled, so bind sets visibility on every branch for the header, the avatar views and the
 * optional texts.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

class AttendeeListItemViewHolder extends RecyclerView.ViewHolder {

	public final PersonAvatarPendingImageLayout avatarLayout;
	public final TextView sectionHeader;
	public final View listItemContainer;

	public final TextView name;
	public final TextView title;
	public final TextView company;

	/**
	 * Last item passed to bind. It is null until the first bind, and clicks do nothing while it is
	 * null.
	 */
	private AttendeeListItem attendee;

	private AttendeeListItemViewHolder(View view) {
		super(view);

		avatarLayout = view.findViewById(R.id.list_item_async_image_layout);
		sectionHeader = view.findViewById(R.id.list_header_title);
		listItemContainer = view.findViewById(R.id.list_item_container);

		name = view.findViewById(R.id.cc_contactable_person_name);
		title = view.findViewById(R.id.cc_contactable_person_title);
		company = view.findViewById(R.id.cc_contactable_person_organization);

		listItemContainer.setOnClickListener(clickedView -> {
			if (attendee != null && !TextUtils.isEmpty(attendee.getOid())) {

				CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
				compassUriBuilder.encodedPath("nx://detail");
				compassUriBuilder.appendQueryParameter("tableName", "attendees");
				compassUriBuilder.appendQueryParameter("oid", attendee.getOid());

				IntentBuilder intentBuilder = new IntentBuilder();
				Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(clickedView.getContext(), compassUriBuilder.toString());

				clickedView.getContext().startActivity(intent);
			}
		});
	}

	/**
	 * The caller decides whether this row starts a section. When showHeader is true, a null or
	 * empty section header falls back to the "other" string resource.
	 */
	public void bind(AttendeeListItem attendee, boolean showHeader) {
		this.attendee = attendee;

		if (showHeader) {
			String headerTitle = attendee.getSectionHeader();
			if (TextUtils.isEmpty(headerTitle)) {
				headerTitle = itemView.getResources().getString(R.string.other);
			}
			sectionHeader.setText(headerTitle);
			sectionHeader.setVisibility(View.VISIBLE);
		} else {
			sectionHeader.setVisibility(View.GONE);
		}

		// Avatar image/initials handling
		String initials = attendee.getInitials();
		// The avatar is chosen in this order: the remote image when a URL exists, then the
		// initials text, then the bundled default avatar drawable. Each branch sets both the
		// initials view and the image view, so a recycled row never keeps the previous attendee's
		// mode.
		if (!TextUtils.isEmpty(attendee.getAvatarUrl())) {
			avatarLayout.getInitialsTextView().setVisibility(View.GONE);
			avatarLayout.getImageView().setVisibility(View.VISIBLE);
			// The default avatar is the placeholder while loading, and animation is off so
			// recycled rows don't flash when rebound.
			ImageLoader.loadImage(avatarLayout.getImageView(), attendee.getAvatarUrl(), new ImageLoader.Options() {
				{
					fitCenter = true;
					dontAnimate = true;
					placeHolderId = R.drawable.default_avatar_round;
				}
			});
		} else if (!TextUtils.isEmpty(initials)) {
			avatarLayout.getInitialsTextView().setText(initials);
			avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
			avatarLayout.getImageView().setVisibility(View.GONE);
		} else {
			avatarLayout.getInitialsTextView().setVisibility(View.GONE);
			avatarLayout.getImageView().setVisibility(View.VISIBLE);
			avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round);
		}


		name.setText(attendee.getOrderedDisplayName());
		setTextForTextView(attendee.getJobTitle(), title);
		setTextForTextView(attendee.getOrganization(), company);
	}

	/**
	 * Hides the view for null or empty text rather than leaving a blank line. Otherwise it sets
	 * the text and makes the view visible again, which a recycled row hidden earlier needs.
	 */
	private void setTextForTextView(String text, TextView textView) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Passing the parent with attachToRoot false lets the parent supply layout params, while
	 * RecyclerView adds the view itself.
	 */
	public static AttendeeListItemViewHolder create(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_attendee_list, parent, false);

		return new AttendeeListItemViewHolder(view);
	}
}
