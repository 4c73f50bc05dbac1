package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;
import com.pelnenix.bearing.client.eventguide.sync.AttendeeSyncService;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;

import java.util.Date;

/**
 * Contains static helper methods for the various ISyncTask classes
 *
 */
public class SyncTaskHelper {
	private static final String TAG = "SyncTaskHelper";
	/** The server's time when it asked for the big sync under way: the last down sync time once it is done. */
	private static volatile Date bigSyncBasisDate;
	
	/**
	 * Build and send a Message that indicates an arbitrary task has finished.
	 * 
	 * @param task The task that just finished.
	 * @param messenger The messenger to send the message to.
	 */
	public static void sendDoneMessage(ISyncTask task, Messenger messenger){
		sendDoneMessage(task, messenger, 0);
	}

	/**
	 * Build and send a Message that indicates an arbitrary task has finished.
	 * 
	 * @param task The task that just finished.
	 * @param messenger The messenger to send the message to.
	 * @param number An arbitrary integer attached to the message.
	 */
	public static void sendDoneMessage(ISyncTask task, Messenger messenger, int number){
		// With a null messenger nothing is sent and nothing is logged.
		if (messenger != null){
    		Message msg = Message.obtain();
    		// what 0 marks a finished task and 1 a big sync request. obj carries the task's simple
    		// class name.
    		msg.what = 0;
    		msg.obj = task.getClass().getSimpleName();
    		msg.arg1 = number;
    		
    		try {
				messenger.send(msg);
			} catch (RemoteException e) {
				CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for task " + task);
			}
    	}
	}

	/**
	 * Build and send a Message that indicates a big sync should begin.
	 * 
	 * @param url The url to download the overwriting database. 
	 * @param task The DatabaseSync task object, which has the current sync date.
	 * @param messenger The messenger to send the message to.
	 */
	public static void sendBigSyncMessage(String url, DatabaseSync task, Messenger messenger){
		if(messenger != null){
			Message msg = Message.obtain();
    		msg.what = 1;
    		msg.obj = task.getClass().getSimpleName();
    		
    		Bundle data = msg.getData();
    		data.putString("big_sync_url", url);
    		data.putLong("lastDownSyncUTC", task.getCurrentDownSyncBasisDate().getTime()); 
    		// Stored before the send, so it stays set even if the send fails, and doNetworkCalls
    		// will still persist it.
    		bigSyncBasisDate = task.getCurrentDownSyncBasisDate();
    		
    		try {
				messenger.send(msg);
			} catch (RemoteException e) {
				CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for big sync task");
			}
		}
	}

	/**
	 * What a finished big sync needs: the database is up to date as of the time the server asked for it, and the
	 * new database comes without the attendees (they are no user data kept across it), so the attendee directory is
	 * synced again from its first page.
	 *
	 * @param response The big sync's answer from the EventDownloadService.
	 */
	public static void doNetworkCalls(EventDownloadResponse response) {
		// Null when no big sync message was sent since the last completion. In that case the last
		// down sync date is left as it is.
		if (bigSyncBasisDate != null) {
			DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", bigSyncBasisDate);
			// Cleared so a second call cannot persist the same basis date again.
			bigSyncBasisDate = null;
		}
		// Dropping the paging state makes the attendee sync restart from its first page.
		EventSetting.deleteSettingForName("attendeeNextSync");
		EventSetting.deleteSettingForName("attendeeRemainingUrls");
		AttendeeSyncService.enqueueWork(ApplicationDelegate.getContext());
	}
}
