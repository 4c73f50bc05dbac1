/*
 * Fills the host map from string resources, one resource per placeholder.
 */
package com.pelnenix.bearing.client.global.service;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The hosts built into the app (string resources), for a data center that settings.json doesn't define.
 */
public class StaticHostProvider extends HostProvider {

    public StaticHostProvider() {
        Context context = ApplicationDelegate.getContext();
        // Paired with DynamicHostProvider.PLACEHOLDERS by index, so both arrays must keep the same
        // length and order. The first resource is the "<hub>" host and the last is the "<game>"
        // host.
        int[] hosts = {R.string.cc_hub_basesync, R.string.cc_hub_accounts, R.string.cc_event_center_basesync,
                R.string.cc_events_host, R.string.cc_versions_host, R.string.cc_login_portal,
                R.string.cc_online_event_guide, R.string.cc_chat, R.string.cc_attendee_directory_basesync,
                R.string.cc_authentication_service, R.string.cc_live_qa_basesync, R.string.cc_click,
                R.string.cc_profile_host, R.string.cc_analytics_host, R.string.survey_polling_server,
                R.string.cc_game_host};
        for (int i = 0; i < hosts.length; i++) {
            urlMap.put(DynamicHostProvider.PLACEHOLDERS[i], context.getString(hosts[i]));
        }
    }
}
