/*
 * Opens each survey's detail link and expects the detail to start the polling SDK's activity for a
 * result. The test launches that intent itself, taps an answer and OK, then asks the polling
 * server for the survey's stored responses. A closed survey instead leaves a dialog on the detail
 * screen. The polling URL comes from the app's URI builder, so the responses are read from the
 * server the app is configured with.
 */
package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The surveys and polls of the Attendee Week, launched through the polling SDK from their links
 * (nx://detail?tableName=surveys) and answered on its screen; their state and questions come from the polling server
 * (the stand-in's polling.json: "Last year's survey", live in the event, is closed there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SurveysTest {

    @Before
    public void startServer() throws Exception {
        MeApp.startServer();
    }

    @Test
    public void surveyAndPollAreAnsweredThroughThePollingSdk() throws Exception {
        Activity guide = MeApp.openEvent();
        String[][] surveys = {                                                  // oid, survey id, a question, the answer
                {"EVTme33-srv-feedback", "7301", "How did you find your way around?", "With some help"},
                {"EVTme33-srv-poll", "7302", "Which talk should come next?", "Lightning talks"}};
        // Both rows go through the same steps, and the assertion messages carry the oid or
        // question of the row that failed.
        for (String[] survey : surveys) {
            Activity detail = MeApp.open(guide, "nx://detail?tableName=surveys&oid=" + survey[0]);
            ShadowActivity.IntentForResult launched;                              // (the activities started so far, then it)
            // Each call takes one recorded launch; launches with no component or with another
            // class are skipped until the SDK's activity is found, and the loop ends with null
            // when the queue runs out.
            do {
                launched = shadowOf(detail).getNextStartedActivityForResult();
            } while (launched != null && (launched.intent.getComponent() == null
                    || !PollingSDKActivity.class.getName().equals(launched.intent.getComponent().getClassName())));
            assertNotNull(survey[0] + " not launched", launched);
            // The request code has to match the one the detail passed when it started the SDK.
            assertEquals(2937, launched.requestCode);
            // Robolectric only records started activities, so start builds and sets up the SDK
            // screen from the intent.
            Activity polling = MeApp.start(launched.intent);
            assertNotNull(survey[2] + " not on screen: " + screen(polling), find(polling, survey[2]));
            click(polling, survey[3]);
            click(polling, polling.getString(android.R.string.ok));
            // Tapping OK submits the answer, and the SDK then finishes its activity, which the
            // test waits for before reading the server.
            MeApp.until(polling, polling::isFinishing);
            // The answer is matched inside quotes, as a string value in the server's response
            // text.
            assertTrue(responses(survey[1]), responses(survey[1]).contains("\"" + survey[3] + "\""));
        }
    }

    /** The responses the polling server keeps for the survey. */
    private static String responses(String surveyId) throws Exception {
        // The path is resolved against the polling base, so a base ending in /polling/ yields
        // /polling/surveys/7301/responses; a base without a trailing slash would lose its last
        // segment.
        URL url = new URL(new URL(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SURVEY_POLLING).toString()),
                "surveys/" + surveyId + "/responses");
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    // ---- rules

    @Test
    public void closedSurveyIsNotAvailable() throws Exception {
        Activity detail = MeApp.open(MeApp.openEvent(), "nx://detail?tableName=surveys&oid=EVTme33-srv-closed");
        // For a closed survey the detail shows a dialog instead of launching the SDK, so the
        // latest dialog carries the not-available message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(detail.getString(R.string.survey_not_available_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
