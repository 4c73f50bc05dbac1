/*
 * Turns a JSON array of rule actions into one content values row each, ready to be stored for the
 * given event.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule of the game: doing the action (trigger_name) the given number of times completes the achievement.
 */
public class RuleAction {

    public static ContentValues[] parse(String eventOid, JSONArray ruleActions) throws JSONException {
        ContentValues[] result = new ContentValues[ruleActions.length()];

        for (int i = 0; i < ruleActions.length(); i++) {
            // getString and getInt throw JSONException on a missing field, so one bad element
            // fails the whole parse and nothing is returned.
            JSONObject ruleAction = ruleActions.getJSONObject(i);
            result[i] = new ContentValues(4);
            result[i].put("event_oid", eventOid);
            result[i].put("achievement_uid", ruleAction.getString("achievement_uid"));
            result[i].put("trigger_name", ruleAction.getString("trigger_name"));
            result[i].put("times", ruleAction.getInt("times"));
        }

        return result;
    }
}
