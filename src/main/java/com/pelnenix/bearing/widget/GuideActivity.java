/*
 * Base activity for the event guide's screens, built on the side menu or bottom navigation base
 * and answering that base, the active event helper, the locked content checks and the permission
 * flow. onCreate sets the active event from the saved state or the intent before the base class
 * creates the screen, then fills the drawer and loads the locked content list of the selected
 * event. The active event is saved again with the instance state, and when none was set it falls
 * back to the selected event.
 */
package com.pelnenix.bearing.widget;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.LockedContentService;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

/**
 * Base of the event guide's screens: the toolbar, the side menu (or the bottom navigation of NAX events), the
 * screen's content in R.id.container, the event it shows, and the access handler that opens urls for it.
 */
public class GuideActivity extends BaseDrawerOrBottomNavActivity implements MenuItemSelectionHandler.MenuItemSelectionActions,
        ActiveEventHelper.IActiveEventContext, LockedContentService.LockedContentVerifier, ManagedPermissionActivity {

    /**
     * Tag under which the drawer's EventExtrasFragment is added and later found again by
     * onDrawerOpen.
     */
    private static final String DRAWER_TAG = "event_extras";

    private Event activeEvent;
    private final PermissionManager permissionManager = new PermissionManager(this);   // the calendar and contact exports ask through it

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the base activity first, then to the manager, which matches them to the
        // permission requests it made.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.guide_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        super.onCreate(savedInstanceState);

        AccessHandler.get(this);
        // The drawer is null for layouts without one. The tag lookup stops a recreated activity,
        // whose fragment manager brings the fragment back by itself, from adding a second one.
        if (drawer != null && getSupportFragmentManager().findFragmentByTag(DRAWER_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigation_drawer, new EventExtrasFragment(), DRAWER_TAG)
                    .commit();
        }

        final String eventOid = Event.getSelectedEventOid();
        // The locked content of the selected event loads on a pooled background thread, and only
        // when an event is selected.
        if (eventOid != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> LockedContentService.load(eventOid));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    protected void onDrawerOpen() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DRAWER_TAG);
        // instanceof is also false for null, so opening the drawer before the fragment exists does
        // nothing.
        if (fragment instanceof EventExtrasFragment) {
            ((EventExtrasFragment) fragment).reload();
        }
    }

    @Override
    protected void onDrawerClose() {
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }

    @Override
    public Event getActiveEvent() {
        // Falls back to the selected event while no active event has been set.
        return activeEvent != null ? activeEvent : Event.getSelectedEvent();
    }

    @Override
    public boolean isLocked(String url) throws LockedContentService.InitializationError {
        // Checks against the selected event's oid, not against the active event.
        return LockedContentService.isLocked(Event.getSelectedEventOid(), url);
    }

    public void logIn() {
        AuthenticationHelper.redirectActivityToLoginPage(this, false, false);
    }

    public void logOut() {
        AuthenticationHelper.logOut(this, () -> startActivity(new IntentBuilder().buildEventGuideReturnIntent(this)));
    }

    @Override
    public void backToAllEvents() {
        startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        // Finishing removes the guide from the back stack, so Back does not lead into the left
        // event.
        finish();
    }
}
