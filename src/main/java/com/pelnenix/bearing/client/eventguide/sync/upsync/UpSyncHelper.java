package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.model.IUpSyncable;

import org.json.JSONObject;

/**
 * The bodies of the up sync requests.
 */
public class UpSyncHelper {

    /**
     * @return the body that creates or updates the model on the server: its syncable form, e.g. {"bookmark": {...}}.
     * The models have no partial form, so a full sync sends the same body.
     */
    public static JSONObject getParamsForSyncObject(IUpSyncable syncObject, boolean fullSync) {
        return syncObject != null ? syncObject.getSyncable() : null;
    }
}
