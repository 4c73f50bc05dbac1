/*
 * Turns an integer filter type into a MessageHistoryFilter for a messaging channel, and maps a
 * filter back to its type: 0 is full history, 1 is pending messages and 2 is last message.
 * filterFromType sends each type to one of three builders. Only the pending builder does real
 * work: it loads the channel's encrypted history from device storage through MessageHistory.read
 * and builds its filter from that history's end time token.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public abstract class MessageHistoryFilterFactory
{
    private static final String TAG = "MessageHistoryFilterFactory";


    /**
     * Uses the other attendee's oid as the key prefix for the stored history. Falls back to a
     * value of -1 when the other oid is unknown, no stored history is loaded, the end token is
     * absent, or reading throws. A missing file is treated as the normal case and is not logged.
     */
    protected static MessageHistoryFilter buildPendingHistoryFilter(MessagingChannel channel)
    {
        String otherOid = channel.getOtherOid(User.getInstance().getOid());
        if ( otherOid != null ) {

            MessageHistory messageHistory = new MessageHistory(channel.getName());
            try {
                if ( messageHistory.read(otherOid)) {

                    MessageHistory.TimeToken timeToken = messageHistory.getStartToken();

                    // The end token is the third element of the stored history array; its raw
                    // value is what the pending filter is built from.
                    timeToken = messageHistory.getEndToken();
                    if ( timeToken != null ) {

                        return new PendingMessagesHistoryFilter(channel.getName(), timeToken.getValue());
                    }
                }
            }
            catch (InvalidKeyException | IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException | IOException e) {

                if ( e != null && !(e instanceof FileNotFoundException) ) {

                    CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter", e);
                }
            }
        }
        else {

            CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter - other attendee oid is not defined for channel = " + channel);
        }

        return new PendingMessagesHistoryFilter(channel.getName(), -1L);
    }

    protected static MessageHistoryFilter buildLastMessageHistoryFilter(MessagingChannel channel)
    {
        return new LastMessageHistoryFilter(channel.getName(), 1);
    }

    protected static MessageHistoryFilter buildFullMessageHistoryFilter(MessagingChannel channel)
    {
        return new MessageHistoryFilter.FullMessageHistoryFilter(channel.getName());
    }

    /**
     * Returns null only for a null channel, because every builder returns a new filter. Any type
     * other than 1 or 2, including negative ones, yields the full-history filter.
     */
    public static MessageHistoryFilter filterFromType(MessagingChannel channel, int type)
    {
        if ( channel == null ) {

            CCLogger.error(TAG, "filterFromType", "Cannot get filter for undefined channel.");
            return null;
        }

        MessageHistoryFilter filter = null;
        switch ( type ) {
            case 0 :
                filter = buildFullMessageHistoryFilter(channel);
                break;
            case 1 :
                filter = buildPendingHistoryFilter(channel);
                break;
            case 2 :
                filter = buildLastMessageHistoryFilter(channel);
                break;
            default :
                filter = buildFullMessageHistoryFilter(channel);
        }

        return filter;
    }

    /**
     * Maps each of the three known filter classes back to its type number; returns -1 for null or
     * for any other filter.
     */
    public static int typeForFilter(MessageHistoryFilter filter)
    {
        int type = -1;
        if ( filter instanceof MessageHistoryFilter.FullMessageHistoryFilter ) {

            type = 0;
        }
        else if ( filter instanceof PendingMessagesHistoryFilter ) {

            type = 1;
        }
        else if ( filter instanceof LastMessageHistoryFilter ) {

            type = 2;
        }

        return type;
    }

}
