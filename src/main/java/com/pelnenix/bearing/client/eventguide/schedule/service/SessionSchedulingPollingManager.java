/*
 * Runs the delayed status polls for pending reservations on one background HandlerThread, from a
 * lazily created singleton. Polls are de-duplicated by URL through a concurrent set: a URL is
 * added when it is queued and removed when its runnable fires. When an event is initialised with
 * the session_capacity feature enabled, all queued polls are cleared and an immediate poll is
 * queued for every pending schedule item. The poll callbacks then call schedulePoll again to
 * continue.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Responsible for polling the registration status of pending session reservations
 */

public class SessionSchedulingPollingManager
{
    private static final String TAG = "SessionSchedulingPollingManager";

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance.
     */
    private static volatile SessionSchedulingPollingManager instance = null;

    private HandlerThread schedulingPollingThread;
    private Handler pollingHandler;
    /**
     * These are the URLs that have a poll queued and not yet fired.
     */
    private Set<String> pollingUrls;

    /**
     * This is the last event that was initialised, and it lets a repeated call for the same event
     * do nothing.
     */
    private String eventOid;

    private SessionSchedulingPollingManager()
    {
        schedulingPollingThread = new HandlerThread("Session Registration Status Polling Thread");
        schedulingPollingThread.start();
        // The handler is bound to the thread's looper, so every queued poll runs on that single
        // thread in delay order.
        pollingHandler = new Handler(schedulingPollingThread.getLooper());
        pollingUrls = Sets.newConcurrentHashSet();
    }

    //Singleton
    public static SessionSchedulingPollingManager getInstance()
    {
        if (instance == null)
        {
            synchronized (SessionSchedulingPollingManager.class)
            {
                if (instance == null)
                {
                    instance = new SessionSchedulingPollingManager();
                }
            }
        }

        return instance;
    }

    public void initializePollingPendingScheduledActivitiesForEvent(String eventOid)
    {
        if (!ApplicationSettings.isFeatureEnabled("session_capacity"))
        {
            return;
        }


        // An empty event oid drops all queued polls and forgets the current event.
        if (TextUtils.isEmpty(eventOid))
        {
            stopPollingForEvent();
            this.eventOid = null;
        }
        else
        {
            if (TextUtils.equals(this.eventOid, eventOid))
                return;

            forceInitializingSchedulingPollingManager(eventOid);
        }
    }

    /**
     * Unlike the method above, this always clears the queue and rebuilds it, even for the event
     * that is already current.
     */
    public void forceInitializingSchedulingPollingManager(final String eventOid)
    {
        if (!ApplicationSettings.isFeatureEnabled("session_capacity"))
        {
            return;
        }


        // Queued polls and their URLs are cleared before the new event is recorded, so polls for
        // the previous event never run.
        stopPollingForEvent();
        this.eventOid = eventOid;

        pollingHandler.post(new Runnable() {
            @Override
            public void run() {

                // Items are selected by registration status only. The event oid passed in is
                // written into each poll's context.
                List<ScheduleItem> pendingSchedule = ScheduleItem.findByCriteria(ScheduleItem.class, "registration_status",
                        Arrays.asList(ScheduleItem.RegistrationStatus.pending_registration.name(),
                                ScheduleItem.RegistrationStatus.pending_unregistration.name()));


                for (ScheduleItem scheduleItem : pendingSchedule)
                {
                    schedulePollForPendingScheduleItem(scheduleItem, eventOid);
                }
            }
        });
    }

    private void stopPollingForEvent()
    {
        pollingHandler.removeCallbacksAndMessages(null);
        pollingUrls.clear();
    }

    private void schedulePollForPendingScheduleItem(ScheduleItem item, String eventOid)
    {
        String statusUrl = item.getRegistrationStatusUrl();
        // Any status other than pending_registration is mapped to the unregister operation.
        String operation = (ScheduleItem.RegistrationStatus.pending_registration.name().equals(item.getRegistrationStatus())) ? "register" : "unregister";

        Session activity = Session.findFirstByOid(Session.class, item.getEntityRecordOid());
        // The capacity type falls back to unlimited when the session record is not found locally.
        SessionReservationRequestContextWrapper requestContext = new SessionReservationRequestContextWrapper(null, item.getEntityRecordOid(), item.getOid(), eventOid, operation, activity != null ? activity.getCapacityType() : "unlimited");

        // A delay of zero polls as soon as the thread is free. An item with no stored status URL
        // is skipped by schedulePoll.
        schedulePoll(statusUrl, null, requestContext.getJsonObject(), 0);
    }

    public void schedulePoll(final String url, final JSONObject body, final JSONObject context, final long delayMillis)
    {
        // A URL that is already queued is ignored rather than rescheduled, so its earlier delay is
        // kept.
        if (TextUtils.isEmpty(url) || pollingUrls.contains(url)) return;
        pollingUrls.add(url);

        CCLogger.log(TAG, "schedulePoll", String.format(Locale.US, "url = \"%s\", context = \"%s\", delayMillis = \"%d\"", url, context, delayMillis));

        pollingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               // The URL is removed before the request is sent, so the poll callback is free to
               // queue the same URL again.
               pollingUrls.remove(url);
               CompassHttpClient.getInstance().get(url, body, context).dispatch(SchedulingRequestPollCallback.class);
            }
        }, delayMillis);
    }
}
