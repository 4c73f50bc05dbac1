package com.pelnenix.bearing.client.eventguide.messaging.model;

/**
 * A request to the messaging service for a channel's history: which channel, and which filter
 * (MessageHistoryFilterFactory types: 0 full, 1 pending, 2 last message).
 */
public class FilterMessage {
    public String channel;
    public int filterType;
}
