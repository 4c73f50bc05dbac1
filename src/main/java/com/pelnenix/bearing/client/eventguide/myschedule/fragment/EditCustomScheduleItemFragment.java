/*
 * Sets up the edit form's view model with the schedule item and its attendees, then binds the view
 * model to the layout. The item comes from saved state, or else from the database by the "oid"
 * argument, or else is a new one. Two attendee lists are kept: the immutable attendees already
 * invited, and the selected attendees taken from a prepopulated argument or the picker's result.
 * The view model saves its data into the instance state and is told when the fragment detaches.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The form that creates a schedule item of the user's own, or edits one (argument "oid"), with its invitees
 * (picked with the attendee picker) and its reminder.
 */
public class EditCustomScheduleItemFragment extends Fragment {

    private EditCustomScheduleItemViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments are treated as an empty bundle, so the lookups below give null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Event event = ActiveEventHelper.getActiveEvent(this);

        // The saved item takes precedence over the database copy, so unsaved edits survive
        // recreation.
        ScheduleItem scheduleItem = savedInstanceState != null ? (ScheduleItem) savedInstanceState.getParcelable("schedule_item") : null;
        String oid = args.getString("oid");
        if (scheduleItem == null && !TextUtils.isEmpty(oid)) {
            scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }
        // With no saved item and no match by oid, the form starts a new item.
        if (scheduleItem == null) {
            scheduleItem = new ScheduleItem();
        }

        viewModel = new EditCustomScheduleItemViewModel(this, args, event, scheduleItem);
        // On recreation both lists come from the saved state; the invitee query and the
        // prepopulated argument are not used again.
        if (savedInstanceState != null) {
            Parcelable[] immutable = savedInstanceState.getParcelableArray("immutableAttendees");
            viewModel.setImmutableAttendees(immutable != null ? SyncObject.restoreObjectFromParcelableArray(immutable, Attendee.class).toArray(new Attendee[0]) : null);
            viewModel.setSelectedAttendees(savedInstanceState.<Attendee>getParcelableArrayList("selectedAttendees"));
        } else {
            // On first creation the invited attendees are read from the database, and a
            // prepopulated invitee becomes the only selected attendee.
            viewModel.setImmutableAttendees(invitedAttendees(scheduleItem));
            Attendee prepopulated = args.getParcelable("prepopulate_invitee");
            if (prepopulated != null) {
                ArrayList<Attendee> selected = new ArrayList<>();
                selected.add(prepopulated);
                viewModel.setSelectedAttendees(selected);
            }
        }
        if (args.getString("title") != null && getActivity() != null) {
            getActivity().setTitle(args.getString("title"));
        }
    }

    /**
     * @return the attendees already invited to the item (not its organizer)
     */
    private static Attendee[] invitedAttendees(ScheduleItem scheduleItem) {
        List<Attendee> attendees = new ArrayList<>();
        // A new item has no oid, so it has no invitees and gives an empty array.
        if (!TextUtils.isEmpty(scheduleItem.getOid())) {
            // Organizer rows are left out. IFNULL makes a null flag count as not organizer, and 0,
            // '0' and 'f' cover the forms a false flag may be stored in.
            for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class,
                    "schedule_item_oid = ? AND IFNULL(is_organizer, 0) IN (0, '0', 'f')", new String[]{scheduleItem.getOid()})) {
                // Invitees with no matching attendee by ident are skipped.
                Attendee attendee = SyncObject.findFirstByField(Attendee.class, "ident", invitee.getIdent());
                if (attendee != null) {
                    attendees.add(attendee);
                }
            }
        }
        return attendees.toArray(new Attendee[attendees.size()]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogEditCustomScheduleEventBinding binding = DialogEditCustomScheduleEventBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        binding.executePendingBindings();
        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result with data, under request code 2017, replaces the
        // selected attendees; a cancelled pick keeps them.
        if (requestCode == 2017 && resultCode == Activity.RESULT_OK && data != null) {
            viewModel.setSelectedAttendees(data.<Attendee>getParcelableArrayListExtra(AttendeePickerViewModel.SELECTED_ATTENDEES));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveData(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        viewModel.onDetach();
    }
}
