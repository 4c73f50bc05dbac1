package com.pelnenix.bearing.client.util.db;

/**
 * A database migration could not even be planned, e.g. the schema could not be read.
 */
public class MigrationException extends Exception {
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
