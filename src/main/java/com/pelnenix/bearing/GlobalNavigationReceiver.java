/*
 * Handles "cc"-scheme VIEW broadcasts that link into an event guide, and builds such links.
 * onReceive checks that the first path segment matches this app's oid. It then looks up the event
 * named by the second segment and, if that event is downloaded, marks it selected and starts
 * EventGuideController. The intent carries the URI, the event, and an "nx" URL derived from the
 * rest of the link. generateGlobalNavigationUri builds the cc form from an nx URI and an event
 * oid, and globalUrlToNxUrl turns it back.
 */
package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.List;

public class GlobalNavigationReceiver extends BroadcastReceiver {
    private static final String TAG = GlobalNavigationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action or scheme is ignored without logging.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "cc".equals(intent.getScheme())) {
            CCLogger.log(TAG, "onReceive", "opening nx url " + intent.getDataString());

            Uri navigationUri = Uri.parse(intent.getDataString());
            List<String> pathSegments = navigationUri.getPathSegments();

            // The path is read as /<appOid>/<eventOid>[/<nx authority>], the layout
            // generateGlobalNavigationUri produces.
            String appOid = pathSegments.get(0);
            // A link built for a different application oid is dropped.
            if (!context.getString(R.string.cc_application_oid).equals(appOid)) {
                return;
            }

            String eventOid = pathSegments.get(1);
            // Null when the link has only the app and event segments, in which case the extra
            // below carries null.
            String nxTargetUrl = globalUrlToNxUrl(navigationUri);

            Event eventToNavigateTo = SyncObject.findFirstByOid(Event.class, eventOid);

            // if the event that this link is specific to is not downloaded do nothing
            if (eventToNavigateTo == null || !eventToNavigateTo.isDownloaded()) {
                CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
                return;
            }

            // The event is made the selected event before the activity starts.
            Event.setSelectedEvent(eventToNavigateTo);

            Bundle eventGuideExtras = new Bundle();
            eventGuideExtras.putParcelable("com.pelnenix.activeEvent", eventToNavigateTo);

            // The event is attached three ways: inside the bundle merged by putExtras, as a direct
            // extra, and inside the bundle stored under extraData.
            Intent eventGuideIntent = new Intent(Intent.ACTION_MAIN);
            eventGuideIntent.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
            eventGuideIntent.setData(navigationUri);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            eventGuideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            eventGuideIntent.putExtras(eventGuideExtras);
            eventGuideIntent.putExtra("nx_url_to_open_next", nxTargetUrl);
            eventGuideIntent.putExtra("eventOid", eventOid);
            eventGuideIntent.putExtra("com.pelnenix.activeEvent", eventToNavigateTo);
            eventGuideIntent.putExtra("com.pelnenix.extraData", eventGuideExtras);

            ApplicationDelegate.getContext().startActivity(eventGuideIntent);
        }
    }

    private String globalUrlToNxUrl(Uri globalUri) {
        if (globalUri.getPathSegments().size() < 3) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("nx");
        uriBuilder.authority(globalUri.getLastPathSegment());
        for (String name : globalUri.getQueryParameterNames()) {
            uriBuilder.appendQueryParameter(name, globalUri.getQueryParameter(name));
        }
        return uriBuilder.build().toString();
    }

    public static Uri generateGlobalNavigationUri(Uri nxUri, String eventOid) {
        Uri.Builder urlBuilder = new Uri.Builder();

        urlBuilder.scheme("cc")
                .authority(ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide))
                .appendPath(ApplicationDelegate.getContext().getString(R.string.cc_application_oid))
                .appendPath(eventOid);

        if (nxUri != null) {
            urlBuilder.appendPath(nxUri.getAuthority());

            for (String name : nxUri.getQueryParameterNames()) {
                urlBuilder.appendQueryParameter(name, nxUri.getQueryParameter(name));
            }
        }

        return urlBuilder.build();
    }
}
