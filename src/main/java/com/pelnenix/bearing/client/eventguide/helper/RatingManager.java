/*
 * Saves and reads one user's rating of a single entity, identified by a table name and an oid.
 * saveRating obtains a Rating, stores it locally and sends it to the server on the thread pool. It
 * then fires the rate-session player action and the callback on the main thread. Reads look the
 * rating up again on every call.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

public class RatingManager {

	public static interface RatingManagerCallback {
		public void onFinishSendingUserRating();
	}

	String _tableName;
	String _oid;

	public RatingManager(String tableName, String oid) {
		_tableName = tableName;
		_oid = oid;
	}

	public void saveRating(final int ratingValue, final RatingManagerCallback callback) {
        // A value of 0 does nothing: nothing is saved or broadcast, and the callback is never
        // called.
        if(ratingValue != 0) {
			AsyncTask<Integer, Void, Rating> task = new AsyncTask<Integer, Void, Rating>() {
				@Override
				protected Rating doInBackground(Integer... params) {
					Rating rating = newRatingForThis();
					// A null oid means the server has no copy yet, so it is created there;
					// otherwise the record is updated at the rating URL with its oid appended.
					boolean created = rating.getOid() == null;
					rating.setRating(params[0]);
					rating.save();
					CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_RATING_URL);
					if (created) {   // sent now, or by the up sync when it can't be
						new CompassHubHandler().doCreate(url.toString(), rating);
					} else {
						new CompassHubHandler().doUpdate(url.appendPath(rating.getOid()).toString(), rating, null, false);
					}
					return rating;
				}

				@Override
				protected void onPostExecute(Rating result) {
					BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.RATE_SESSION);
					if(callback != null)
                        callback.onFinishSendingUserRating();
				}
			};
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ratingValue);
		}
	}

	public boolean hasRating() {
		return fetchRatingForThis() != null;
	}

	public int getRating() {
		// Runs the lookup twice and returns -1 when no rating is found.
		if (hasRating()) {
			return fetchRatingForThis().getRating();
		}
		return -1;
	}

	protected Rating fetchRatingForThis() {
		return Rating.findRatingWithTableNameAndEntityOid(_tableName, _oid);
	}

	protected Rating newRatingForThis() {
		return Rating.createRatingWithTableNameAndEntityOid(_tableName, _oid);
	}					   
}
