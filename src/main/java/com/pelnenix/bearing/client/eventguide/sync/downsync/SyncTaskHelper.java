package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * Contains static helper methods for the various ISyncTask classes
 *
 */
public class SyncTaskHelper {
	private static final String TAG = "SyncTaskHelper";
	
	/**
	 * Build and send a Message that indicates an arbitrary task has finished.
	 * 
	 * @param task The task that just finished.
	 * @param handler The messenger to send the message to.
	 */
	public static void sendDoneMessage(ISyncTask task, Messenger handler){
		sendDoneMessage(task, handler, 0);
	}

	/**
	 * Build and send a Message that indicates an arbitrary task has finished.
	 * 
	 * @param task The task that just finished.
	 * @param handler The messenger to send the message to.
	 * @param number An arbitrary integer attached to the message.
	 */
	public static void sendDoneMessage(ISyncTask task, Messenger handler, int number){
		if (handler != null){
    		Message msg = Message.obtain();
    		msg.what = 0;
    		msg.obj = task.getClass().getSimpleName();
    		msg.arg1 = number;
    		
    		try {
				handler.send(msg);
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
    		
    		try {
				messenger.send(msg);
			} catch (RemoteException e) {
				CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for big sync task");
			}
		}
	}
}
