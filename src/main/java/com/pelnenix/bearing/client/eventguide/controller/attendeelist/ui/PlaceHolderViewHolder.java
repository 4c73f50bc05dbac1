/*
 * Wraps the attendee placeholder layout in a holder that has no fields and no bind step, giving a
 * view to positions drawn as placeholders.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

class PlaceHolderViewHolder extends RecyclerView.ViewHolder {

	private PlaceHolderViewHolder(View itemView) {
		super(itemView);
	}

	public static PlaceHolderViewHolder create(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_attendee_list_placeholder, parent, false);
		return new PlaceHolderViewHolder(view);
	}
}
