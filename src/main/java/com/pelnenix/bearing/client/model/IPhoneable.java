package com.pelnenix.bearing.client.model;

/**
 * Marks a model that can be called by phone.
 */
public interface IPhoneable {
}
