package com.pelnenix.exception;

/** A list template's JavaScript gave undefined where a value was needed. */
public class JavascriptUndefinedException extends RuntimeException {
    public JavascriptUndefinedException(String message) {
        super(message);
    }
}
