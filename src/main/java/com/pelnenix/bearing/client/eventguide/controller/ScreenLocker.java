/*
 * Sets screen orientation by device type: on phones the lockable is held in portrait, and on
 * tablets its orientation is set back to unspecified. updateLockState wraps an IScreenLockable in
 * a short-lived ScreenLocker and applies the rule once, changing the requested orientation only
 * when it differs from the target. The static rotation helpers act only on tablets and do nothing
 * on phones.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class ScreenLocker {
    
    private static final String TAG = ScreenLocker.class.getSimpleName();
    
    private IScreenLockable lockable;
    
    public static void updateLockState(IScreenLockable lockable) {
        new ScreenLocker(lockable).lockScreen();
    }
    /**
     * On tablets, locks the activity to its current orientation with SCREEN_ORIENTATION_LOCKED.
     */
    public static void disableScreenRotation(Activity activity) {
        if (! ApplicationDelegate.isTablet()) {
            return; // no-op
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
    
    public static void enableScreenRotation(Activity activity) {
        if (! ApplicationDelegate.isTablet()) {
            return; // no-op
        }
        
        //==========  Enable all Orientations ======================
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    private ScreenLocker(IScreenLockable lockable) {
        this.lockable = lockable;
    }
    
    public void lockScreen(){
        if(!ApplicationDelegate.isTablet()) {
            lockPortrait();
        }else {
            unlockPortrait();
        }
    }
    
    private void lockPortrait() {
        //==========  Lock to Portrait ======================
        
        final int currentOrientation = lockable.getRequestedOrientation();
        // The request is skipped when portrait is already set, so no redundant orientation change
        // is issued.
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            lockable.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    private void unlockPortrait() {
        //==========  Unlock Portrait ======================

        final int currentOrientation = lockable.getRequestedOrientation();
        // Likewise skipped when the orientation is already unspecified.
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            lockable.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
}
