/*
 * Wraps question text in the JSON body for posting a question, e.g. "Hi?" becomes
 * {"data":{"type":"questions","attributes":{"body":"Hi?"}}}.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

fun buildJSONBody(question: String): JSONObject {
    val body = JSONObject()
    val data = JSONObject()
    data.put("type", "questions")

    val attributes = JSONObject()
    attributes.put("body", question)

    data.put("attributes", attributes)
    body.put("data", data)

    return body
}
