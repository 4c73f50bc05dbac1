/*
 * Keeps one polling SDK session running for a single event and restarts it when that event's
 * surveys change. initializePollingSDK stops any running SDK, records the event oid, starts the
 * SDK with a DefaultInitializer and registers a local broadcast receiver; stopPollingSDK undoes
 * all three. The receiver reacts to database migration and survey update broadcasts. It compares
 * the SDK's tracked survey ids with those in the local Survey table and force-restarts when they
 * differ. DefaultInitializer supplies the SDK's context, base URL, survey ids and access token,
 * and opens a stored pending intent when a survey becomes ready.
 */
package com.pelnenix.pollingsdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.StartOptions;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.UserProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton responsible for starting / stopping the PollingSDK.
 */
public class SurveyPollingInitializer
{
    private static final String TAG = SurveyPollingInitializer.class.getSimpleName();
    /**
     * Created eagerly. The receiver, event oid and pending intent below are shared by every
     * caller.
     */
    private static SurveyPollingInitializer instance = new SurveyPollingInitializer();

    private BroadcastReceiver receiver;
    /**
     * The event the SDK was last started for; null after stopPollingSDK.
     */
    private String eventOid;
    /**
     * Held until the SDK reports a survey as READY, then started and cleared.
     */
    private Intent surveyWaitingToOpen;

    private SurveyPollingInitializer() {}

    public static SurveyPollingInitializer getInstance()
    {
        return instance;
    }

    /**
     * An empty or null oid is ignored, and the same oid with a running SDK is a no-op. Otherwise,
     * for example with the SDK running for A and a call with B, the SDK is stopped and restarted
     * for B.
     */
    public void initializePollingSDK(String eventOid)
    {
        if (TextUtils.isEmpty(eventOid))
        {
            return;
        }
        if (PollingSDK.initialized() && eventOid.equals(this.eventOid))
        {
            return;
        }

        // Stopping first keeps at most one SDK session alive when switching events.
        PollingSDK.stop();
        this.eventOid = eventOid;
        PollingSDK.start(new DefaultInitializer(eventOid));
        initBroadcastReceiver();
    }

    /**
     * stopPollingSDK clears eventOid, so the same-event shortcut in initializePollingSDK cannot
     * skip the restart.
     */
    public void forceInitializePollingSDK(String eventOid)
    {
        stopPollingSDK();
        initializePollingSDK(eventOid);
    }

    public void stopPollingSDK()
    {
        unregisterBroadcastReceiver();
        PollingSDK.stop();
        eventOid = null;
    }

    private void initBroadcastReceiver() {
        // Unregistering first keeps a single receiver registered across repeated starts.
        unregisterBroadcastReceiver();

        // restarts the SDK when the surveys of the selected event have changed
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action)
                {
                    case "com.pelnenix.didMigrateDb":
                        String oid = null;
                        if (intent.getExtras() != null)
                        {
                            oid = intent.getExtras().getString("oid");
                        }
                        // Migrations of events other than the selected one are ignored.
                        if (oid != null && oid.equals(Event.getSelectedEventOid()) && isAllowedSurveysChanged())
                        {
                            forceInitializePollingSDK(oid);
                        }
                        break;
                    case "com.pelnenix.eventSurveyUpdated":
                        if (isAllowedSurveysChanged())
                        {
                            forceInitializePollingSDK(Event.getSelectedEventOid());
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.didMigrateDb");
        intentFilter.addAction("com.pelnenix.eventSurveyUpdated");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        // If no manager is available the receiver is not registered, and no restart will follow
        // survey changes.
        if (localBroadcastManager != null)
        {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterBroadcastReceiver()
    {
        if (receiver != null)
        {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    private static boolean isAllowedSurveysChanged()
    {
        // An SDK that is not running always counts as changed. Set comparison ignores order and
        // duplicates, so SDK ids {1, 2} and table ids [2, 1, 1] count as unchanged.
        return PollingSDK.initialized() ? !PollingSDK.getSurveyStates().keySet().equals(new HashSet<Long>(getAllowedSurveysFromTable())) : true;
    }

    /**
     * Gets the cventSurveyIds of all surveys in the local database.
     * This is used to determine which surveys the PollingSDK should subscribe to.
     *
     * @return All cventSurveyIds contained in the surveys within the Bearing local database.
     */
    public static List<Long> getAllowedSurveysFromTable() {
        // Surveys without an SDK id are skipped, so the result can be shorter than the row count.
        List surveys = SyncObject.findByCriteria(Survey.class, null);
        List<Long> surveyIds = new ArrayList<>(surveys == null ? 0 : surveys.size());
        if (surveys != null)
        {
            for (Survey survey : (List<Survey>) surveys)
            {
                Long surveyId = survey.getCventSurveyId();
                if (surveyId != null) {
                    surveyIds.add(surveyId);
                }
            }
        }

        return surveyIds;
    }

    public void setSurveyWaitingToOpen(Intent intent)
    {
        if (intent != null)
        {
            // FLAG_ACTIVITY_NEW_TASK is required because updateSurveyState starts this intent from
            // the application context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.surveyWaitingToOpen = intent;
    }

    public Intent getSurveyWaitingToOpen()
    {
        return surveyWaitingToOpen;
    }

    // Start options with a SurveyGroup to control which surveys to monitor
    public static class DefaultInitializer extends StartOptions implements SurveyGroup, SurveyStateUpdate {
        final String eventOid;

        public DefaultInitializer(String eventOid)
        {
            this.eventOid = eventOid;
            setScheduleSync(false);
        }

        @Override
        public Context getContext()
        {
            return ApplicationDelegate.getContext();
        }

        @Override
        public URL getBasePath()
        {
            try {
                CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SURVEY_POLLING);
                return new URL(uriBuilder.toString());
            } catch (MalformedURLException e) {
                return null;
            }
        }

        @Override
        public List<Long> getSurveyIds()
        {
            // Read from the table each time the SDK asks, so it reflects the database at that
            // moment.
            return SurveyPollingInitializer.getAllowedSurveysFromTable();
        }

        @Override
        public String getRat()
        {
            // Uses the currently selected event rather than the eventOid field, and returns null
            // when no event is selected.
            return Event.getSelectedEventOid() == null ? null : SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid());
        }

        @Override
        public SurveyGroup getSurveyGroup()
        {
            return this;
        }

        @Override
        public UserProfile getUserProfile()
        {
            return null;
        }

        @Override
        public SurveyStateUpdate getSurveyStateUpdateCallback() {
            return this;
        }

        @Override
        public void updateSurveyState(Long surveyId, SurveyStateEnum newState) {
            Intent intentWaitingToOpen = SurveyPollingInitializer.getInstance().getSurveyWaitingToOpen();

            // Any survey reaching READY opens the pending intent, whichever id it has. Clearing it
            // afterwards makes it open only once.
            if (newState == SurveyStateEnum.READY && intentWaitingToOpen != null) {
                getContext().startActivity(intentWaitingToOpen);
                SurveyPollingInitializer.getInstance().setSurveyWaitingToOpen(null);
            }
        }
    }
}
