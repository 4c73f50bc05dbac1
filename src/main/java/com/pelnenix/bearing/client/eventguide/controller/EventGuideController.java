package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.view.GuideFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The event guide's home (nx://home, nx://guide, nx://eventGuide): the guide cards, the side menu, and the url it
 * was asked to open next ("nx_url_to_open_next", from a notification, a reminder, a scanned code or a link).
 */
public class EventGuideController extends GuideActivity {

    private final List<PlayerAction.TriggerName> deferredPlayerActions = new ArrayList<>();
    private boolean deferPlayerActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new GuideFragment(), "guide_fragment_tag")
                    .commit();
            SynchronizationClient.getInstance().startSync(0);
            registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE);
            openNextUrl(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openNextUrl(intent);
    }

    private void openNextUrl(Intent intent) {
        String url = intent.getStringExtra("nx_url_to_open_next");
        intent.removeExtra("nx_url_to_open_next");
        if (TextUtils.isEmpty(url) || NavigationType.isSameAuthorityUrl(url, "nx://home")
                || NavigationType.isSameAuthorityUrl(url, "nx://guide")) {
            return;
        }
        NavigationHelper.openWithAccessHandler(AccessHandler.get(this), url, null);
    }

    /**
     * Game actions are held back while the user is prompted (e.g. to log in), so that they are credited to the
     * user's player once the prompt is done.
     */
    public void deferPlayerActions() {
        deferPlayerActions = true;
    }

    @Override
    public void registerPlayerAction(PlayerAction.TriggerName triggerName) {
        if (deferPlayerActions) {
            deferredPlayerActions.add(triggerName);
        } else {
            super.registerPlayerAction(triggerName);
        }
    }

    public void dispatchDeferredPlayerActions() {
        deferPlayerActions = false;
        for (PlayerAction.TriggerName triggerName : deferredPlayerActions) {
            super.registerPlayerAction(triggerName);
        }
        deferredPlayerActions.clear();
    }
}
