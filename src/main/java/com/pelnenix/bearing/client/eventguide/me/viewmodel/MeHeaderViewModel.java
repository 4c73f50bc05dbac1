/*
 * Supplies the header's display text and avatar URL for the current user. It falls back to a
 * logged-out string and a placeholder image when the user is null or authentication reports signed
 * out.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class MeHeaderViewModel extends BaseObservable {
    private User user;

    public MeHeaderViewModel(User user) {
        this.user = user;
    }

    /**
     * Both checks must pass. A stored user is ignored once AuthenticationHelper reports signed
     * out, and a null user counts as signed out even while authenticated.
     */
    public boolean isUserAuthenticated() {
        return user != null && AuthenticationHelper.isAuthenticated();
    }

    public String getDisplayText(Context context) {
        if (isUserAuthenticated()) {
            return user.displayName();
        }
        return context.getResources().getString(R.string.me_header_not_logged_in);
    }

    public String getUserIconUrl() {
        return isUserAuthenticated() ? user.getUserIconUrl() : null;
    }

    /**
     * getUserIconUrl gives null whenever signed out, so an empty or null URL shows the logged-out
     * drawable with no border. Otherwise the border is set before the remote load starts.
     */
    public static void loadIcon(RoundedLoadableImageView icon, String userIconUrl) {
        if (!TextUtils.isEmpty(userIconUrl)) {
            int borderWidth = icon.getResources().getDimensionPixelSize(R.dimen.me_header_icon_border);
            icon.setBorderWidth(borderWidth);
            ImageLoader.loadImage(icon, userIconUrl);
        } else {
            icon.setBorderWidth(0);
            icon.setImageResource(R.drawable.user_logged_out);
        }
    }
}
