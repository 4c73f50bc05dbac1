package com.pelnenix.net.response;

/**
 * A response body that could not be read as a {@link Result}, or a response that is missing.
 */
public class ResultException extends Exception {
    public ResultException() {
        super();
    }

    public ResultException(Throwable cause) {
        super(cause);
    }
}
