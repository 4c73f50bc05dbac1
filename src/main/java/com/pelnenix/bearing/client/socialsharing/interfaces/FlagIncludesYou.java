package com.pelnenix.bearing.client.socialsharing.interfaces;

/**
 * An activity-feed post or comment that the user can flag (report); it knows whether the user has flagged it.
 */
public interface FlagIncludesYou {

    boolean getFlagIncludesYou();

    void setFlagIncludesYou(boolean flagIncludesYou);
}
