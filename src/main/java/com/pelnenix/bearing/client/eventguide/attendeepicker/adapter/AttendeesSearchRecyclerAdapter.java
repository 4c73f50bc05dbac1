/*
 * Binds attendee rows from a cursor into data-bound list items. Each bind moves the cursor to the
 * position, copies that row into ContentValues, builds an Attendee from them and wraps it in an
 * AttendeeListItemViewModel. The shared picker view model is set as every row's click handler.
 * swapCursor replaces the data and redraws all rows, and a null cursor counts as zero items.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;

public class AttendeesSearchRecyclerAdapter
        extends RecyclerView.Adapter<AttendeesSearchRecyclerAdapter.ViewHolder> {
    Cursor cursor;
    String searchTerm;
    AttendeePickerViewModel viewModel;

    public AttendeesSearchRecyclerAdapter(Cursor cursor, AttendeePickerViewModel viewModel) {
        this.cursor = cursor;
        this.viewModel = viewModel;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AttendeesListItemBinding binding = AttendeesListItemBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The move must come first, because cursorRowToContentValues copies whatever row the
        // cursor is currently on.
        cursor.moveToPosition(position);
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);

        holder.bindViewHolder(new Attendee(values), viewModel);
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }


    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        // No difference between the old and new cursor is computed, so every visible row is
        // rebound.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        AttendeesListItemBinding binding;

        public ViewHolder(AttendeesListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bindViewHolder(Attendee item, AttendeePickerViewModel viewModel) {
            AttendeeListItemViewModel attendeeListItemViewModel = AttendeeListItemViewModel.newInstance(item);
            this.binding.setViewModel(attendeeListItemViewModel);
            // Every row gets the same picker view model, so clicks from any row reach one shared
            // selection.
            this.binding.setClickHandler(viewModel);
            this.binding.executePendingBindings();
        }
    }
}
