package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pubnub.api.PubNub;
import com.pubnub.api.endpoints.History;

/**
 * The messages after a time token (those not in the local history yet); all of them if the time token is negative.
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter
{
    private final long timeToken;

    public PendingMessagesHistoryFilter(String channel, long timeToken)
    {
        super(channel);
        this.timeToken = timeToken;
    }

    @Override
    public History buildHistory(PubNub pubnub)
    {
        History history = pubnub.history().channel(channel).count(100);
        return timeToken < 0 ? history : history.end(timeToken + 1);
    }
}
