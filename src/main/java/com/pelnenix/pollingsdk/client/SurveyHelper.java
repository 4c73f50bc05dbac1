/*
 * Launches a survey or poll through the polling SDK for the selected event. The launch can be tied
 * to a related session, organization or person. An instance holds the survey, the related entity
 * and a weak reference to the calling context. launchSurvey() starts the SDK for the selected
 * event, builds a context UUID and metadata, checks the event's feature flags, and hands itself as
 * the LaunchStatus to the static launchSurvey. The outcome comes back through call(), which opens
 * PollingSDKActivity on success or shows an error dialog. The static isPreparingToLaunchSurvey
 * flag is shared by every instance and blocks a second launch until call() clears it.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;
import com.cvent.pollingsdk.NotInitializedException;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Helper class that hides the logic for integrating with a survey product. */
public class SurveyHelper implements LaunchStatus
{
    private static final String TAG = SurveyHelper.class.getSimpleName();
    /**
     * Stays "unknown" unless the survey has an SDK id and a type. With "unknown", none of the
     * STANDARD or POLLING checks below match.
     */
    private String surveyType = "unknown";
    /**
     * Static, so one launch in progress anywhere blocks launches from every other helper.
     */
    public static boolean isPreparingToLaunchSurvey;
    public final Survey survey;
    public final SyncObject relatedEntity;
    /**
     * A weak reference lets the activity be collected while a launch is pending. Every use must
     * cope with get() returning null.
     */
    public final WeakReference<Context> activityContextRef;

    public SurveyHelper(Survey survey, SyncObject relatedEntity, Context activityContext)
    {
        this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.activityContextRef = new WeakReference<>(activityContext);
    }

    private Context getActivityContext()
    {
        return activityContextRef.get();
    }

