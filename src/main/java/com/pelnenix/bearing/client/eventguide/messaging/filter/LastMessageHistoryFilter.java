/*
 * Asks PubNub for the channel's history limited to the count given at construction, so each filter
 * instance carries its own count.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pubnub.api.PubNub;
import com.pubnub.api.endpoints.History;

/**
 * The last messages of a channel.
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter
{
    private final int count;

    public LastMessageHistoryFilter(String channel, int count)
    {
        super(channel);
        this.count = count;
    }

    @Override
    public History buildHistory(PubNub pubnub)
    {
        return pubnub.history().channel(channel).count(count);
    }
}
