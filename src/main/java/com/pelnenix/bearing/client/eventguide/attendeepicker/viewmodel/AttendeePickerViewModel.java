/*
 * Backs an attendee picker: a fixed array of attendees given at construction plus a list the user
 * selects, both drawn in an attached view. Every view call is skipped while no view is attached,
 * but the state changes still apply. Only the selected list goes through a Bundle, so the fixed
 * array must be passed in again when the screen is recreated.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerView;
import com.pelnenix.bearing.client.model.Attendee;

import java.util.ArrayList;
import java.util.List;

public class AttendeePickerViewModel {

    public static String IMMUTABLE_ATTENDEES = "immutableAttendees";
    public static String SELECTED_ATTENDEES = "selectedAttendees";

    AttendeePickerView view;
    Attendee[] immutableAttendees;
    ArrayList<Attendee> selectedAttendees = new ArrayList<Attendee>();

    public AttendeePickerViewModel(Attendee[] immutableAttendees) {
        this.immutableAttendees = immutableAttendees;
    }

    /**
     * Idents of the fixed attendees come first, then the selected ones in order; a null fixed
     * array adds nothing, and duplicates are kept.
     */
    public List<String> getAttendeesIdent() {
        List<String> attendeesIdent = new ArrayList<String>();
        if (immutableAttendees != null) {
            for (Attendee attendee : immutableAttendees) {
                attendeesIdent.add(attendee.getIdent());
            }
        }

        for (Attendee attendee : selectedAttendees) {
            attendeesIdent.add(attendee.getIdent());
        }
        return attendeesIdent;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect the count that
     * addAttendee checks.
     */
    public ArrayList<Attendee> getSelectedAttendees() {
        return selectedAttendees;
    }

    public void addAttendee(Attendee attendee) {
        if (allowMoreInvitees()) {
            selectedAttendees.add(attendee);
            if (view != null) {
                view.addAttendeeToView(attendee, true);
                view.clearSearchView();
            }
        } else {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.schedule_add_invitees_errors_max_reached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the first element equal to attendee, then drops the given row view and reloads the
     * list.
     */
    public void removeAttendee(View attendeeView, Attendee attendee) {
        selectedAttendees.remove(attendee);
        if (view != null) {
            view.removeAttendeeFromView(attendeeView);
            view.reloadList();
        }
    }

    public void onAttachView(AttendeePickerView view) {
        this.view = view;
    }

    public void onDetachView() {
        this.view = null;
    }

    /**
     * A null bundle keeps the current list; a bundle without the key yields null, which becomes an
     * empty list so later loops never see null.
     */
    public void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedAttendees = savedInstanceState.getParcelableArrayList(SELECTED_ATTENDEES);
        }
        if (selectedAttendees == null) {
            selectedAttendees = new ArrayList<Attendee>();
        }
    }

    /**
     * Fixed attendees get false and selected ones true, the same flag addAttendee uses; call
     * restoreData first so restored selections appear.
     */
    public void restoreViews() {
        if (view == null) {
            return;
        }

        if (immutableAttendees != null) {
            for (Attendee attendee : immutableAttendees) {
                view.addAttendeeToView(attendee, false);
            }
        }
        for (Attendee attendee : selectedAttendees) {
            view.addAttendeeToView(attendee, true);
        }
    }

    public void saveData(Bundle outState) {
        outState.putParcelableArrayList(SELECTED_ATTENDEES, selectedAttendees);
    }

    /**
     * The count is taken before the add, so the total can reach 9: with 3 fixed and 5 selected the
     * count is 8 and the add goes ahead, and the next call sees 9 and shows the toast.
     */
    private boolean allowMoreInvitees() {
        int invitees = 0;
        if (immutableAttendees != null) {
            invitees += immutableAttendees.length;
        }

        if (selectedAttendees != null) {
            invitees += selectedAttendees.size();
        }

        return invitees < 9;
    }
}
