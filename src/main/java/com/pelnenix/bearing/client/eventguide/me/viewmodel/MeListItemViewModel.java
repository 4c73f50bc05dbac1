/*
 * Wraps one MeListItem for data binding. It passes the item's title, icon and badge state through,
 * and a click navigates to the item's nx URL. Static helpers draw the icon with a fixed tint and
 * show a badge count capped for display.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.view.StyledImageView;

public class MeListItemViewModel extends BaseObservable {
    private MeListItem item;

    /**
     * The implicit constructor leaves item null, and every getter and onClick dereferences it, so
     * instances must come from this factory.
     */
    public static MeListItemViewModel newInstance(MeListItem item) {
        MeListItemViewModel viewModel = new MeListItemViewModel();
        viewModel.item = item;
        return viewModel;
    }

    public String getTitle() {
        return item.getTitle();
    }

    public int getIcon() {
        return item.getIcon();
    }

    public int getBadgeCount() {
        return item.getBadgeCount();
    }

    public boolean isBadged() {
        return item.isBadged();
    }

    /**
     * Only a badged item with a positive count gets the plural string. For example, title Messages
     * with count 3 selects the quantity form for 3, formatted with both title and count. A badged
     * item at 0 or below, or an unbadged item, falls back to the bare title.
     */
    public String getContentDescription(Context context) {
        if (item.isBadged() && item.getBadgeCount() > 0) {
            return context.getResources().getQuantityString(R.plurals.description_profile_tab_list_item_badged,
                    item.getBadgeCount(),
                    item.getTitle(),
                    item.getBadgeCount());
        }
        return item.getTitle();
    }

    public static void loadImage(final StyledImageView imageView, final int icon) {
        imageView.setThemedImage(imageView.getContext().getDrawable(icon));
        imageView.setTint(R.color.list_section_header_base);
        // Runs last, after both the image and the tint have been set on the view.
        imageView.refreshThemeValues();
    }

    /**
     * Zero or negative counts hide the badge. Larger counts show as text capped at 99, so 42 shows
     * 42 and 150 shows 99+.
     */
    public static void loadBadge(TextView badgeTextView, int count) {
        if (count <= 0) {
            badgeTextView.setVisibility(View.GONE);
        } else {
            badgeTextView.setVisibility(View.VISIBLE);
            int maxBadgeCount = 99;
            if (count <= maxBadgeCount) {
                badgeTextView.setText(Integer.toString(count));
            } else {
                badgeTextView.setText(maxBadgeCount + "+");
            }
        }
    }


    public void onClick(View view) {
        // The destination comes only from the item's nx URL, resolved through the AccessHandler
        // for the view's context.
        NavigationHelper.navigateToProfileListItem(AccessHandler.get(view.getContext()), item.getNxUrl());
    }
}
