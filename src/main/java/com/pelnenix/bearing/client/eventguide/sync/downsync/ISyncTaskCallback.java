package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * An interface that receives messages sent by the ISyncTasks
 * that are in progress.
 *
 */
public interface ISyncTaskCallback {
	/**
	 * Asks the callback to handle a message.
	 */
	public void sendMessage(Object msg);
}
