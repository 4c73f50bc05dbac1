/*
 * Turns progress callbacks of a map download or unpacking into a notification and a local
 * broadcast. Each update refreshes the notification through NotificationHelper and broadcasts the
 * percentage, the mode text and the map oid under com.pelnenix.MAP_PROGRESS. Completion or error
 * shows a full bar and drops the helper, so any later callback is ignored.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;

public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate {
	private static final String TAG = MapDownloadNotificationDelegate.class.getSimpleName();
	String oid;
	String _mapName;
	int _downloadsTotal;
	int _numberDownloading;
	DownloadInflate _mode;
	public enum DownloadInflate {DOWNLOAD, INFLATE};

	NotificationHelper _helper;
	private int lastPercent;

	public MapDownloadNotificationDelegate(Map map, int downloadsTotal, int numberDownloading, DownloadInflate mode, NotificationHelper helper) {
		_mapName = map.getName();
		this.oid = map.getOid();
		_downloadsTotal = downloadsTotal;
		_numberDownloading = numberDownloading;
		_mode = mode;
		_helper = helper;
	}
	
	protected String makeNotificationText() {
		return getModeString();
	}
	
	/**
	 * DOWNLOAD gives the downloading text, and any other mode gives the unpacking text; both are
	 * formatted with the map name.
	 */
	protected String getModeString() {
		return (_mode==DownloadInflate.DOWNLOAD) ? ApplicationDelegate.getContext().getString(R.string.downloading_x, _mapName) : ApplicationDelegate.getContext().getString(R.string.unpacking_x, _mapName);
	}

	@Override
	public void processDidUpdateToPercentComplete(int percentComplete) {
		if (_helper == null)
			return;
		
		// The total is fixed at 100, so percentComplete is read as a value from 0 to 100.
		_helper.showMapNotification(percentComplete, 100, makeNotificationText());
		broadcastProgress(getModeString(), percentComplete);
	}
	
	@Override
	public void processDidError(String condition, Exception ex) {
		if (_helper == null)
			return;
		
		// The error text, formatted with the map name, replaces the mode text, and the bar is
		// shown full.
		_helper.showMapNotification(100, 100, R.string.error_processing_x, _mapName);
		_helper = null;
	}

	@Override
	public void processDidComplete(Object result) {
		if (_helper == null)
			return;
		
		_helper.showMapNotification(100, 100, makeNotificationText());
		_helper = null;
	}
	
	// Broadcasts the progress locally; reports at least the previously reported percentage.
	public void broadcastProgress(String title, int percentComplete) {
		// The broadcast value never drops below the last reported value; for example, reports of
		// 40 and then 30 broadcast 40 both times.
		final Intent intent = new Intent("com.pelnenix.MAP_PROGRESS");

		// extras
		intent.putExtra("progress", Math.max(lastPercent, percentComplete));
		intent.putExtra("title", title);
		intent.putExtra("oid", oid);
		
		// send
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        lastPercent = percentComplete;
	}	
}
