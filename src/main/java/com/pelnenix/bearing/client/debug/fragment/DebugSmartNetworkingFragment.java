package com.pelnenix.bearing.client.debug.fragment;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * Network tools (nx://debugSmartNetworking): the connection, the data center in use with its hub and accounts
 * hosts, and a switch to the other data center.
 */
public class DebugSmartNetworkingFragment extends DebugFragment {

    @Override
    protected void build() {
        text("Online: " + NetworkAvailabilityCheck.isOnline());
        text("Data center: " + PreferencesHelper.getSelectedAppDataCenter());
        if (HostProviderManager.isEnabled()) {
            text("Hub: " + HostProviderManager.getProvider().substituteHost("<hub>"));
            text("Accounts: " + HostProviderManager.getProvider().substituteHost("<accounts>"));
            button("Switch data center", v -> {
                PreferencesHelper.toggleDataCenter();
                rebuild();
            });
        }
    }
}
