package com.pelnenix.bearing.client.model;

/**
 * Marks a model that leads somewhere when tapped.
 */
public interface INavigable {
}
