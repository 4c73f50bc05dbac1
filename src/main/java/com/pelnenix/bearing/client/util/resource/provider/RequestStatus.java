package com.pelnenix.bearing.client.util.resource.provider;

/**
 * Message back to the UI thread on how a request gets on: "start" or "fail".
 */
class RequestStatus {
    LoadableRequest request;
    String status;
}
