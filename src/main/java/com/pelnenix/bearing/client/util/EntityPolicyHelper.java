/*
 * Decides whether a session may be added to or removed from the schedule, using the entity
 * policies linked to it in the local database. The two check methods return a result code that
 * showPolicyErrorDialog turns into an alert. Both checks return 0 (allowed) at once unless
 * session_rules is enabled in both the application settings and the event. getEntityPolicies is
 * the only database access and builds one EntityPolicy per joined row.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.EntityPolicy;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Result codes: 0 = allowed, 1 = required session can't be removed,
 * 2 = associated session can't be removed, 3 = associated session can't be added.
 */
public class EntityPolicyHelper {
    private static final String TAG = EntityPolicyHelper.class.getSimpleName();

    public void showPolicyErrorDialog(int errorCode, FragmentActivity activity) {
        if (activity == null) {
            return;
        }

        // Zero is only a placeholder: codes 1 to 3 set both ids, and any other code, 0 included,
        // returns before a dialog is built.
        int alertTitle = 0;
        int alertText = 0;

        switch (errorCode) {
            case 1:
                alertTitle = R.string.entity_policy_denied_action_required_session_remove_from_schedule_title;
                alertText = R.string.entity_policy_denied_action_required_session_remove_from_schedule_message;
                break;

            case 2:
                alertTitle = R.string.entity_policy_denied_action_associated_session_remove_from_schedule_title;
                alertText = R.string.entity_policy_denied_action_associated_session_remove_from_schedule_message;
                break;

            case 3:
                alertTitle = R.string.entity_policy_denied_action_associated_session_add_to_schedule_title;
                alertText = R.string.entity_policy_denied_action_associated_session_add_to_schedule_message;
                break;

            default:
                return;
        }
		// An IllegalStateException from building or showing the dialog is logged and the call ends
		// without a dialog.
		try{
        AlertDialogFragment alertDialog = AlertDialogFragment.buildDialog(alertTitle, alertText, R.string.universal_ok, null);
        alertDialog.show(activity.getSupportFragmentManager());}
		catch(IllegalStateException e){
    		CCLogger.error(TAG, "showPolicyErrorDialog", "IllegalStateException", e);
		}
    }

    public int isAddingSessionAllowed(String sessionOid) {
        // If the feature isn't enabled think them allowed to add a session
        if (!ApplicationSettings.isFeatureEnabled("session_rules") ||
                !Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {
            return 0;
        }

        List<EntityPolicy> policies = getEntityPolicies("activities", sessionOid);


        // Returns 3 for the first associated-session policy whose applied items already reach its
        // maximum. For example, a maximum of 2 with 2 applied returns 3, while 1 applied moves on
        // to the next policy.
        for (EntityPolicy policy : policies) {
            if (policy.isAssociatedSession() && policy.getNumOfScheduleItemsApplied(EntityPolicy.Rule.MAXIMUM) >= policy.getMaximum()) {
                return 3;
            }
        }

        return 0;
    }

    public int isRemovingFromScheduleAllowed(String sessionOid) {
        // If the feature isn't enabled think them allowed to remove a session
        if (!ApplicationSettings.isFeatureEnabled("session_rules") ||
                !Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {
            return 0;
        }

        List<EntityPolicy> policies = getEntityPolicies("activities", sessionOid);

        // Policies are checked in cursor order and the first match returns, so a required policy
        // returns 1 before its associated check is made. An associated policy returns 2 when
        // applied items are at or below the minimum: with a minimum of 1 and 1 applied, removing
        // one would leave 0.
        for (EntityPolicy policy : policies) {
            if (policy.isRequiredSession()) {
                return 1;
            }

            if (policy.isAssociatedSession() && policy.getNumOfScheduleItemsApplied(EntityPolicy.Rule.MINIMUM) <= policy.getMinimum()) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Returns an empty list, never null, when the type or oid is empty or no rows match. Column
     * names are formatted into the query, while the values are bound as arguments.
     */
    protected List<EntityPolicy> getEntityPolicies(String entityType, String entityOid) {
        List<EntityPolicy> policies = new ArrayList<>();
        String rawQuery = String.format("SELECT entity_policies.* FROM entity_policies JOIN entity_policy_memberships ON entity_policies.oid = entity_policy_memberships.entity_policy_oid WHERE %s = ? AND %s = ?;",
                "entity_type",
                "entity_oid");
        Cursor cursor = null;

        try {
            if (TextUtils.isEmpty(entityType) || TextUtils.isEmpty(entityOid)) {
                return policies;
            }

            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(rawQuery, new String[] {
                    entityType, entityOid
            } );
            if (cursor != null && cursor.moveToFirst()) {
                // Each joined row is copied into ContentValues and wrapped in an EntityPolicy. The
                // finally block closes the cursor whether the loop ends normally or throws.
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    policies.add(new EntityPolicy(values));
                } while (cursor != null && cursor.moveToNext());
            }

        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return policies;
    }
}
