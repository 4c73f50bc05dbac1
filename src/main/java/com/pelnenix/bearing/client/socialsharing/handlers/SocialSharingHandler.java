package com.pelnenix.bearing.client.socialsharing.handlers;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Shares what the user made to the event's activity feed: keeps it as a {@link CompassItem}, then sends it: a photo
 * through {@link PhotoSharingHubHandler} (reserve, upload, finish), a note through {@link NotesSharingHubHandler},
 * a post through {@link CompassHubHandler} (queued for the up sync while offline or logged out).
 */
public class SocialSharingHandler {

    private static final String TAG = "SocialSharingHandler";

    /**
     * @return whether the user can't post to the event's feed: the event has no social features or blocks the user
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        return !new OpenedEvent().isAllSocialEnabled()
                || User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
    }

    /**
     * @return the name of the shared entity (session, person, exhibitor...), null if it isn't on the device
     */
    public static String getSharedItemName(String tableName, String entityOid) {
        Class<? extends SyncObject> modelClass = tableName != null ? EntityMetadata.modelClassForTableName(tableName) : null;
        SyncObject entity = modelClass != null && entityOid != null ? SyncObject.findFirstByOid(modelClass, entityOid) : null;
        if (entity instanceof Person) {
            return ((Person) entity).displayName();
        }
        if (entity == null) {
            return null;
        }
        String name = entity.getAsString("name");
        return name != null ? name : entity.getAsString("organization_name");
    }

    public void share(SharedItem item, HttpClientResultCallback callback, String metricsContext) {
        if (item == null || (item.getSocialNetworkSelection() != null
                && !item.getSocialNetworkSelection().isSelected(SocialNetwork.COMPASS.name()))) {
            return;
        }
        CompassItem compassItem = new CompassItem();
        compassItem.put("share_type", item.getShareType().name());
        compassItem.put("entity_table_name", item.getEntityTableName());
        compassItem.put("entity_record_oid", item.getEntityOid());
        compassItem.put("message", item.getMessage());

        switch (item.getShareType()) {
            case PHOTO:
                String path = copyPhoto(item.getImagePath());
                if (path == null) {
                    return;
                }
                compassItem.put("attachment_path", path);
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING);
                new PhotoSharingHubHandler().add(compassItem, callback, metricsContext);
                break;
            case NOTE:
                compassItem.save();
                NotesSharingHubHandler.add(compassItem);
                break;
            default:
                compassItem.save();
                new CompassHubHandler().doCreate(
                        new CompassUriBuilder(CompassItemKt.getUrlType(compassItem)).toString(), compassItem, callback);
                break;
        }
    }

    /**
     * @return a file of the app holding the photo (the upload reads it from there), null if it can't be read
     */
    private static String copyPhoto(Uri photo) {
        if (photo == null || TextUtils.isEmpty(photo.toString())) {
            return null;
        }
        File dir = new File(ApplicationDelegate.getContext().getCacheDir(), "shared_photos");
        File file = new File(dir, UUID.randomUUID().toString());
        dir.mkdirs();
        try (InputStream in = ApplicationDelegate.getContext().getContentResolver().openInputStream(photo);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            CCLogger.error(TAG, "copyPhoto", "can't read the photo " + photo, e);
            return null;
        }
    }
}
