package com.pelnenix.bearing.client.eventguide.banner;

/**
 * Is told by {@link BannerService} when the next banner is to be shown ({@link BannerService#getNextBanner()}).
 */
public interface IBannerServiceDelegate {

    void bannerTimerFired();
}
