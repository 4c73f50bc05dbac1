package com.pelnenix.bearing.client.eventguide.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The surveys and polls of the Attendee Week, launched through the polling SDK (its stand-in: the surveys the app
 * names are ready) from their links (nx://detail?tableName=surveys).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SurveysTest {

    @Before
    public void startServer() throws Exception {
        MeApp.startServer();
    }

    @Test
    public void surveyAndPollLaunchThroughThePollingSdk() throws Exception {
        Activity guide = MeApp.openEvent();
        for (String survey : new String[]{"EVTme33-srv-feedback", "EVTme33-srv-poll"}) {
            Activity detail = MeApp.open(guide, "nx://detail?tableName=surveys&oid=" + survey);
            ShadowActivity.IntentForResult launched;                              // (the activities started so far, then it)
            do {
                launched = shadowOf(detail).getNextStartedActivityForResult();
            } while (launched != null && (launched.intent.getComponent() == null
                    || !PollingSDKActivity.class.getName().equals(launched.intent.getComponent().getClassName())));
            assertNotNull(survey + " not launched", launched);
            assertEquals(2937, launched.requestCode);
        }
    }

    // ---- rules

    @Test
    public void surveyNoLongerLiveIsNotAvailable() throws Exception {
        Activity detail = MeApp.open(MeApp.openEvent(), "nx://detail?tableName=surveys&oid=EVTme33-srv-closed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(detail.getString(R.string.survey_not_available_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
