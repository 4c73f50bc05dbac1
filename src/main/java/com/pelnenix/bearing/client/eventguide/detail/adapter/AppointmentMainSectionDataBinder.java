/*
 * Supplies one row for a data-bound RecyclerView adapter, showing the main section of an
 * appointment detail page. The view model is built once in the constructor from the appointment.
 * Each bind hands that same instance to the generated binding of the inflated layout, so every
 * bind shows the same view model.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;

/**
 * Shows main section of appointment detail page.
 */
public class AppointmentMainSectionDataBinder extends
        RecyclerViewDataBinder<AppointmentMainSectionDataBinder.ViewHolder> {

    private AppointmentDetailMainSectionViewModel viewModel;

    public AppointmentMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, Appointment appointment) {
        super(adapter);

        // Built once per binder; rebinding reuses this instance instead of building a new one.
        viewModel = AppointmentDetailMainSectionViewModel.newInstance(appointment);
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        ViewAppointmentDetailMainSectionBinding binding = ViewAppointmentDetailMainSectionBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);

        return new ViewHolder(binding);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bindViewHolder(viewModel);
    }

    @Override
    public int getItemCount() {
        // This section always has exactly one row.
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewAppointmentDetailMainSectionBinding binding;

        public ViewHolder(ViewAppointmentDetailMainSectionBinding binding) {
            super(binding.getRoot());

            this.binding = binding;
        }

        public void bindViewHolder(AppointmentDetailMainSectionViewModel viewModel) {
            binding.setViewModel(viewModel);
            // Applies the bindings now rather than on the next frame, so the row already holds its
            // data when RecyclerView measures it.
            binding.executePendingBindings();
        }

    }
}
