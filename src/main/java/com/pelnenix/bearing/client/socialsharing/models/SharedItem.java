package com.pelnenix.bearing.client.socialsharing.models;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;

/**
 * What the user shares: a post (with or without a photo) or a note, about an entity (table name, oid) or not,
 * and the networks to share it to. {@link com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler}
 * sends it.
 */
public class SharedItem {

    private CompassItem.ShareType shareType = CompassItem.ShareType.ENTITY;
    private String message;
    private String entityTableName;
    private String entityOid;
    private Uri imagePath;
    private Bitmap imageThumbnail;
    private SocialNetworkSelectionHandler socialNetworkSelection;

    public SharedItem() {
    }

    public static SharedItem build(CompassItem.ShareType shareType) {
        SharedItem item = new SharedItem();
        item.setShareType(shareType);
        return item;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    /**
     * @return the photo (a file or content uri), null if it is no photo share
     */
    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageThumbnail(Bitmap imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public SocialNetworkSelectionHandler getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelectionHandler socialNetworkSelection) {
        this.socialNetworkSelection = socialNetworkSelection;
    }
}
