package com.pelnenix.exception;

/** The comment server could not give the comments (no feed item or url, or an error status). */
public class CommentServerException extends Exception {

    public CommentServerException() {
        super("Comment server error");
    }

    public CommentServerException(int statusCode) {
        super("Comment server error: " + statusCode);
    }
}
