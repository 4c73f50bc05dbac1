/*
 * Sets up an event before its guide opens. onCreate takes the event from the intent or the current
 * selection, stores it as selected and opened, shows its name and icon, and schedules
 * openEventGuide after SPLASH_MILLIS. onDestroy cancels that schedule. With no event at all, it
 * opens the event directory instead.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The event's splash screen, shown while an event opens: it selects the event, remembers it as the opened one
 * and then opens the event guide (passing on the url to open next). For screenshots (nx://eventSplashForScreenShots)
 * it stays.
 */
public class SplashController extends AViewController {

    private static final long SPLASH_MILLIS = 1500;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * screen.
     */
    private final Handler handler = new Handler();
    /**
     * A single fixed Runnable, so onDestroy can remove the same instance that was posted; a new
     * lambda there would not match it.
     */
    private final Runnable openGuide = this::openEventGuide;
    private Event event;

    @Override
    protected int specifyContentViewId() {
        return R.layout.splash_layout;
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        event = getIntent().getParcelableExtra("com.pelnenix.activeEvent");
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        if (event != null) {
            // Selecting the event and saving the opened-event record happen before super.onCreate,
            // so both are in place when the base controller sets up.
            Event.setSelectedEvent(event);
            new OpenedEvent(event).save();
        }
        super.onCreate(bundle);

        if (event == null) {
            startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
            finish();
            // Returns before any view of the splash layout is touched.
            return;
        }

        ((TextView) findViewById(R.id.splash_event_name)).setText(event.getName());
        // With an empty icon url, the image view keeps what the layout gives it.
        if (!TextUtils.isEmpty(event.getIconUrl())) {
            ImageLoader.loadImage((ImageView) findViewById(R.id.splash_event_icon), event.getIconUrl());
        }

        Uri data = getIntent().getData();
        // Only the host is compared, so a uri of any scheme with that host keeps the splash up
        // with no timer.
        boolean forScreenshots = data != null && "eventSplashForScreenShots".equals(data.getHost());
        if (!forScreenshots) {
            handler.postDelayed(openGuide, SPLASH_MILLIS);
        }
    }

    /**
     * Passes the same event on under the extra key this screen reads, and forwards the next url
     * only when it is non-empty. It then finishes, so Back does not return to the splash.
     */
    private void openEventGuide() {
        Intent intent = new Intent(this, EventGuideController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);
        String nextUrl = getIntent().getStringExtra("nx_url_to_open_next");
        if (!TextUtils.isEmpty(nextUrl)) {
            intent.putExtra("nx_url_to_open_next", nextUrl);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Keeps the guide from opening after the splash is gone, for example when it is closed
        // within the 1.5 seconds.
        handler.removeCallbacks(openGuide);
        super.onDestroy();
    }
}
