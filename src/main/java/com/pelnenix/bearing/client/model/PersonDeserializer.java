/*
 * Prepares a people sync payload for the streaming deserializer by removing each person's
 * presenting_activities before the rows are saved.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonDeserializer extends StreamingJsonDeserializer {
	private static final String TAG = PersonDeserializer.class.getSimpleName();

    public PersonDeserializer() {
        super("people");
    }

    @Override
    public long deserializeAndSaveObjects(String json) throws SyncException, DatabaseException {
        long rowsAffected = 0;
        try {
            JSONArray jsonArray = getStrippedArray(json);
            rowsAffected = super.deserializeAndSaveObjects(jsonArray.toString());
        }
        catch (JSONException jse) {
            // Keep going.
            CCLogger.warn(TAG, "Unable to parse json from " + json);
        }

        return rowsAffected;
    }

    /**
     * This strips the presenting_activities key, we don't store it in the person model.
     */
    private JSONArray getStrippedArray(final String json) throws JSONException {
        // Each element must be an object with a person key, or getJSONObject throws and the whole
        // batch is skipped. Example: [{"person":{"oid":"a","presenting_activities":[]}}] becomes
        // [{"person":{"oid":"a"}}].
        JSONArray strippedArray = new JSONArray();
        JSONArray array = new JSONArray(json);
        final int length = array.length();
        for(int i = 0; i < length; ++i) {
            JSONObject object = array.getJSONObject(i);
            // unwrap object
            object = object.getJSONObject("person");

            if(object.has("presenting_activities")) {
                object.remove("presenting_activities");
            }

            JSONObject wrapper = new JSONObject();
            wrapper.put("person", object);
            strippedArray.put(wrapper);
        }
        return strippedArray;
    }
}
