package com.pelnenix.exception;

/**
 * Thrown when a database can't serve a query, e.g. an event query without a selected event.
 * Such a failed precondition is a database assertion: its message says all there is to say.
 * A database error passed on with its cause is not one, unless marked so.
 */
public class DatabaseException extends RuntimeException {
    private boolean dbAssert;

    public DatabaseException(String message) {
        super(message);
        this.dbAssert = true;
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isDbAssert() {
        return dbAssert;
    }

    public void setDbAssert(boolean dbAssert) {
        this.dbAssert = dbAssert;
    }
}
