package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Something the user made about an entity: a note, a photo, a check-in or a share (share_type). All of them are
 * kept in "compass_items"; the server and the user aggregate name them "notes", "photos", "checkins", "shares".
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable, AggregateMappable, IUpSyncable {

    public enum ShareType {
        NOTE,
        PHOTO,
        CHECKIN,
        ENTITY;

        /**
         * @return the element name the server uses: "note", "photo", "checkin", "share"
         */
        public String elementName() {
            return this == ENTITY ? "share" : name().toLowerCase(Locale.US);
        }
    }

    /** The local change state of the item. */
    public enum Status {
        added,
        updated,
        deleted
    }

    /** Upload state of a photo's attachment. */
    public enum AttachmentStatus {
        UPLOADING,
        UPLOADED,
        UPLOADING_FAILED
    }

    private static final String[][] JSON_TO_COLUMN = {
            {"entity_oid", "entity_record_oid"},
            {"entity_type", "entity_table_name"}
    };

    public CompassItem() {
        super();
    }

    public CompassItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("share_type", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("message", String.class);
        map.put("image_url", String.class);
        map.put("attachment_path", String.class);
        map.put("attachment_status", String.class);
        map.put("status", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /**
     * @return whether the table name is one of the kinds kept as compass items
     */
    public static boolean isCompassEntityType(String tableName) {
        return "notes".equals(tableName) || "photos".equals(tableName) || "checkins".equals(tableName)
                || "shares".equals(tableName);
    }

    /** Finds and makes the user's notes about entities. */
    public static class NoteFactory {

        /**
         * @return the user's note about the entity, null if there is none
         */
        public static CompassItem findWithEntityTableNameAndEntityOid(String tableName, String entityOid) {
            if (tableName == null || entityOid == null) {
                return null;
            }
            return findFirstByCriteria(CompassItem.class,
                    "share_type = ? AND entity_table_name = ? AND entity_record_oid = ? AND (status IS NULL OR status != ?)",
                    ShareType.NOTE.name(), EntityMetadata.baseTableNameFor(tableName), entityOid, Status.deleted.name());
        }

        /**
         * @return the user's note about the entity, a new (unsaved) one if there is none
         */
        public static CompassItem getNoteWithTableNameAndEntityOid(String tableName, String entityOid) {
            CompassItem note = findWithEntityTableNameAndEntityOid(tableName, entityOid);
            if (note == null) {
                note = new CompassItem();
                note.put("share_type", ShareType.NOTE.name());
                note.put("entity_table_name", EntityMetadata.baseTableNameFor(tableName));
                note.put("entity_record_oid", entityOid);
            }
            return note;
        }
    }

    public ShareType getShareType() {
        String shareType = getAsString("share_type");
        for (ShareType type : ShareType.values()) {
            if (type.name().equals(shareType)) {
                return type;
            }
        }
        return ShareType.NOTE;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public void setImageUrl(String imageUrl) {
        put("image_url", imageUrl);
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    /**
     * Saves the new upload state of the attachment.
     */
    public void setAttachmentStatus(AttachmentStatus status) {
        put("attachment_status", status.name());
        save();
    }

    // ================================================================================================
    // == Sync.

    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSON(this, getShareType().elementName());
    }

    @Override
    public void onSyncSuccess(Object responseObject) {
        if (responseObject instanceof JSONObject) {
            JSONObject model = ((JSONObject) responseObject).optJSONObject(getShareType().elementName());
            if (model != null && !model.isNull("oid")) {
                updateWithNewOid(model.optString("oid"));
            }
        }
    }

    @Override
    public String[][] getMappingFrom(String mappingKey) {
        return JSON_TO_COLUMN;
    }

    /**
     * Takes the kind of item from the element name ("note", "photo"...) and the table of its entity from the
     * server's class name ("Activity").
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject json, String elementName) {
        for (ShareType type : ShareType.values()) {
            if (type.elementName().equals(elementName)) {
                put("share_type", type.name());
            }
        }
        String tableName = EntityMetadata.tableNameForClassName(getEntityTableName());
        if (tableName != null) {
            put("entity_table_name", tableName);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        @Override
        public CompassItem createFromParcel(Parcel in) {
            return new CompassItem(in);
        }

        @Override
        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };
}
