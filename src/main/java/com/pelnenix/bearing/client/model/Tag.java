package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Tag rows live in the "tags" table, and their columns are the inherited SyncObject ones plus name
 * and tag_type.
 */
@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject implements Parcelable {
  private static final String COL_NAME = "name";
  private static final String COL_TAG_TYPE = "tag_type";

  public Tag() {
  }

  /**
   * Reads only what SyncObject reads from the parcel, because Tag declares no fields of its own.
   */
  public Tag(Parcel in) {
    super(in);
  }

  @Override
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    // Starts from the superclass map so the inherited columns stay first. LinkedHashMap keeps
    // insertion order, so name always precedes tag_type.
    LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
    map.put(COL_NAME, String.class);
    map.put(COL_TAG_TYPE, String.class);
    return map;
  }

  @Override
  public Set<String> propertyNames() {
    // Rebuilds the map on every call, so these names always match propertyNamesAndTypes.
    return propertyNamesAndTypes().keySet();
  }

  @Override
  public Class<?> propertyType(String propertyName) {
    return propertyNamesAndTypes().get(propertyName);
  }

  public String getName() {
    return getAsString(COL_NAME);
  }

  public void setName(String name) {
    put(COL_NAME, name);
  }

  public String getTagType() {
    return getAsString(COL_TAG_TYPE);
  }

  public void setTagType(String tagType) {
    put(COL_TAG_TYPE, tagType);
  }

  /**
   * Looks up the Tags that are associated with the given entity table name and entity oid.
   *
   * @param entityClassName table name of the entity related to tags.
   * @param entityOid       oid of the entity for which related Tags are looked up.
   * @param orderBy         columns to sort.
   * @return the list of matching tags or an empty list otherwise.
   */
  public static List<Tag> getRelatedTagsForEntity(String entityClassName, String entityOid, String orderBy) {
    // Returned unchanged when either argument is null or empty. This list is immutable.
    List<Tag> relatedTags = Collections.emptyList();

    // entity table name and entity oid are required to find the matching tags
    if (!TextUtils.isEmpty(entityClassName) && !TextUtils.isEmpty(entityOid)) {
      // single quotes are doubled so the values stay inside their SQL literals
      String field = String.format(" %s IN (SELECT %s FROM %s WHERE %s='%s' AND %s='%s')", "oid", "tag_oid", "taggings",
        "entity_table_name", entityClassName.replace("'", "''"), "entity_record_oid", entityOid.replace("'", "''"));
      // Selects tags whose oid is listed in taggings for this entity. For example, an oid of a'b
      // is sent as 'a''b'.
      relatedTags = findByCriteria(Tag.class, field, orderBy);
    }

    return relatedTags;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "Tag oid=" + getOid() + " name=" + getName() + " tagType=" + getTagType();
  }

  public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {

    @Override
    public Tag createFromParcel(Parcel source) {
      return new Tag(source);
    }

    @Override
    public Tag[] newArray(int size) {
      return new Tag[size];
    }
  };
}
