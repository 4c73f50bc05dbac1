package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * An alert banner of a detail page: whether it is to be shown now, and its dismissal (it stays hidden after).
 */
public interface AlertBannerActions {

    boolean shouldDisplay();

    void dismiss();
}
