/*
 * Binds to BannerService while started and shows whichever banner the service returns from
 * getNextBanner, each time the service calls back through bannerTimerFired. The ServiceConnection
 * keeps the service, makes this fragment its delegate and draws a banner at once. onStop drops the
 * delegate and the reference before unbinding, so no callback reaches a stopped fragment. Pause
 * and resume are forwarded only while the service is connected; if the connection arrives after
 * onResume, the resume is not forwarded and onServiceConnected draws a banner instead.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event's sponsor banner under a list: shows the banner {@link BannerService} rotates to (hidden while there is
 * none); a tap opens the banner's url. The rotation pauses while the screen is paused.
 */
public class BannerFragment extends Fragment implements IBannerServiceDelegate {

    public static final String BANNER_TAG = "banner_fragment";

    private ImageView bannerImage;
    private BannerService bannerService;

    /**
     * Binding is asynchronous, so bannerService is set only here and cleared on disconnect or in
     * onStop; every use of it checks for null.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves bannerService null, so the view stays as it is and
            // taps do nothing.
            if (!(binder instanceof BannerService.BannerServiceBinder)) {
                return;
            }
            bannerService = ((BannerService.BannerServiceBinder) binder).getService();
            bannerService.setDelegate(BannerFragment.this);
            // Draws a banner right away instead of waiting for the service's first callback.
            bannerTimerFired();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bannerService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bannerImage = (ImageView) inflater.inflate(R.layout.banner_fragment, container, false);
        // A tap asks the service for a banner again and opens its url: a network url through
        // buildIntentFromUrl, any other url as an in-app one. The tap counts as a game action only
        // when there is a url to open.
        bannerImage.setOnClickListener(v -> {
            Banner banner = bannerService != null ? bannerService.getNextBanner() : null;
            if (banner != null && !TextUtils.isEmpty(banner.getUrl())) {
                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.TAP_BANNER);
                IntentBuilder intentBuilder = new IntentBuilder();
                try {
                    startActivity(URLUtil.isNetworkUrl(banner.getUrl()) ? intentBuilder.buildIntentFromUrl(v.getContext(), banner.getUrl())
                            : intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), banner.getUrl()));
                } catch (NullIntentException e) {
                    // no app opens the url
                }
            }
        });
        return bannerImage;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback comes
        // later, so bannerService is still null right after this call.
        getActivity().bindService(new Intent(getActivity(), BannerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerService != null) {
            bannerService.resumeBannerRotation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerService != null) {
            bannerService.pauseBannerRotation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the delegate before unbinding keeps the service from calling back into this
        // fragment once it is stopped.
        if (bannerService != null) {
            bannerService.setDelegate(null);
            bannerService = null;
        }
        getActivity().unbindService(connection);
    }

    @Override
    public void bannerTimerFired() {
        Banner banner = bannerService != null ? bannerService.getNextBanner() : null;
        // The view exists only after onCreateView; before that there is nothing to draw into.
        if (bannerImage == null) {
            return;
        }
        // With no banner the view is GONE, so it takes no space in the layout. A banner makes it
        // visible again, sets its name as the content description and loads its image.
        bannerImage.setVisibility(banner != null ? View.VISIBLE : View.GONE);
        if (banner != null) {
            bannerImage.setContentDescription(banner.getName());
            ImageLoader.loadImage(bannerImage, banner.getBannerAssetUrl());
        }
    }
}
