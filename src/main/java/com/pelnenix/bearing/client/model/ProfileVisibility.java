/*
 * Whether a profile is public or private; Organization always reports PUBLIC.
 */
package com.pelnenix.bearing.client.model;

public enum ProfileVisibility {
    PUBLIC,
    PRIVATE
}