    public void launchSurvey()
    {
        // With no selected event this returns silently: no dialog is shown and no launch status is
        // reported.
        Event event = Event.getSelectedEvent();

        if (event == null)
        {
            return;
        }
        // initializePollingSDK does nothing if the SDK is already running for this event, so
        // repeated launches do not restart it.
        SurveyPollingInitializer.getInstance().initializePollingSDK(event.getOid()); // started for the opened event

        // Stays null when there is no survey or no SDK id. In that case the static launchSurvey
        // reports NOT_READY.
        UUID surveyContext = null;
        if (survey != null)
        {
            if (survey.getCventSurveyId() != null)
            {
                if (survey.getSurveyType() != null)
                {
                    surveyType = survey.getSurveyType();
                }

                String externalRefForActivity = null;
                // Only sessions contribute an external reference to the generated context.
                if (relatedEntity instanceof Session)
                {
                    Session session = (Session)relatedEntity;
                    externalRefForActivity = session.getExternalRef();
                }

                surveyContext = Survey.generateSurveyContext(event.getOid(), survey.getCventSurveyId().toString(),
                        relatedEntity == null ? null : relatedEntity.getOid(), survey.getContextUuidGeneratorType(), externalRefForActivity);
            }
        }


        // With "polling" on, standard surveys need the SURVEY feature and polls need the POLL
        // feature, while any other type passes. With "polling" off, every type needs SURVEY.
        if (ApplicationSettings.isFeatureEnabled("polling"))
        {
            if (!event.featureEnabled(Event.Feature.SURVEY) && Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType))
            {
                showErrorDialog(R.string.survey_not_available_error_message);
                return;
            }
            if (!event.featureEnabled(Event.Feature.POLL) && Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType))
            {
                showErrorDialog(R.string.poll_not_available_error_message);
                return;
            }
        }
        else if (!ApplicationSettings.isFeatureEnabled("polling") && !event.featureEnabled(Event.Feature.SURVEY))
        {
            showErrorDialog(R.string.survey_not_available_error_message);
            return;
        }


        // With no related entity, the metadata map is sent empty and oid and tableName stay null.
        // An entity of another class still gets entityType and entityOid, but no name and no
        // table.
        Map<String, Object> metadata = new HashMap<String, Object>();
        String oid = null;
        String tableName = null;
        if (relatedEntity != null)
        {
            String relatedEntityName = null;
            if (relatedEntity instanceof Session)
            {
                Session session = (Session)relatedEntity;
                // The US locale and the event's time zone keep the captured start time independent
                // of the device settings. It is written as yyyy-MM-dd HH:mm:ss plus a zone name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
                sdf.setTimeZone(Event.getSelectedEventTimeZone());
                relatedEntityName = String.format("%s %s", session.getName(), sdf.format(session.getStartDatetime()));
                tableName = "activities";
            }
            else if (relatedEntity instanceof Organization)
            {
                Organization organization = (Organization)relatedEntity;
                relatedEntityName = organization.getOrganizationName();
                tableName = "organizations";
            }
            else if (relatedEntity instanceof Person)
            {
                Person person = (Person)relatedEntity;
                relatedEntityName = person.getDisplayName();
                if (TextUtils.isEmpty(relatedEntityName))
                {
                    // Falls back to first and last name when there is no display name. A missing
                    // part is formatted as the text null.
                    relatedEntityName = String.format("%s %s", person.getFirstName(), person.getLastName());
                }
                tableName = "people";
            }

            if (relatedEntity instanceof Session)
            {
                // Sessions are reported as "Activity", the same alias ClassUtility maps back to
                // Session, and their table is "activities".
                metadata.put("entityType", "Activity");
            }
            else
            {
                metadata.put("entityType", relatedEntity.getClass().getSimpleName());
            }
            metadata.put("entityOid", relatedEntity.getOid());

            metadata.put("capturedName", relatedEntityName);
        }

        if (relatedEntity != null)
        {
            oid = relatedEntity.getOid();
        }

        // Passing this as the LaunchStatus routes the result back to call() on this instance.
        launchSurvey(survey, surveyContext, metadata, oid, tableName, event, this);
    }

    /** Starts the polling activity when the launch state is {@link LaunchStateEnum#SUCCESS}; otherwise
     * shows an error dialog matching the survey type.
     *
     * @param launchState the state of the survey product once an attempt is made to launch.
     */
    @Override
    public void call(LaunchStateEnum launchState)
    {
        // Checked first so that no dialog or activity is started on a gone or finishing activity.
        // The flag is still cleared here so later launches are not blocked.
        if (getActivityContext() == null || (getActivityContext() instanceof Activity && ((Activity) getActivityContext()).isFinishing())) {
            CCLogger.error(TAG, "context of SurveyHelper is null, or activity context is finishing");
            isPreparingToLaunchSurvey = false;
            return;
        }

        switch (launchState)
        {
            case SUCCESS:
                // Records a poll or a survey player action based on surveyType. The started
                // activity's result returns to the host activity with request code 2937.
                BaseGameActivity.triggerPlayerActionViaBroadcast(Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)
                        ? PlayerAction.TriggerName.TAKE_POLL : PlayerAction.TriggerName.TAKE_SURVEY);
                ((Activity) getActivityContext())
                        .startActivityForResult(new Intent(getActivityContext(), PollingSDKActivity.class), 2937);
                break;
            default:
            {
                // Any other state shows an error. The poll message is used only when "polling" is
                // on and the type is exactly the POLLING value; every other case shows the survey
                // message.
                CCLogger.warn(TAG, "survey or poll is not launched successfully, launch state: " + launchState.toString());
                if (ApplicationSettings.isFeatureEnabled("polling")) {
                    if (Survey.SurveyType.STANDARD.value().equals(surveyType)) {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    } else if (Survey.SurveyType.POLLING.value().equals(surveyType)) {
                        showErrorDialog(R.string.poll_not_available_error_message);
                    } else {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    }
                } else {
                    showErrorDialog(R.string.survey_not_available_error_message);
                }
                break;
            }

        }

        // Cleared on every path, including success, so another launch may begin once the SDK
        // activity has been started.
        isPreparingToLaunchSurvey = false;
    }

    /**
     * Shows a single OK button with no title, using the context as it is at call time.
     */
    public void showErrorDialog(int messageId)
    {
        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(getActivityContext(), messageId, R.string.universal_ok, null);
    }

    /**
     * Launches a single survey using the polling product. Only one survey can be launching at a time; the
     * outcome is reported through {@code launchStatus}.
     *
     * @param survey The {@link com.pelnenix.bearing.client.model.Survey} to launch
     * @param surveyContext A UUID generated by Compass and passed to the survey product.
     * Note this can be null when the survey has no default targets, i.e. the survey targets defined at the event level.
     * @param metadata Survey metadata describing the related {@link com.pelnenix.bearing.client.model.SyncObject}.
     * @param entityOid OID of the related {@code SyncObject}.
     * @param entityTableName Table name of the related {@code SyncObject}.
     * @param launchStatus A virtual 'closure' which describes whether the {@code PollingSDK} is ready to launch a survey.
     */
    public static void launchSurvey(Survey survey,
                                    UUID surveyContext,
                                    Map<String, Object> metadata,
                                    String entityOid,
                                    String entityTableName,
                                    Event event,
                                    LaunchStatus launchStatus)
    {
        // Analytics are logged for any non-null survey, even one that is then not launched.
        if (survey != null)
        {
            AnalyticsEngine.logEventSurveyAction(event, survey, entityOid, entityTableName);
        }
        // Only live surveys with an SDK id reach the SDK. Anything else gets NOT_READY reported
        // synchronously, which SurveyHelper.call turns into an error dialog.
        if (survey != null && survey.isLive() && survey.getCventSurveyId() != null) {
            // A blocked launch returns without calling launchStatus, so the caller gets no
            // callback and no dialog.
            if (isPreparingToLaunchSurvey) {
                CCLogger.warn(TAG, "prevent surveyId " + survey.getCventSurveyId() + " from launch because there is other survey during launching state");
                return;
            }
            // Set before calling the SDK so that a second call arriving before the callback is
            // rejected.
            isPreparingToLaunchSurvey = true;
            try
            {
                PollingSDK.launch(survey.getCventSurveyId(), surveyContext, metadata, launchStatus);
            }
            catch (NotInitializedException e)
            {
                CCLogger.error(TAG, "launchSurvey", e.getMessage());
                // Reports the failure through the same callback, which shows the error and clears
                // the flag.
                launchStatus.call(LaunchStateEnum.SDK_NOT_INITIALIZED);
            }
        }
        else
        {
            launchStatus.call(LaunchStateEnum.NOT_READY);
        }
    }

}
