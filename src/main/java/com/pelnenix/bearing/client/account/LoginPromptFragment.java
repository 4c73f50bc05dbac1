package com.pelnenix.bearing.client.account;

import android.support.v4.app.DialogFragment;

/**
 * The dialog that invites the user of an event to log in; {@link LoginPromptViewModel} looks it up by its tag.
 */
public class LoginPromptFragment extends DialogFragment {
    public static final String TAG = "LoginPromptFragment";
}
