/*
 * Hosts the attendee picker fragment under a toolbar and hands the final selection back to the
 * caller. Callers build the launch intent with buildAttendeePickerIntent, and on first creation
 * its extras become the fragment's arguments. On back press the fragment's current selection is
 * put into the result with RESULT_OK before the activity finishes. The active event is kept in a
 * field for ActiveEventHelper, which writes it into the saved state.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.ArrayList;

public class AttendeePickerActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    private Event event;

    public static Intent buildAttendeePickerIntent(Context fromContext,
                                                   Attendee[] attendees,
                                                   ArrayList<Attendee> attendeesList) {
        Intent intent = new Intent(fromContext, AttendeePickerActivity.class);
        Bundle data = new Bundle();
        // The keys come from AttendeePickerViewModel; the fragment reads the IMMUTABLE_ATTENDEES
        // array itself and passes the whole bundle to the view model's restoreData.
        data.putParcelableArray(AttendeePickerViewModel.IMMUTABLE_ATTENDEES, attendees);
        data.putParcelableArrayList(AttendeePickerViewModel.SELECTED_ATTENDEES, attendeesList);
        intent.putExtras(data);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation, because after recreation the fragment manager restores the
        // fragment itself and a second replace would build a new one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            AttendeePickerFragment attendeePickerFragment = new AttendeePickerFragment();
            Bundle args = getIntent().getExtras();
            attendeePickerFragment.setArguments(args);
            transaction.replace(R.id.container, attendeePickerFragment);
            transaction.commit();
        }
        showUpButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    @Override
    public void onBackPressed() {
        // The cast assumes the container holds the picker fragment that onCreate placed there.
        AttendeePickerFragment fragment = (AttendeePickerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra(AttendeePickerViewModel.SELECTED_ATTENDEES,
                fragment.getSelectedAttendees());
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the selection.
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
        // Plays the slide-out transition in place of the default one.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }
}
