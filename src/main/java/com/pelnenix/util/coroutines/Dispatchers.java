package com.pelnenix.util.coroutines;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * The dispatchers the app's coroutines run on: one place to name them, so that they can be swapped as a whole.
 */
public final class Dispatchers {
    public static CoroutineDispatcher Main = kotlinx.coroutines.Dispatchers.getMain();
    public static CoroutineDispatcher IO = kotlinx.coroutines.Dispatchers.getIO();
    public static CoroutineDispatcher Default = kotlinx.coroutines.Dispatchers.getDefault();

    private Dispatchers() {
    }

    public static CoroutineDispatcher getIO() {
        return IO;
    }
}
