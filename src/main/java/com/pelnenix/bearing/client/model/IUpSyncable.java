package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A model that is sent up to the server: its body, and what to do with the server's answer.
 */
public interface IUpSyncable {
    JSONObject getSyncable();

    void onSyncSuccess(Object responseObject);
}
