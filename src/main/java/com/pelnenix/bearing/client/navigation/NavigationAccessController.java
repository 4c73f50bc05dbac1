/*
 * Decides whether navigating to a URL may proceed or needs a login, based on the active event.
 * getAuthenticationAction gathers four factors: logged in, invite-only event, locked content and
 * attendee status. AuthenticationFactors packs them into an AccessMask and looks up the action in
 * a static table filled once when the class loads. A combination missing from the table proceeds,
 * and so does an attendee URL when the privacy feature is on. The locked state comes from the
 * given launch item; without one, it comes from a LockedContentVerifier context or else from a
 * database lookup by URL.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

public class NavigationAccessController {

    private static final String TAG = NavigationAccessController.class.getSimpleName();

    /**
     * Shared by all instances and filled only by the static initializer. Because AccessMask
     * equality is by mask value, a freshly built mask with the same flags finds the stored entry.
     */
    private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<>();
    private AuthenticationFactors authenticationFactors = new AuthenticationFactors();

    static {
        initAccessConditions();
    }

    public enum AuthenticationAction {
        PROCEED_TO_CONTENT,
        MUST_LOGIN_TO_PROCEED,
        REMOVED_FROM_EVENT
    }

    public final AuthenticationAction getAuthenticationAction(String url, Context context, LaunchItem launchItem) {
        AuthenticationAction action = AuthenticationAction.PROCEED_TO_CONTENT;
        // Without an active event every URL proceeds.
        if (ActiveEventHelper.getActiveEvent(context) != null) {
            boolean eventInviteOnly = isEventInviteOnly();
            boolean locked = false;
            if (launchItem == null) {
                // The "context" parameter is removed before matching, so a URL differing only in
                // that parameter still finds its locked state or launch item.
                String strippedUrl = NavigatorUrl.strip(url, "context");
                if (context instanceof LockedContentService.LockedContentVerifier) {
                    try {
                        locked = ((LockedContentService.LockedContentVerifier) context).isLocked(strippedUrl);
                    } catch (LockedContentService.InitializationError initializationError) {
                        String msg = "Unable to verify locked content from the LockedContentService, " +
                                "falling back to database access - " + initializationError.getMessage();
                        CCLogger.warn(TAG, "getAuthenticationAction", msg);
                        // On verifier failure the launch item is loaded from the database instead,
                        // and its locked flag is used below.
                        launchItem = getLaunchItem(strippedUrl);
                    }
                } else {
                    launchItem = getLaunchItem(strippedUrl);
                }
            }
            if(launchItem != null){
                // Only a launch item overrides locked. After a successful verifier check
                // launchItem stays null, so the verifier's answer is kept.
                locked = launchItem.isLocked();
            }
            boolean authenticated = AuthenticationHelper.isAuthenticated();
            boolean isAttendee = NavigationAccessController.isUserOnAttendeeList();
            // Only PROCEED_TO_CONTENT and MUST_LOGIN_TO_PROCEED can come back. The table holds
            // only these two, and the fallbacks are PROCEED_TO_CONTENT, so REMOVED_FROM_EVENT is
            // never returned.
            action = authenticationFactors.getAuthenticationAction(eventInviteOnly, locked, authenticated, isAttendee, url);
        }
        return action;
    }



    private LaunchItem getLaunchItem(String url) {
        return LaunchItem.findFirstByField(LaunchItem.class, "url", url);
    }

    private static boolean isEventInviteOnly() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) { return false; }
        return selectedEvent.isInviteOnly();
    }

    /**
     * Taken together, the conditions are true only when a selected event exists, it is not
     * invite-only and the user is not on its attendee list.
     */
    public static boolean canUserJoinAttendeeList() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) { return false; }
        return (
            (AuthenticationHelper.isAuthenticated() || !Event.getSelectedEvent().isInviteOnly())
            && !NavigationAccessController.isUserOnAttendeeList()
            && !Event.getSelectedEvent().isInviteOnly()
        );
    }

    /**
     * True only for an authenticated user associated with the selected event's oid. An
     * unauthenticated user is therefore never an attendee, which matches the unauthenticated table
     * entries.
     */
    public static boolean isUserOnAttendeeList() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) { return false; }
        User user = User.getInstance();
        return user != null &&
               AuthenticationHelper.isAuthenticated() &&
               user.isAssociatedWithEvent(selectedEvent.getOid());
    }

    private static class AccessMask {
        private int mask;

        public AccessMask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee){
          mask =  generateBitmask(isLoggedIn, isInviteOnly, isLocked, isAttendee);
        }

        protected int getMask(){
            return mask;
        }

        private Integer generateBitmask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee) {
            int bitmask = 0;
            // Each flag has its own bit, so the 16 flag combinations give distinct masks. For
            // example, logged in plus attendee gives (1 << 20) | (1 << 8) = 0x100100.
            if(isLoggedIn) bitmask |= (1 << 20);
            if(isInviteOnly) bitmask |= (1 << 16);
            if(isLocked) bitmask |= (1 << 12);
            if(isAttendee) bitmask |= (1 << 8);
            return bitmask;
        }

        @Override
        public int hashCode() {
            return mask;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof AccessMask) {
               // Equality depends only on the mask, consistent with hashCode returning it.
               return ((AccessMask) other).getMask() == this.getMask();
            } else {
               return super.equals(other);
            }
        }

        @Override
        public String toString() {
            return maskToString(mask);
        }

        private String maskToString(int mask) {
            return "isLoggedIn=" + String.valueOf(isLoggedIn(mask))
                    + " isInviteOnly=" + String.valueOf(isInviteOnly(mask))
                    + " isLocked=" + String.valueOf(isLocked(mask))
                    + " isAttendee=" + String.valueOf(isAttendee(mask));
        }

        private boolean isAttendee(int mask) {
            // 0x100 equals 1 << 8, so this tests exactly the attendee bit.
            return ( 0x100 & mask ) == (1 << 8);
        }

        private boolean isInviteOnly(int mask) {
            return (0x10000 & mask) == (1 << 16);
        }
        private boolean isLocked(int mask) {
            return ( 0x1000 & mask ) == (1 << 12);
        }

        private boolean isLoggedIn(int mask) {
            return ( 0x100000 & mask ) == (1 << 20);
        }
    }

    private class AuthenticationFactors {

        public AuthenticationAction getAuthenticationAction(boolean isEventInviteOnly, boolean locked, boolean isAuthenticated, boolean isAttendee, String url) {
            AuthenticationAction action;
            // A null URL is never an attendee URL.
            boolean isAttendeeUrl = url != null && url.startsWith("nx://attendees");
            // Check if this url is an attendee url for the attendee directory privacy feature
            if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && isAttendeeUrl){
                // This is an attendee url
                action = AuthenticationAction.PROCEED_TO_CONTENT;
            }
            else {
                // Look up the action for this combination of access conditions
                AccessMask mask = new AccessMask(
                        isAuthenticated,
                        isEventInviteOnly,
                        locked,
                        isAttendee
                );
                // For example, unauthenticated, not invite-only, locked and not attendee finds
                // MUST_LOGIN_TO_PROCEED. Authenticated but not attendee has no entry and proceeds.
                action = accessConditionMap.get(mask);
                if (action == null) {
                    //this clause mainly applies if a conditional does not include every possible permutation
                    action = AuthenticationAction.PROCEED_TO_CONTENT;
                }
            }
            return action;
        }
    }

    private static void initAccessConditions(){

        // The two groups never share a mask, so the order of these calls does not matter.
        initAuthenticated();
        initUnauthenticated();

    }
    /**
     * Every unauthenticated entry has attendee false. Locked content needs a login whether or not
     * the event is invite-only.
     */
    private static void initUnauthenticated() {

        // unauthenticated
        accessConditionMap.put(new AccessMask(false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(false, false, true, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        accessConditionMap.put(new AccessMask(false, true, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(false, true, true, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
    }
    /**
     * The only authenticated entry is a not invite-only, unlocked attendee. Every other
     * authenticated combination falls back to PROCEED_TO_CONTENT.
     */
    private static void initAuthenticated() {

        // authenticated
        accessConditionMap.put(new AccessMask(true, false, false, true), AuthenticationAction.PROCEED_TO_CONTENT);
    }


}
