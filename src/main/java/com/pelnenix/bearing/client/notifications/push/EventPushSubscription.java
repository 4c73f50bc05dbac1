package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events whose pushes this device wants (kept on the device), and their subscriptions at the push server:
 * POST / DELETE https://{v3}/notifications/subscriptions with the device's token and the event's oid.
 * The network calls block: make them off the main thread.
 */
public class EventPushSubscription {
    private static final String PREFERENCES = "pelnenix_push_subscriptions";

    private SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** @return the events whose pushes the device wants */
    public Set<String> getEventOids() {
        return set("events");
    }

    public boolean isSubscribed(String eventOid) {
        return eventOid != null && getEventOids().contains(eventOid);
    }

    /** @return whether the server has the device's subscription to the event */
    public boolean isRegistered(String eventOid) {
        return eventOid != null && set("registered").contains(eventOid);
    }

    /** @return the events the server has the device's subscription to */
    public Set<String> getRegisteredEventOids() {
        return set("registered");
    }

    /** Forgets the device's subscription to the event at the server (whether or not it could be ended there). */
    public void forgetRegistration(String eventOid) {
        change("registered", eventOid, false);
    }

    public void add(String eventOid) {
        change("events", eventOid, true);
    }

    public void remove(String eventOid) {
        change("events", eventOid, false);
    }

    private Set<String> set(String name) {
        return new HashSet<>(preferences().getStringSet(name, new HashSet<String>()));
    }

    private synchronized void change(String name, String eventOid, boolean add) {
        Set<String> eventOids = set(name);
        if (add ? eventOids.add(eventOid) : eventOids.remove(eventOid)) {
            preferences().edit().putStringSet(name, eventOids).apply();
        }
    }

    /** Subscribes the device (its token) to the event's pushes at the server. @return whether the server took it */
    public boolean subscribe(String eventOid, String token) {
        JSONObject body = new JSONObject();
        try {
            body.put("event_oid", eventOid).put("device_token", token).put("platform", "android");
        } catch (JSONException e) {
            return false;
        }
        HttpResult result = CompassHttpClient.getInstance().post(subscriptionsUrl(), body, (JSONObject) null).waitForResponse();
        boolean subscribed = result instanceof JsonHttpResult;
        if (subscribed) {
            change("registered", eventOid, true);
        }
        return subscribed;
    }

    /** Ends the device's subscription to the event's pushes at the server. @return whether the server took it */
    public boolean unsubscribe(String eventOid, String token) {
        String url = new CompassUriBuilder(subscriptionsUrl()).appendQueryParameter("event_oid", eventOid)
                .appendQueryParameter("device_token", token).toString();
        HttpResult result = CompassHttpClient.getInstance().delete(url, null, null).waitForResponse();
        boolean unsubscribed = result instanceof JsonHttpResult;
        if (unsubscribed) {
            forgetRegistration(eventOid);
        }
        return unsubscribed;
    }

    private static String subscriptionsUrl() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS).appendPath("subscriptions").toString();
    }
}
