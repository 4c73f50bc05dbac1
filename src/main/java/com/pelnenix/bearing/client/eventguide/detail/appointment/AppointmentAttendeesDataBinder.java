/*
 * Adapts a list of appointment attendees to RecyclerView rows inside a
 * RecyclerViewDataBindAdapter. Each row is inflated from a generated data-binding class. On each
 * bind it gets a new AppointmentAttendeeViewModel and a flag telling the layout whether it is the
 * last row.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding;

import java.util.List;

public class AppointmentAttendeesDataBinder extends RecyclerViewDataBinder<AppointmentAttendeesDataBinder.ViewHolder> {

    /**
     * The list is held by reference, and the count and positions read it directly, so any change
     * to it shows only after the adapter is notified.
     */
    private List<AppointmentAttendee> attendees;

    public AppointmentAttendeesDataBinder(RecyclerViewDataBindAdapter adapter, List<AppointmentAttendee> attendees) {
        super(adapter);
        this.attendees = attendees;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        AppointmentDetailRowAttendeesBinding binding = AppointmentDetailRowAttendeesBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        AppointmentAttendee attendee = attendees.get(position);
        // Last-row test: with 3 attendees, position 2 gives 2 + 1 >= 3, which is true; positions 0
        // and 1 give false.
        holder.bindViewHolder(attendee, position + 1 >= getItemCount());
    }

    @Override
    public int getItemCount() {
        return attendees.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AppointmentDetailRowAttendeesBinding binding;

        public ViewHolder(AppointmentDetailRowAttendeesBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bindViewHolder(AppointmentAttendee attendee, boolean isLast) {
            AppointmentAttendeeViewModel viewModel = AppointmentAttendeeViewModel.newInstance(attendee);
            binding.setViewModel(viewModel);
            binding.setIsLastListItem(isLast);
            // Runs the bindings at once, so the row has its final content before RecyclerView
            // measures it rather than on the next frame.
            binding.executePendingBindings();
        }
    }
}
