package com.pelnenix.bearing.client.eventguide.invitations;

import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.model.Event;

/**
 * Counts of the user's invitations.
 */
public class InvitationUtils {

    /**
     * @return the number of the user's invitations to appointments of the event waiting for an answer
     */
    public static int getInvitationAttendeesCount(Event event) {
        if (event == null || !event.getOid().equals(Event.getSelectedEventOid())) {
            return 0;
        }
        return Invitation.getBadgeCount();
    }
}
