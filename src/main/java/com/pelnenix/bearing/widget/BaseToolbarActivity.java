package com.pelnenix.bearing.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.view.util.CCToolbar;
import com.pelnenix.view.util.MenuStyleHelper;
import com.pelnenix.view.util.StyleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a BaseActivity with Toolbar support
 *
 */
public abstract class BaseToolbarActivity extends AViewController {
    /**
     * Implement this interface to be notified of SearchView expand/collapse events
     */
    public static interface ExpandSearchDelegate {
        /**
         * Action to take when the SearchView is expanded
         * @param menuItem      MenuItem that activated the SearchView
         */
        public void onExpandSearchView(MenuItem menuItem);

        /**
         * Action to take when the SearchView is collapsed
         */
        public void onCollapseSearchView();
    }

    protected CCToolbar toolbar;                // Nav bar toolbar
    private BroadcastReceiver receiver;         // Receiver for theme update
    private List<ExpandSearchDelegate> expandDelegates = new ArrayList<>();     // Delegates interested in expand/collapse events
    private boolean isNavIconChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // Runs after initActionBar because it needs the support action bar that initActionBar
        // installs from the toolbar.
        hideUpButton();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-applies the theme on every start, because theme broadcasts sent while stopped are
        // missed once the receiver is unregistered in onStop.
        updateTheme();

        // Register observer to update theme
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so only one receiver is registered while the
        // activity is visible.
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            if (localBroadcastManager != null) {
                localBroadcastManager.unregisterReceiver(receiver);
            }
        }
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    /**
     * Consumes the hardware menu key
     * @param keyCode   Hardware KeyCode
     * @param event     KeyEvent
     * @return          True for KEYCODE_MENU click. Otherwise, the super's method return value.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the key-up stops the hardware menu key from opening the options menu.
        if (keyCode  == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        else {
            return super.onKeyUp(keyCode,event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Re-themes after the menu is built so newly inflated action items take the current
        // colors.
        themeToolbar();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        // The expand listener is set again on every prepare pass, replacing the previous one on
        // the same item.
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            MenuItemCompat.setOnActionExpandListener(item,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        onExpandSearchView(menuItem);
                        // Returning true lets the SearchView expand; false would cancel it.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        onCollapseSearchView(menuItem);
                        return true;
                    }
                }
            );
        }

        themeToolbar();
        return true;
    }

    /**
     * Initializes the Toolbar
     */
    protected void initActionBar() {
        toolbar = (CCToolbar) findViewById(R.id.toolbar);

        // You must add a view with a resource id of R.id.toolbar in the layout file for this controller.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    // Register broadcast receiver to update theme
    private void initBroadcastReceiver() {
        // A new receiver is created on each start; the previous one was unregistered in onStop.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.themeUpdated":

                        // Update all resources
                        StyleManager.refreshColorValues(getWindow().getDecorView());
                        updateTheme();

                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.themeUpdated");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
        }
    }

    /**
     * Updates the title bar and/or status bar if applicable
     */
    protected void updateTheme() {
        tintStatusColor();
        themeToolbar();
    }

    /**
     * Action to take when the SearchView from the Toolbar is expanded
     * @param menuItem      The MenuItem that activated the SearchView
     */
    protected void onExpandSearchView(MenuItem menuItem) {
        // Only expansion re-themes the toolbar; collapse just notifies the delegates.
        themeToolbar();

        for (ExpandSearchDelegate delegate : expandDelegates) {
            delegate.onExpandSearchView(menuItem);
        }
    }

    /**
     * Action to take when the SearchView from the Toolbar is collapsed
     * @param menuItem      TheMenuItem used to activate the SearchView
     */
    protected void onCollapseSearchView(MenuItem menuItem) {

        for (ExpandSearchDelegate delegate : expandDelegates) {
            delegate.onCollapseSearchView();
        }
    }

    /**
     * Themes the Toolbar
     */
    private void themeToolbar() {
        // toolbar may be null if the menu was created before the Toolbar
        if (toolbar == null) {
            return;
        }

        toolbar.updateTheme(this, getActionBarTitleColor(), getActionBarBackgroundColor());
    }

    /***
     * Hide the up button
     */
    public void hideUpButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Show the up button
     */
    public void showUpButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);

        // Reset the display-home-as-up state after the nav icon was replaced by showCancelButton()
        if (isNavIconChanged) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            isNavIconChanged = false;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
    }

    /**
     * Shows a close icon in place of the up button.
     */
    public void showCancelButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_nav_close);
        toolbar.setNavigationContentDescription(R.string.universal_cancel);
        // Tells showUpButton that the navigation icon must be reset before the up arrow is shown
        // again.
        isNavIconChanged = true;
        MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
    }

    /**
     * Adds a listener to when the SearchView is expanded or collapsed
     * @param expandDelegate    Implemented delegation
     */
    public void addExpandSearchDelegate(ExpandSearchDelegate expandDelegate) {
        // Duplicates are ignored so each delegate gets each event only once.
        if (expandDelegates.contains(expandDelegate)) {
            return;
        }

        expandDelegates.add(expandDelegate);
    }

    /**
     * Removes the listener to when the SearchView is expanded or collapsed
     * @param expandDelegate    Implemented delegation
     */
    public void removeExpandSearchDelegate(ExpandSearchDelegate expandDelegate) {
        // Removing a delegate that was never added does nothing.
        expandDelegates.remove(expandDelegate);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    protected void tintStatusColor() {
        Window window = getWindow();
        // The status bar color only takes effect with translucency cleared and system bar
        // background drawing enabled.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int themeColor = getActionBarBackgroundColor();
        float hsv[] = new float[3]; // hue, saturation, value
        Color.colorToHSV(themeColor, hsv);
        // Each component moves by 0.1 in the direction that stays inside 0..1. For example,
        // saturation 0.5 and value 0.9 become 0.6 and 0.8.
        hsv[2] = (hsv[2] < 0.8f) ? (hsv[2] + 0.1f) : (hsv[2] - 0.1f);
        hsv[1] = (hsv[1] < 0.8f) ? (hsv[1] + 0.1f) : (hsv[1] - 0.1f);
        int statusColor = Color.HSVToColor(hsv);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
    }
}
