package com.pelnenix.view.util;

import android.view.View;

/**
 * A view holder that {@link ItemTouchCallback} lets the user swipe: only its content view moves,
 * uncovering the actions behind it.
 */
public interface ISwipable {
    boolean isSwipable();

    View getContentView();
}
