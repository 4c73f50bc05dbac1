/*
 * Supplies the notice row of the attendee list. It has no bind step and no fields; create inflates
 * the hint layout and tints its background.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

public class HiddenAttendeeNoticeViewHolder extends RecyclerView.ViewHolder {

	private HiddenAttendeeNoticeViewHolder(View itemView) {
		super(itemView);
	}


	public static HiddenAttendeeNoticeViewHolder create(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.attendee_list_hint, parent, false);

		// Tints the background with the navigation bar color at alpha 5 out of 255, so only a
		// faint wash of that color shows behind the hint.
		view.setBackgroundColor(ColorUtils.setAlphaComponent(view.getContext().getResources().getColor(R.color.app_navigation_bar_color), 5));

		return new HiddenAttendeeNoticeViewHolder(view);
	}
}
