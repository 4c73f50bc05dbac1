package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown when no intent can be built for a url: nothing on the device handles it, or it is opened another way
 * (a PDF downloaded first).
 */
public class NullIntentException extends Exception {
}
