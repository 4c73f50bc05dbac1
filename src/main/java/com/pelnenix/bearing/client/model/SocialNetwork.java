package com.pelnenix.bearing.client.model;

/**
 * Networks a post can be shared to; COMPASS is the event's own activity feed.
 */
public enum SocialNetwork {
    COMPASS
}
