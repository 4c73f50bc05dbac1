/*
 * Callbacks through which AttendeePickerViewModel updates the picker screen: adding and removing
 * chips, clearing the search field and reloading the list.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.view.View;

import com.pelnenix.bearing.client.model.Attendee;

public interface AttendeePickerView {

    void addAttendeeToView (Attendee attendee, boolean isRemovable);
    void removeAttendeeFromView (View itemToRemove);
    void clearSearchView ();
    void reloadList();
}
