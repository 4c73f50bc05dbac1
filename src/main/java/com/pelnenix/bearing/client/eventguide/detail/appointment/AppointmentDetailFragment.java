/*
 * Shows one appointment through an AppointmentViewModel built in onCreate from the "oid" argument.
 * The view model is restored from saved state and reloaded on every onStart. Changes to its
 * appointment property are observed by an AppointmentDetailFragmentClosure that holds this
 * fragment. showAppointment fills the data-bound head section and the attendees list. The options
 * menu reads the same view model and offers editing and deleting only for an editable appointment;
 * accepting or declining goes back to the view model.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;

import java.util.Collections;

/**
 * The detail page of an appointment (a schedule item, argument "oid"): its head, its attendees with their answers;
 * an invitee accepts or declines it here, its editor edits or deletes it.
 */
public class AppointmentDetailFragment extends Fragment {

    AppointmentViewModel viewModel;
    private ViewAppointmentDetailMainSectionBinding mainSection;
    private RecyclerView attendeesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A missing arguments bundle gives a null oid, which is passed on unchanged.
        viewModel = new AppointmentViewModel(getArguments() != null ? getArguments().getString("oid") : null, new AppointmentDataModel());
        viewModel.restoreState(savedInstanceState);
        // Registered in onCreate, not in onCreateView, so the listener is added once per fragment
        // instance and not again each time the view is recreated.
        viewModel.appointment.addOnPropertyChangedCallback(new AppointmentDetailFragmentClosure(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_appointment_detail, container, false);
        mainSection = ViewAppointmentDetailMainSectionBinding.inflate(inflater,
                (ViewGroup) view.findViewById(R.id.appointment_detail_main_section), true);
        attendeesList = (RecyclerView) view.findViewById(R.id.appointment_detail_attendees);
        attendeesList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including when this fragment returns from the edit screen started
        // below.
        viewModel.loadData(true);
    }

    void showAppointment(Appointment appointment) {
        // The appointment can arrive before onCreateView has made the bindings, or arrive as null;
        // in either case nothing is shown.
        if (mainSection == null || appointment == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().setTitle(appointment.getName());
            // Rebuilds the menu so that onCreateOptionsMenu sees the loaded appointment and its
            // editable flag.
            getActivity().invalidateOptionsMenu();
        }
        // This anonymous subclass replaces the base class's handlers, which only set the
        // appointment's state, so that an answer goes through the view model's
        // updateAppointmentState instead.
        AppointmentDetailMainSectionViewModel section = new AppointmentDetailMainSectionViewModel() {
            @Override
            public void acceptAppointment(Context context) {
                viewModel.updateAppointmentState(ScheduleItemInvitee.State.ACCEPTED);
            }

            @Override
            public void declineAppointment(Context context) {
                viewModel.updateAppointmentState(ScheduleItemInvitee.State.DECLINED);
            }
        };
        section.appointment = appointment;
        mainSection.setViewModel(section);
        // Applies the binding at once rather than on a later frame, so the head shows this
        // appointment as soon as the method returns.
        mainSection.executePendingBindings();

        // A new adapter is made on every call, so the attendee list is replaced, not updated in
        // place.
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        adapter.addAllBinder(Collections.singletonList(new AppointmentAttendeesDataBinder(adapter, appointment.getAttendees())));
        attendeesList.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Appointment appointment = viewModel.getData();
        // Without data, or for an appointment that is not editable, no items are added, so edit
        // and delete appear only once an editable appointment has loaded.
        if (appointment != null && appointment.isEditable()) {
            inflater.inflate(R.menu.appointment_detail, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Appointment appointment = viewModel.getData();
        // Before the data has loaded, none of this fragment's actions are handled.
        if (appointment == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.action_edit_appointment) {
            Intent intent = EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent(), appointment.getAppointmentType())
                    .scheduleItem(appointment.getOid())
                    .title(appointment.getName())
                    .build(getContext());
            // The builder can return null; then nothing starts, but the tap still counts as
            // handled.
            if (intent != null) {
                startActivityForResult(intent, 121);
            }
            return true;
        } else if (item.getItemId() == R.id.action_delete_appointment) {
            viewModel.deleteAppointment(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, so the view model gets back what it saved here.
        viewModel.saveInstanceState(outState);
    }
}
