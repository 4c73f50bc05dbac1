/*
 * Robolectric tests of the attendee directory, driven through PeopleApp's helpers against a server
 * started before each test. One test checks the list's order and section header, a job title, the
 * hidden-attendees row at the list's end and a public profile opened from it. Another logs in as
 * SAM and turns the user's own visibility on from the prompt, then off through the menu. Each time
 * it checks the screen, the User model's flag for the event and the stored attendee row. The last
 * test types a search into the toolbar's search view and checks that only matching names remain.
 */
package com.pelnenix.bearing.client.eventguide.people;

import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.click;
import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.open;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.scrollToEnd;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The attendee directory of the People Forum (nx://attendees): its attendees page by page closed by the hidden
 * attendees row, and the user hiding or showing themselves on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AttendeeDirectoryTest {

    @Before
    public void startServer() throws Exception {
        PeopleApp.startServer();
    }

    @Test
    public void directoryListsTheVisibleAttendeesAndTheHiddenAttendeesRow() throws Exception {
        Activity attendees = open(PeopleApp.openEvent(), "nx://attendees");

        until(attendees, () -> screen(attendees).contains("Ada Lindqvist"));
        List<String> texts = screen(attendees);
        // A one-letter text placed before the first A-name is the section header for that letter.
        assertTrue(texts.toString(), texts.contains("A") && texts.indexOf("A") < texts.indexOf("Ada Lindqvist"));   // section header
        assertTrue(texts.toString(), texts.indexOf("Ada Lindqvist") < texts.indexOf("Bruno Costa"));
        assertTrue(texts.toString(), texts.contains("Chief Engineer"));
        // The hidden-attendees row and the last names sit at the list's end, so the list is
        // scrolled before they are looked for.
        scrollToEnd(attendees);
        until(attendees, () -> screen(attendees).contains(attendees.getString(R.string.attendee_list_hidden_attendees)));
        assertTrue(screen(attendees).contains("Kira Volkova"));
        assertFalse(screen(attendees).contains("Liam Walsh"));      // hidden by their choice

        click(attendees, "Kira Volkova");       // her profile, public
        Activity kira = PeopleApp.follow(attendees);
        // Waiting for the email proves the profile's details arrived and not just its screen.
        until(kira, () -> screen(kira).contains("kira.volkova@example.com"));
        assertFalse(screen(kira).contains(kira.getString(R.string.detail_private_profile)));
    }

    @Test
    public void userShowsThenHidesThemselvesOnTheList() throws Exception {
        Activity guide = PeopleApp.openEvent();
        // Logs in as SAM, whose own entry starts hidden, so the prompt to show oneself appears.
        PeopleApp.logIn(PeopleApp.SAM);
        Activity attendees = open(guide, "nx://attendees");
        String prompt = attendees.getString(R.string.attendee_list_hidden_prompt);
        until(attendees, () -> screen(attendees).contains(prompt));
        assertFalse(screen(attendees).contains("Sam Rivera"));

        click(attendees, attendees.getString(R.string.attendee_list_show_me));
        // atEnd scrolls again on each poll, because the user's entry sorts last and the list is
        // rebuilt after the change.
        until(attendees, () -> atEnd(attendees).contains("Sam Rivera") && !screen(attendees).contains(prompt));
        // The change is kept on the User model per event, so the flag is read with the event's
        // oid.
        assertTrue(User.getInstance().isVisibleOnAttendeeList(PeopleApp.EVENT_OID));

        // Hides the user again through the activity's options menu, not through the prompt.
        shadowOf(attendees).clickMenuItem(R.id.action_hide_me);
        until(attendees, () -> screen(attendees).contains(prompt) && !atEnd(attendees).contains("Sam Rivera"));
        assertFalse(User.getInstance().isVisibleOnAttendeeList(PeopleApp.EVENT_OID));
        // The stored attendee row found by the user's ident is checked as well, so the hiding
        // reached the local database and not just the screen.
        assertFalse(Attendee.findFirstByField(Attendee.class, "ident", "mobileguide/guid/1001$").isVisibleOnAttendeeList());
    }

    /** The texts shown once the list is scrolled to its end (where Sam Rivera sorts). */
    private static List<String> atEnd(Activity attendees) {
        // Scrolls before reading, so the rows at the list's end are among the texts returned.
        scrollToEnd(attendees);
        return screen(attendees);
    }

    // ---- rules the jobs rest on

    @Test
    public void searchListsOnlyTheMatchingAttendees() throws Exception {
        Activity attendees = open(PeopleApp.openEvent(), "nx://attendees");
        until(attendees, () -> screen(attendees).contains("Ada Lindqvist"));

        // The search item lives on the activity's toolbar menu, reached by view id.
        MenuItem item = ((Toolbar) attendees.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("lind", true);
        // Waits for both sides of the filter: a matching name shows and a non-matching one has
        // gone.
        until(attendees, () -> screen(attendees).contains("Greta Lindholm") && !screen(attendees).contains("Bruno Costa"));
        assertTrue(screen(attendees).contains("Ada Lindqvist"));
        // find returns null when no view shows the text, so this attendee is not on the screen at
        // all.
        assertNull(find(attendees, "Kira Volkova"));
    }
}
