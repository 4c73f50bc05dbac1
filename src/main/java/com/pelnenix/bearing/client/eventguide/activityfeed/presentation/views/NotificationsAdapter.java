/*
 * Renders notification rows from a database cursor, styling unread rows with a white background, a
 * visible unread marker and bold text. onBindViewHolder moves the shared cursor to the row and
 * reads its state, URL, message and publish time. adjustRowPadding then moves the same cursor to
 * the neighbouring rows, giving full padding where a block of unread rows meets read rows. Rows
 * with a non-empty URL share one lazily built click listener, which reads the URL from the view
 * tag and opens it through IntentBuilder. swapCursor replaces the data and redraws every row.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Null until the first swapCursor, and getItemCount reports zero while it is null. Binding and
     * padding both move its position, so after a bind it may point at a neighbouring row rather
     * than the bound one.
     */
    private Cursor cursor;

    private View.OnClickListener onClickListener;

    /**
     * Both sizes are read once per adapter instance from the application context.
     */
    private int padding = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding);
    private int paddingHalf = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding_half);

    public NotificationsAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public synchronized void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        Notification.NotificationState notificationState = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        boolean isUnread = notificationState == Notification.NotificationState.UNREAD;
        final String  navigationUrl = cursor.getString(cursor.getColumnIndex("nx_url"));
        // A null URL counts as absent, the same as an empty one.
        final boolean hasNavigationUrl = !TextUtils.isEmpty(navigationUrl);

        if (isUnread) {
            holder.itemView.setBackgroundResource(android.R.color.white);
            holder.unreadIcon.setVisibility(View.VISIBLE);
            holder.notificationContent.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            // Rows are recycled, so each branch sets the background, the marker and the typeface.
            // Without that, a read row could keep the look of an earlier unread row.
            holder.itemView.setBackground(null);
            holder.unreadIcon.setVisibility(View.INVISIBLE);
            holder.notificationContent.setTypeface(Typeface.DEFAULT);
        }

        holder.actionIcon.setVisibility(hasNavigationUrl ? View.VISIBLE : View.INVISIBLE);
        holder.contentContainer.setEnabled(hasNavigationUrl);
        holder.contentContainer.setClickable(hasNavigationUrl);
        // Rows without a URL get no listener and are not clickable. The tag is still set so that
        // it never keeps a recycled row's old URL.
        holder.contentContainer.setOnClickListener(hasNavigationUrl ? getOnClickListener() : null);
        holder.contentContainer.setTag(navigationUrl);
        holder.notificationContent.setText(cursor.getString(cursor.getColumnIndex("message")));
        // published_at is parsed as a UTC string and shown as a relative label.
        holder.timestamps.setText(getTimestampText(cursor.getString(cursor.getColumnIndex("published_at"))));

        // Called last because it moves the cursor away from this row's position.
        adjustRowPadding(holder.contentContainer, position, isUnread);
    }

    /**
     * Built on first use and shared by every row. The target URL comes from the clicked view's
     * tag, not from the cursor.
     */
    public View.OnClickListener getOnClickListener() {
        if (onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v.getTag() instanceof String) {
                        String url = (String) v.getTag();
                        final Context context = v.getContext();
                        Intent intent = null;
                        IntentBuilder intentBuilder = new IntentBuilder();
                        // http and https URLs go to buildIntentFromUrl. Any other string is
                        // treated as an in-app navigation URL and goes to
                        // buildBaseActivityIntentFromNxUrl.
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            try {
                                intent = intentBuilder.buildIntentFromUrl(context, url);
                                context.startActivity(intent);
                            } catch (NullIntentException e) {
                                // Ignored
                            }
                        } else {
                            try {
                                intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // Ignored
                            }
                        }
                    }
                }
            };
        }
        return onClickListener;
    }

    /**
     * Each row starts with half padding at top and bottom. A neighbour that lies outside the
     * cursor stays UNKNOWN, so it never matches the checks. For the rows UNREAD, UNREAD, READ, row
     * 0 gets a full top, row 1 a full bottom, and row 2 a full top and bottom. The gap between the
     * two blocks is therefore two full paddings.
     */
    private void adjustRowPadding(final View view, final int position, final boolean isUnread) {
        int topPadding = paddingHalf;
        int bottomPadding = paddingHalf;
        Notification.NotificationState topNeighborState = Notification.NotificationState.UNKNOWN;
        Notification.NotificationState bottomNeighborState = Notification.NotificationState.UNKNOWN;

        if (position - 1 >= 0) {
            cursor.moveToPosition(position - 1);
            topNeighborState = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        }
        if (position + 1 < cursor.getCount()) {
            cursor.moveToPosition(position + 1);
            bottomNeighborState = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        }

        if (position == 0 || (!isUnread && topNeighborState == Notification.NotificationState.UNREAD)) {
            // If the first Item or current is read and top neighbor is unread
            topPadding = padding;
        }
        // Only an explicit READ neighbour triggers this, so an UNKNOWN-state row below an unread
        // one leaves the bottom at half padding.
        if (position == cursor.getCount() - 1 || (isUnread && bottomNeighborState == Notification.NotificationState.READ)) {
            // If the last Item or current is unread and bottom neighbor is read
            bottomPadding = padding;
        }

        view.setPadding(0, topPadding, 0, bottomPadding);
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no resources are available. Integer division truncates the elapsed time,
     * so 150 seconds becomes "2 minutes". 5400 seconds fails the 3600 check and becomes 1 hour.
     * Anything from 86400 seconds on shows an absolute date.
     */
    protected String getTimestampText(String timestamp) {
        Resources resources = ApplicationDelegate.getContext().getResources();
        if (resources == null) {
            return null;
        }

        String output;
        Date timestampDate = SyncDateHelper.getDate(timestamp, DateFormatterConstants.UTC_TZ);
        long seconds = DateUtility.getElapsedTimeInSecondsSinceCreation(timestampDate);

        if (seconds < 60) {
            output = resources.getString(R.string.notification_timestamps_few_seconds);
        } else if (seconds < 3600) {
            int minutes = (int) (seconds / 60);
            output = resources.getQuantityString(R.plurals.notification_timestamps_minute, minutes, minutes);
        } else if (seconds < 86400) {
            int hours = (int) (seconds / 3600);
            output = resources.getQuantityString(R.plurals.notification_timestamps_hour, hours, hours);
        } else {
            // The pattern gives the abbreviated weekday, a two-digit day and the abbreviated
            // month, with no year, in the device locale.
            output = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(timestampDate);
        }
        return output;
    }

    /**
     * Looks up the row's child views once per inflated layout. contentContainer is the clickable
     * area, and its tag carries the URL.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View unreadIcon;
        View actionIcon;
        TextView notificationContent;
        TextView timestamps;
        View contentContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            unreadIcon = itemView.findViewById(R.id.notification_unread_icon);
            notificationContent = (TextView) itemView.findViewById(R.id.notification_content);
            actionIcon = itemView.findViewById(R.id.notification_action_icon);
            timestamps = (TextView) itemView.findViewById(R.id.notification_timestamps);
            contentContainer = itemView.findViewById(R.id.content);
        }
    }
}
