package com.pelnenix.bearing.client.model;

/**
 * Marks one that is told whether a long operation (e.g. a map download) succeeded.
 */
public interface ISuccessFailure {
}
