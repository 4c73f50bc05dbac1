package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * Told when an alert banner of a detail page is tapped or dismissed.
 */
public interface AlertBannerCallback {

    void onBannerClick();

    void onDismiss();
}
