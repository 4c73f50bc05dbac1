/*
 * Property-change callback that redraws its appointment detail fragment with the view model's
 * current appointment whenever the observed property changes.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.databinding.Observable;

class AppointmentDetailFragmentClosure extends Observable.OnPropertyChangedCallback {

    final AppointmentDetailFragment fragment;

    AppointmentDetailFragmentClosure(AppointmentDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPropertyChanged(Observable sender, int propertyId) {
        fragment.showAppointment(fragment.viewModel.getData());
    }
}
