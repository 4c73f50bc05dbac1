package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.client.eventguide.me.MeApp.activityOf;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.click;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.me.view.MeActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The "Me" hub of the Attendee Week (a game event without messaging): its rows, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MeHubTest {

    @Before
    public void startServer() throws Exception {
        MeApp.startServer();
    }

    @Test
    public void meRowsOpenTheirScreens() throws Exception {
        // open returns the last activity started from the link, so this check shows that the link
        // led to the hub itself.
        Activity me = MeApp.open(MeApp.openEvent(), "nx://me");
        assertTrue(me instanceof MeActivity);
        // The rows fill in after the activity is set up, so the test waits for "Notes" before it
        // reads a snapshot of the texts.
        until(me, () -> screen(me).contains("Notes"));
        // The order checks below compare indexOf positions within this one snapshot, in the order
        // that screen(me) returns the texts.
        List<String> texts = screen(me);
        assertTrue(texts.toString(), texts.contains("Log in"));                 // the header of a logged-out user
        assertTrue(texts.toString(), texts.indexOf("Contacts") < texts.indexOf("Notes"));
        assertTrue(texts.toString(), texts.indexOf("Notes") < texts.indexOf("Switch Event"));
        assertTrue(texts.toString(), texts.indexOf("Switch Event") < texts.indexOf("Settings"));  // a game event
        assertFalse(texts.toString(), texts.contains("Messages"));              // no messaging at this event
        assertFalse(texts.toString(), texts.contains("Travel"));                // no travel data here
        // getLocationOnScreen fills [x, y]; index 1 is the top edge, so a header at y=0 that is 56
        // high requires Contacts at y of 56 or more.
        int[] header = new int[2];
        int[] first = new int[2];
        View headerView = me.findViewById(R.id.cc_user_toolbar);
        headerView.getLocationOnScreen(header);
        StartApp.find(me, "Contacts").getLocationOnScreen(first);
        assertTrue("the first row is under the header", first[1] >= header[1] + headerView.getHeight());

        // Each opened call only reads the started intent and does not launch it, so the hub stays
        // the current screen for the next row's tap.
        assertEquals(MyNotesActivity.class.getName(), opened(me, "Notes"));
        assertEquals(SettingsActivity.class.getName(), opened(me, "Settings"));
        assertEquals(EventDirectoryController.class.getName(), opened(me, "Switch Event"));
    }

    /** Taps the row; the activity it starts. */
    private static String opened(Activity me, String row) {
        click(me, row);
        // getNextStartedActivity removes the intent from the recorded queue; it is null when the
        // tap started nothing, and assertEquals then reports a mismatch.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : activityOf(started);
    }
}
