package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation {@link ScreenLocker} locks (portrait on phones) or frees (tablets).
 * Activities implement it with their own orientation methods.
 */
public interface IScreenLockable {
    int getRequestedOrientation();

    void setRequestedOrientation(int requestedOrientation);
}
