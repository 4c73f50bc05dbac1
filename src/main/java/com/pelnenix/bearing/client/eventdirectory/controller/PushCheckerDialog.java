/*
 * Asks the user whether to turn on push notifications, then runs a callback the caller supplies.
 * checkForPush either shows an OK/Cancel dialog or, when push is already registered, runs the
 * callback at once. Each button stores the user's choice through NotificationSyncHelper and then
 * runs the callback.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

public class PushCheckerDialog extends AlertDialogFragment.DialogOnClickListener
{
    protected static String PUSH_CHECKER_DIALOG_TAG = "push_checker_dialog_tag";

    private FragmentActivity context;
    /**
     * Must be set before checkForPush, because the already-registered path runs it at once. When
     * it is null, finishing runs nothing.
     */
    private Runnable         callback;

    public PushCheckerDialog( FragmentActivity context )
    {
        this.context = context;
    }

    /**
     * Asks the user to enable push notifications unless already registered, then runs the callback.
     */
    public void checkForPush()
    {
        if ( !NotificationSyncHelper.hasRegisteredForPush() )
        {
            showRegisterForPushDialog();
        }
        else
        {
            onFinish();
        }
    }

    private void showRegisterForPushDialog()
    {
        // The strings come from the application context, while the dialog is shown on the activity
        // passed to the constructor.
        Context context = ApplicationDelegate.getContext();

        String title = context.getString( R.string.directory_push_notification_setting_title, this.context
            .getString( R.string.app_display_name ) );

        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate( this );
        // Not cancelable, so the dialog closes only through one of its two buttons, and each one
        // runs the callback.
        dialog.setCancelable( false );

        dialog.setArguments( title, context.getString( R.string.directory_push_notification_setting_message, context
            .getString( R.string.app_display_name ) ), context.getString( R.string.universal_ok ), context
            .getString( R.string.universal_cancel ) );

        // If the activity is finishing, the dialog is not shown and the callback does not run.
        if ( !this.context.isFinishing() )
        {
            dialog.show( this.context.getSupportFragmentManager(), PUSH_CHECKER_DIALOG_TAG );
        }
    }

    @Override
    public void doPositiveClick( AlertDialogFragment dialog )
    {
        // OK turns push on and Cancel turns it off; both then finish the same way.
        NotificationSyncHelper.enablePushNotifications( true );
        onFinish();
    }

    @Override
    public void doNegativeClick( AlertDialogFragment dialog )
    {
        NotificationSyncHelper.enablePushNotifications( false );
        onFinish();
    }

    public void setCallback( Runnable callback )
    {
        this.callback = callback;
    }

    private void onFinish()
    {
        if ( callback != null )
        {
            callback.run();
        }
    }
}
