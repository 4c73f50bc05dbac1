/*
 * Builds a plain dialog from the current user's display name and the badge id that the badge cache
 * holds for the user's ident, with one button that only closes it.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.user.MyBadgeCache;

import org.json.JSONObject;

/**
 * The logged-in attendee's event badge (nx://myBadge): their name and the badge id the user aggregate sync cached.
 */
public class MyBadgeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        User user = User.getInstance();
        JSONObject badgeInfo = new MyBadgeCache().getBadgeInfo(user.getIdent());
        JSONObject badge = badgeInfo.optJSONObject("badge");
        // A missing "badge" object or "badge_id" gives an empty id, and the message is then the
        // name alone; with both present, name N and id 42 give "N", a newline, then "42".
        String badgeId = badge != null ? badge.optString("badge_id") : "";

        StringBuilder message = new StringBuilder(TextUtils.isEmpty(user.getDisplayName()) ? "" : user.getDisplayName());
        if (!TextUtils.isEmpty(badgeId)) {
            message.append('\n').append(badgeId);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_badge_title)
                .setMessage(message)
                .setPositiveButton(R.string.universal_ok, null)
                .create();
    }
}
