package com.pelnenix.bearing.client.eventguide.helper;

/**
 * Gets the first say on the back button of an activity.
 */
public interface OnBackPressedListener {
    /**
     * @return true if the back press was handled, false to let the activity handle it
     */
    boolean onBackPressed();
}
