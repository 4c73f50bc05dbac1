package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.client.eventguide.me.MeApp.click;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.eventguide.traveldata.view.activity.TravelDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The attendee's travel data at the Attendee Week (the "travel_data" feature turned on, as the diagnostics' feature
 * flags do): fetched from the server's attachments into the attachments provider, listed flights then lodging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp", shadows = TravelDataTest.KeptWork.class)
public class TravelDataTest {

    @Before
    public void setUp() throws Exception {
        MeApp.startServer();
        KeptWork.WORK.clear();
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("travel_data", true);
    }

    @After
    public void tearDown() {
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void flightsAndLodgingOfTheAttendee() throws Exception {
        Activity guide = MeApp.openEvent();
        MeApp.logIn();
        Activity travel = MeApp.open(guide, "nx://travelData");
        assertTrue(travel instanceof TravelDataActivity);
        assertEquals(1, KeptWork.run(AttendeeAttachmentService.class));      // the attachments are fetched
        until(travel, () -> screen(travel).contains("Hanseatic Air"));
        List<String> texts = screen(travel);
        assertTrue(texts.toString(), texts.contains("HA 481") && texts.contains("Lisbon (LIS)") && texts.contains("14C"));
        assertTrue(texts.toString(), texts.contains("Hotel Speicherstadt") && texts.contains("HX-20933"));
        assertTrue(texts.toString(), texts.indexOf("Hanseatic Air") < texts.indexOf("Hotel Speicherstadt"));

        // with travel data on the device, the "Me" hub offers it
        Activity me = MeApp.open(guide, "nx://me");
        until(me, () -> screen(me).contains("Travel"));
        click(me, "Travel");
        assertEquals(TravelDataActivity.class.getName(),
                MeApp.activityOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    // ---- rules

    @Test
    public void loggedOutAttendeeHasNoTravelData() throws Exception {
        Activity travel = MeApp.open(MeApp.openEvent(), "nx://travelData");
        KeptWork.run(AttendeeAttachmentService.class);
        until(travel, () -> screen(travel).contains(travel.getString(R.string.travel_data_empty)));
    }

    /** The device's job scheduler: Robolectric's drops the work enqueued for a JobIntentService; this one keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> WORK = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }

        /** Runs the work kept for the service in it, off the main thread, as the system would; how many were run. */
        static int run(Class<? extends JobIntentService> type) throws Exception {
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            JobIntentService service = Robolectric.buildService(type).create().get();
            int run = 0;
            for (Intent work : new ArrayList<>(WORK)) {
                if (type.getName().equals(work.getComponent().getClassName())) {
                    WORK.remove(work);
                    StartApp.background(() -> onHandleWork.invoke(service, work));
                    run++;
                }
            }
            return run;
        }
    }
}
