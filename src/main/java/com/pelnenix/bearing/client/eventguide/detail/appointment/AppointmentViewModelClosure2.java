/*
 * Runs the appointment load as an AsyncTask. It sets the loading flag on the main thread, builds
 * the appointment from the view model's oid in the background, then clears the flag and publishes
 * the result.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;

/**
 * Loads the appointment of the view model from the database.
 */
class AppointmentViewModelClosure2 extends AsyncTask<Void, Void, Appointment> {

    private final AppointmentViewModel viewModel;

    AppointmentViewModelClosure2(AppointmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void onPreExecute() {
        viewModel.dataLoading.set(true);
    }

    @Override
    protected Appointment doInBackground(Void... params) {
        return viewModel.dataModel.createAppointment(viewModel.oid);
    }

    @Override
    protected void onPostExecute(Appointment appointment) {
        viewModel.dataLoading.set(false);
        // A null result gets no state listener but is still published, which clears any
        // appointment shown before.
        if (appointment != null) {
            appointment.appointmentState.addOnPropertyChangedCallback(viewModel.getAppointmentStateChangedCallback());
        }
        viewModel.appointment.set(appointment);
    }
}
