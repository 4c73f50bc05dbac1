/*
 * Shows, updates and cancels one progress notification for map preparation, and offers static
 * builders for event notifications. The context is held weakly: once it is collected, the instance
 * showMapNotification methods do nothing. The notification manager and title string come from the
 * application context. Every builder here uses the same channel and small icon.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.lang.ref.WeakReference;

public class NotificationHelper {
	/**
	 * A weak reference does not keep the context from being collected; getContext() then returns
	 * null.
	 */
	WeakReference<Context>contextRef;
	public NotificationHelper(Context context){
		this.setContext(context);
	}

	protected Context getContext() {
		return contextRef == null ? null : contextRef.get();
	}

	protected void setContext(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	private static NotificationManager getManager() {
		return	(NotificationManager)ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	protected NotificationCompat.Builder getNotificationBuilder() {
		return new NotificationCompat.Builder(getContext(), "com.pelnenix.channel.OtherNotifications")
				.setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
	}
	
	/**
	 * Shows or updates the ongoing map preparation notification with the given progress.
	 */
	public void showMapNotification(int progress, int total, String text) {
		if (getContext() == null)
			return;

		NotificationCompat.Builder b = getNotificationBuilder();
		b.setContentTitle(ApplicationDelegate.getContext().getString(R.string.preparing_maps));
		b.setOngoing(true);
        b.setContentIntent(PendingIntent.getActivity(getContext(), 0, new Intent(), 0));

		if(text != null ) {
			b.setContentText(text);
		}

		// NotificationCompat's setProgress takes the maximum first and the current value second,
		// so total comes before progress; false makes the bar determinate.
		b.setProgress(total, progress, false);

		// A fixed id makes each call replace the previous map notification, and
		// dismissMapNotification cancels that same id.
		getManager().notify(1337, b.build());
	}

	public static void dismissMapNotification() {
		getManager().cancel(1337);
	}
	
	/**
	 * Resolves the string resource with its format arguments through the held context, then hands
	 * the text to the other overload.
	 */
	public void showMapNotification(int progress, int total, int resId, Object... formatArgs) {
		if (getContext() == null)
			return;
		
		showMapNotification(progress, total, getContext().getString(resId, formatArgs));
	}

	public static NotificationCompat.Builder buildNotification(Event event, Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.pelnenix.channel.OtherNotifications")
				.setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
		// The pattern {0, 200} means no delay, then vibrate for 200 ms.
		builder.setVibrate(new long[]{0, 200});
		if (event != null) {
			builder.setContentTitle(event.getName());
		}
		
		return builder;
	}

	/**
	 * Sets a big-text style on the builder: previewText is the expanded body, text is the summary
	 * line, and the event name, if any, is the expanded title.
	 */
	public static void buildBigNotification(Event event, NotificationCompat.Builder builder, String previewText, String text) {
		NotificationCompat.BigTextStyle b = new NotificationCompat.BigTextStyle(builder);
		if (event != null) {
			b.setBigContentTitle(event.getName());
		}
		b.bigText(previewText);
		b.setSummaryText(text);
		builder.setStyle(b);
	}
}
