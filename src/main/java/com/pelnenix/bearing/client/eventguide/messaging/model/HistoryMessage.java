package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;

/**
 * The messaging service's answer to a history request: the channel's history, the channel, the filter type asked
 * for, and how many channels are being answered for in all.
 */
public class HistoryMessage {
    public MessageHistory history;
    public MessagingChannel messageChannel;
    public int totalChannels;
    public int filterType;

    public HistoryMessage(MessageHistory history, MessagingChannel messageChannel, int totalChannels, int filterType) {
        this.history = history;
        this.messageChannel = messageChannel;
        this.totalChannels = totalChannels;
        this.filterType = filterType;
    }
}
