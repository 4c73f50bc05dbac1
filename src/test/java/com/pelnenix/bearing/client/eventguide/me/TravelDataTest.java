package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.client.eventguide.me.MeApp.click;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.traveldata.view.activity.TravelDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * The attendee's travel data at the Attendee Week (the app's "travel_data" feature): fetched from the server's
 * attachments into the attachments provider, listed flights then lodging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class TravelDataTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test talks to a running server.
        MeApp.startServer();
    }

    @Test
    public void flightsAndLodgingOfTheAttendee() throws Exception {
        Activity splash = MeApp.openEvent();
        // Moves the main looper's clock two seconds ahead, so tasks posted with a delay run now
        // and not after a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));       // the splash's delay
        Activity guide = MeApp.follow(splash);
        assertTrue(guide instanceof EventGuideController);                       // it starts the down sync
        MeApp.logIn();
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // The jobs must be waited for before runJobs: running the jobs while the attachment job is
        // not yet scheduled would fetch nothing, and the travel entry would never show.
        until(guide, () -> jobs.getPendingJob(R.id.attendee_attachment_service_job) != null);  // by the user's down sync
        // Runs the scheduled jobs, including the attachment fetch the wait above found pending.
        StartApp.runJobs();

        // with travel data on the device, the "Me" hub offers it
        Activity me = MeApp.open(guide, "nx://me");
        until(me, () -> screen(me).contains("Travel"));
        click(me, "Travel");
        Activity travel = MeApp.follow(me);
        assertTrue(travel instanceof TravelDataActivity);
        until(travel, () -> screen(travel).contains("Hanseatic Air"));
        List<String> texts = screen(travel);
        // Passes the screen's texts as the message, so a failure prints what was shown.
        assertTrue(texts.toString(), texts.contains("HA 481") && texts.contains("Lisbon (LIS)") && texts.contains("14C"));
        assertTrue(texts.toString(), texts.contains("Hotel Speicherstadt") && texts.contains("HX-20933"));
        // Flights come before lodging: both texts are already known to be present, so neither
        // indexOf returns -1 here.
        assertTrue(texts.toString(), texts.indexOf("Hanseatic Air") < texts.indexOf("Hotel Speicherstadt"));
    }

    // ---- rules

    @Test
    public void loggedOutAttendeeHasNoTravelData() throws Exception {
        // No logIn call, so the screen fetches for a logged-out user.
        Activity travel = MeApp.open(MeApp.openEvent(), "nx://travelData");
        ServiceHost.runEnqueuedJobs();                                           // the fetch the screen enqueued
        // Compares with the string resource, not a literal, so the check follows the app's own
        // wording.
        until(travel, () -> screen(travel).contains(travel.getString(R.string.travel_data_empty)));
    }
}
