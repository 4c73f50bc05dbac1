/*
 * Holds the appointment shown on the detail screen as an observable field and loads it off the
 * main thread. It keeps the appointment across instance-state saves through a Parcelable bundle
 * entry. When the user's response state changes, it pushes the change into the model and to the
 * backend through MyScheduleHandler.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class AppointmentViewModel {
    String TAG = AppointmentViewModel.class.getSimpleName();
    final String oid;
    public ObservableField<Appointment> appointment = new ObservableField<>();
    public ObservableBoolean dataLoading = new ObservableBoolean(false);
    final AppointmentDataModel dataModel;
    private MyScheduleHandler handler = new MyScheduleHandler();

    public AppointmentViewModel(String oid, AppointmentDataModel dataModel) {
        this.oid = oid;
        this.dataModel = dataModel;
    }

    final Observable.OnPropertyChangedCallback getAppointmentStateChangedCallback() {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                updateAppointmentState(appointment.get().appointmentState.get());
            }
        };
    }

    /**
     * Starts a background load only when nothing is loaded yet or the caller asks to bypass the
     * loaded data. It runs on the thread-pool executor, so it does not queue behind other
     * AsyncTasks on the default serial executor.
     */
    public void loadData(boolean avoidCache) {
        if (appointment.get() == null || avoidCache) {
            new AppointmentViewModelClosure2(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The restored appointment gets the state callback attached again, so later state
            // changes on it still reach updateAppointmentState.
            appointment.set((Appointment) savedInstanceState.getParcelable("data"));
            if (appointment.get() != null) {
                appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
            }
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putParcelable("data", getData());
    }

    /**
     * Sets the state on the appointment and on the user's own attendee entry first, so the screen
     * updates at once, and then sends the change to the backend asynchronously. An appointment
     * must already be loaded.
     */
    public void updateAppointmentState(ScheduleItemInvitee.State state) {
        appointment.get().appointmentState.set(state);

        AppointmentAttendee self = appointment.get().getSelf();
        if (self != null) {
            self.appointmentState.set(state);
        }

        handler.updateInviteeAsync(
                oid,
                User.getInstance().getIdent(),
                state,
                TrackedParameterContext.ACTION_CONTEXT_DETAIL); //Asynchronously update appointment state on the backend
    }

    public Appointment getData() {
        return appointment != null ? appointment.get() : null;
    }

    public void deleteAppointment(Activity activity) {
        // The delete task gets the appointment oid as its single argument and the activity through
        // its constructor.
        new AppointmentViewModelClosure3(this, activity).execute(oid);
    }
}
