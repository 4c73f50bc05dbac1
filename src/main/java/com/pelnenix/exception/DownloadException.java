package com.pelnenix.exception;

/** A file download that failed (network or file system). */
public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
