package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pubnub.api.PubNub;
import com.pubnub.api.endpoints.History;

/**
 * Which part of a channel's history to fetch from PubNub.
 */
public abstract class MessageHistoryFilter
{
    protected final String channel;

    protected MessageHistoryFilter(String channel)
    {
        this.channel = channel;
    }

    public String getChannel()
    {
        return channel;
    }

    /**
     * @return the history request of this filter
     */
    public abstract History buildHistory(PubNub pubnub);

    /**
     * The whole history (the last 100 messages).
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter
    {
        public FullMessageHistoryFilter(String channel)
        {
            super(channel);
        }

        @Override
        public History buildHistory(PubNub pubnub)
        {
            return pubnub.history().channel(channel).count(100);
        }
    }
}
