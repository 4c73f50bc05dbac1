package com.pelnenix.bearing.client.socialsharing.handlers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The networks (names of {@link com.pelnenix.bearing.client.model.SocialNetwork}, upper case) an item is shared to.
 */
public class SocialNetworkSelectionHandler {

    private final Set<String> networks = new LinkedHashSet<String>();

    public void addNetwork(String network) {
        networks.add(network);
    }

    public boolean isSelected(String network) {
        return networks.contains(network);
    }
}
