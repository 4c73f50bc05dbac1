/*
 * Undoes an event download on the device, removing files, cached state, credentials and external
 * registrations tied to the event oid. removeEvent closes the event database and deletes the asset
 * folder, the database folder and temp files. It keeps the Event row but marks it not downloaded
 * and clears its secret. It then clears survey and player state, notification subscriptions and
 * theme context, and notifies observers of the events URI. Finally it deletes the stored database
 * key and password and asks App Indexing to drop the event's deep link.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;
import com.google.firebase.appindexing.FirebaseAppIndex;

import java.io.File;

public class EventRemovalTask extends EventBasicOperation {

    private static final String TAG = EventRemovalTask.class.getSimpleName();

    public EventRemovalTask(String eventOid) {
        super(eventOid);
    }

    public void removeEvent() {
        //remove assets
        String assetFolder = EventRelatedPathHelper.getEventFolder(eventOid);
        File folderFile = new File(assetFolder);
        // Closed before any folder is deleted, so the database is no longer open on the files
        // being removed.
        StorageManager.getInstance().closeEventDatabase(eventOid);
        FileManager.getInstance().deleteDirectory(folderFile);

        // Delete db as well
        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            // The destination folder is looked up again here; a null folder skips database
            // deletion.
            folderFile = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(folderFile);
        }

        cleanupTempDirectory();

        Event removedEvent = SyncObject.findFirstByOid(Event.class, eventOid);
        // The cache entry is removed whether or not a local Event row exists.
        EventCache.getInstance().removeEventFromCache(eventOid);
        if (removedEvent != null) {

            removedEvent.setIsDownloaded(false);
            removedEvent.setEventSecret(null);

            // Private events drop their database url
            if (removedEvent.getIsPrivate()) {
                removedEvent.setDatabaseUrl(null);
            }

            try {
                // A failed save is logged and swallowed, so the rest of the cleanup still runs.
                removedEvent.save();
            } catch (Exception e) {
                CCLogger.error(TAG, "showRemoveConfirmationDialog", String.format("Error removing private event database url. event = %s. Error message = %s", removedEvent, e.getLocalizedMessage()), e);
            }
        }
        SurveyRespondentAccessToken.clearRespondentForEvent(eventOid);
        if (ApplicationSettings.isFeatureEnabled("game")) {
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
        }

        NotificationSyncHelper.unsubscribeFromNotifications(eventOid);

        //Remove any theme context
        ApplicationDelegate.clearEventThemeContext(eventOid, ApplicationDelegate.getContext());

        // Notify observers that the events changed
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);

        // Remove db password and key stored for event
        String key = String.format("db-encrypted-password-%s", eventOid);
        // Key alias is "db-encrypted-password-" plus the oid. The preference copy is overwritten
        // with an empty string rather than removed.
        KeyStoreHelper storeHelper = new KeyStoreHelper();
        storeHelper.deleteKey(key);
        PreferencesHelper.setDbEncryptedPassword(eventOid,"");

        // Remove App Indexing from local device
        String scheme = ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_default_scheme);
        String host = ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_default_host);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(host);
        builder.path(eventOid);
        Uri url = builder.build();
        // The removal is asynchronous, so removeEvent returns before it finishes; a failure is
        // only logged.
        FirebaseAppIndex.getInstance().remove(url.toString()).addOnFailureListener((exception) -> {
            CCLogger.error(TAG, "Failed to remove app indexing from local device, exception: " + exception);
        });
    }
}
