/*
 * Robolectric test of the attendee picker as the appointment editor uses it. With SAM logged in,
 * it waits until seven invitees are stored locally and starts the picker for a result with them.
 * It starts the recorded intent itself through PeopleApp.start, since Robolectric only records it.
 * Two attendees are picked by typing a search and tapping the match, which fills the cap of nine
 * chips, and a third pick is refused with a toast. Going back yields RESULT_OK with only the newly
 * picked attendees, in the order picked. The pick and chips helpers stand for typing and tapping
 * and for counting the chips.
 */
package com.pelnenix.bearing.client.eventguide.people;

import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.click;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.model.Attendee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picking the invitees of an appointment among the People Forum's attendees: the picker the appointment editor
 * starts (with the invitees it has already), capped at nine invitees, gives the picked attendees back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AttendeePickerTest {

    @Before
    public void startServer() throws Exception {
        PeopleApp.startServer();
    }

    @Test
    public void twoAttendeesArePickedOneMoreIsRefusedAndThePickComesBack() throws Exception {
        Activity guide = PeopleApp.openEvent();
        PeopleApp.logIn(PeopleApp.SAM);
        // an appointment with seven invitees already: the editor starts the picker with them, for a result
        Attendee[] invitees = new Attendee[7];
        // Polls the local database until every invitee is stored. Idents are built as "200" + (i +
        // 3), so i = 0 gives ...2003 and i = 6 gives ...2009.
        until(guide, () -> {                                                        // all seven synced
            for (int i = 0; i < 7; i++) {
                invitees[i] = Attendee.findFirstByField(Attendee.class, "ident", "mobileguide/guid/200" + (i + 3) + "$");
            }
            return !Arrays.asList(invitees).contains(null);
        });
        // The first list holds the seven current invitees and the second list is empty; 2017 is
        // the request code the result comes back under.
        guide.startActivityForResult(AttendeePickerActivity.buildAttendeePickerIntent(guide, invitees, new ArrayList<Attendee>()), 2017);
        // Robolectric records the started activity instead of launching it, so the request is
        // taken from the guide's shadow.
        ShadowActivity.IntentForResult request = shadowOf(guide).getNextStartedActivityForResult();
        Activity picker = PeopleApp.start(request.intent);
        // Seven chips confirm the picker shows the invitees it was started with.
        until(picker, () -> screen(picker).contains("Dana Okafor") && chips(picker) == 7);   // the invitees' chips

        pick(picker, "Ad", "Ada Lindqvist");
        pick(picker, "Kim", "Kim Nakamura");
        // Seven given plus two picked makes nine, the cap.
        assertEquals(9, chips(picker));
        // Each pick clears the search field for the next search.
        assertEquals("", ((EditText) picker.findViewById(R.id.search_field)).getText().toString());
        pick(picker, "Bru", "Bruno Costa");                                         // a tenth invitee
        // The tenth pick is refused with the max-reached toast, and the chip count stays at nine.
        assertEquals(picker.getString(R.string.schedule_add_invitees_errors_max_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(9, chips(picker));

        picker.onBackPressed();
        // Lets the back handling set the result before it is read.
        StartApp.settle(500);
        Intent result = shadowOf(picker).getResultIntent();
        // The result list holds only the two attendees picked here, not the seven passed in, in
        // the order they were picked.
        List<Attendee> picked = result.getParcelableArrayListExtra(AttendeePickerViewModel.SELECTED_ATTENDEES);
        assertEquals(2, picked.size());
        assertEquals("Ada", picked.get(0).getFirstName());
        assertEquals("Kim", picked.get(1).getFirstName());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    /** Types the search and taps the attendee found. */
    private static void pick(Activity picker, String search, String name) {
        ((EditText) picker.findViewById(R.id.search_field)).setText(search);
        // The match must be on screen before the tap, as the search results arrive asynchronously.
        until(picker, () -> screen(picker).contains(name));
        click(picker, name);
    }

    /** The picked attendees shown as chips before the search field. */
    private static int chips(Activity picker) {
        // The attendees field holds the chips followed by the search field, so one child is
        // subtracted: with 7 chips and the field there are 8 children, and 7 is returned.
        return ((ViewGroup) picker.findViewById(R.id.attendees_field)).getChildCount() - 1;
    }
}
