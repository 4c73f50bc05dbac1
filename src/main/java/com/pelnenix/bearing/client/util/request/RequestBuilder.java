package com.pelnenix.bearing.client.util.request;

import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

/**
 * Chains request handlers in the order they are added; {@link #build()} gives the first, which runs the others.
 */
public class RequestBuilder {

    private RequestHandler first;
    private RequestHandler last;

    public RequestBuilder chainRequest(RequestHandler handler) {
        if (first == null) {
            first = handler;
        } else {
            last.setSuccessorRequest(handler);
        }
        last = handler;
        return this;
    }

    public RequestHandler build() {
        return first;
    }
}
