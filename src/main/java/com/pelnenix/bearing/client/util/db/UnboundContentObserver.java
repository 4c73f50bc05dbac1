package com.pelnenix.bearing.client.util.db;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

/**
 * Objects of this class can be registered globally with the content resolver to detect database events not specifically tied to their originating activity 
 * 
 */
@Deprecated
public class UnboundContentObserver extends ContentObserver {
	private static final String TAG = UnboundContentObserver.class.getSimpleName();

	private boolean acceptSelfChange;
	/**
	 * Run on each accepted change. A null task makes notifications no-ops.
	 */
	private final Runnable task;

	public UnboundContentObserver(Runnable task) {
		// The Handler binds to the constructing thread's Looper, so onChange runs there. Construct
		// on a thread that has a Looper.
		super(new Handler());
		this.task = task;
	}

	public static void register(Activity activity, Uri uri, boolean notifyForDescendants, UnboundContentObserver observer)
	{
		try {
			 activity.getContentResolver().registerContentObserver(
					 uri, notifyForDescendants, observer
					 );
		} catch (IllegalArgumentException e) {
			// An invalid URI is logged, not thrown, and the observer stays unregistered.
			CCLogger.error(TAG, "register", 
					"invalid URI, event = " + ActiveEventHelper.getActiveEvent(activity) + ", uri = " + uri);
		}

	}

	public static void unregister(Activity activity, UnboundContentObserver observer)
	{
		activity.getContentResolver().unregisterContentObserver(observer);		
	}
	
	@Override
	public void onChange(boolean selfChange) {
		// The older callback goes to the two-argument form with a null uri.
		onChange(selfChange, null);
	}

	@Override
	/**
	 * @param selfChange whether the change came from our own notify; ignored unless self changes are accepted
	 * @param uri specific URI updated, may be null
	 */
	public void onChange(boolean selfChange, Uri uri) {

		// Changes this observer triggered itself are dropped unless acceptSelfChange is true.
		if (selfChange && !acceptSelfChange) {
			return;
		}
		
		if (task != null) {
			task.run();
		}
	}
}
