package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements AggregateMappable, IUpSyncable {

	private static final String TAG = "Bookmark";
	
	@Override
	@SuppressWarnings("unchecked")
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        return map;
    }

	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	public Class<?> propertyType(String propertyName) {
		return propertyNamesAndTypes().get(propertyName);
	}
	
    public static Bookmark createBookmarkWithTableNameAndEntityOid(String entityTableName, String entityOid) {
        Bookmark bookmark = new Bookmark();
        bookmark.setEntityTableName(entityTableName);
        bookmark.setEntityRecordOid(entityOid);
        return bookmark;
    }
	
    public static Bookmark findBookmarkWithTableNameAndEntityOid(String entityTableName, String entityOid) {

    	Bookmark bookmark = null;
    	
    	if (!TextUtils.isEmpty(entityTableName) && !TextUtils.isEmpty(entityOid)) {
    		// Both arguments must be non-empty, otherwise null is returned. The table name is
    		// reduced to its base table before the lookup, matching how bookmarks are stored.
    		entityTableName = EntityMetadata.baseTableNameFor(entityTableName);
    		bookmark = SyncObject.findFirstByCriteria(
    				Bookmark.class, 
    				String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"),
    				entityTableName,
    				entityOid);         				
    	}
    	    	    	
        return bookmark;
    }

    public static boolean isBookmark(String entityTableName, String entityOid) {
        // Empty strings also give false, because the lookup returns null for them.
        return (entityTableName != null && entityOid != null && findBookmarkWithTableNameAndEntityOid(entityTableName, entityOid) != null);
    }

    /**
	* Will toggle a bookmark for the item of the given entity type and id, returns true if we created a new entity
	* false if we deleted one
	*/
	public static boolean toggleBookmark(String entityTableName, String entityOid) {
		// Null arguments return false and change nothing. Otherwise an existing bookmark is
		// deleted and a missing one is created, and BookmarkHelper is told which happened.
		boolean created = false;

		if (entityTableName != null && entityOid != null) {
			String baseTableName = EntityMetadata.baseTableNameFor(entityTableName);
			Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid(baseTableName, entityOid);

			if (bookmark != null) {
				bookmark.delete();
			} else {
				bookmark = Bookmark.createBookmarkWithTableNameAndEntityOid(baseTableName, entityOid);
				bookmark.save();
				created = true;
			}
			
			BookmarkHelper.toggleBookmark(bookmark, created);
		}
	    return created;
	}

	/**
	 * Unless the bookmark already exists:
	 * save the new bookmark,
	 * send the remote post
	 * and log the metric.
	 * Returns true if a bookmark was created.
	 * */
	public static boolean createBookmarkAndSync(String tableName, String contextOid) {
		// isBookmark normalizes the table name during its lookup and the new row stores the base
		// name, but the metric is logged with the table name as passed.
		if (!isBookmark(tableName, contextOid)) {
			Bookmark bookmark = Bookmark.createBookmarkWithTableNameAndEntityOid(EntityMetadata.baseTableNameFor(tableName), contextOid);
			bookmark.save();
			BookmarkHelper.sendPost(bookmark);
			BookmarkHelper.logMetric(true, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, contextOid);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Find the bookmark to delete if it exists,
	 * delete it from the db
	 * and then delete it remote.
	 * Returns true if a bookmark was deleted.
	 * */
	public static boolean deleteBookmarkAndSync(String tableName, String contextOid) {
		Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, contextOid);

		if (bookmark != null) {
			// The local row is deleted before the remote delete is sent; the object still holds
			// its column values for that request.
			bookmark.delete();
			BookmarkHelper.sendDelete(bookmark);
			return true;
		} else {
			return false;
		}
	}

	public String getEntityTableName() {
		return getAsString("entity_table_name");
	}
	
	public void setEntityTableName(String entityTableName) {
		put("entity_table_name", entityTableName);
	}
		
	public String getEntityRecordOid() {
		return getAsString("entity_record_oid");
	}

	public void setEntityRecordOid(String entityOid) {
		put("entity_record_oid", entityOid);
	}
	
	//////////////////////////////////////////////////////////////////////
	// IUpSyncable
	
	/**
	 * Implements IUpSyncable method for uploading to the server 
	 */
	@Override
	public JSONObject getSyncable() {
		JSONObject bookmarkJSON = AggregateDeserializer.toJSON(this, "bookmark");
		
		// entity_type is overwritten with the model class name for the stored table name. If the
		// bookmark key is missing, the JSON is returned without it and only an error is logged.
		String entityType = EntityMetadata.modelClassNameForTableName(this.getEntityTableName());
		try {
			JSONObject model = bookmarkJSON.getJSONObject("bookmark");
			model.put("entity_type", entityType);
		} catch (JSONException e) {
			CCLogger.error(TAG, "getSyncable: failed to insert entity type for object=" + bookmarkJSON);
		}
		
		return bookmarkJSON;
	}

	@Override
	public void onSyncSuccess(Object responseObject) {

		
		if (responseObject instanceof JSONObject) {
			// A response that is not a JSONObject, or lacks bookmark or oid, leaves the bookmark
			// unsaved, and the failure is only logged.
			JSONObject response = (JSONObject) responseObject;

			try {
				JSONObject model = response.getJSONObject("bookmark");
				String oid = model.getString("oid");
				
				if (oid != null) {
					setOid(oid);
				}
				
                try {
                	save();
                } catch (Exception e) {
                	CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", response, e.getLocalizedMessage()), e);
                }
			} catch (JSONException e) {
				CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", response, e.getLocalizedMessage()), e);
			}
		}
	}
	
	/**
	 * Used to map JSON names to column names.
	 */
	private static String[][] jsonToColumnMap = {
		{"entity_oid", "entity_record_oid"},
		{"entity_type", "entity_table_name"}		
	};
	
	
	/**
	 * Implements interface AggregateMappable#getMappingFrom()
	 */
	@Override
	public String[][] getMappingFrom(String mappingKey) {
		return jsonToColumnMap;
	}
		
	/**
	 * Special save.  If a bookmark for the same entity exists with a different OID we will delete it first
	 */
	@Override
	public long save() {
		// Keeps one row per entity: a stored bookmark for the same entity with a different oid is
		// deleted before this one is saved.
		long result = -1;
		
		Bookmark existingBookmark = findBookmarkWithTableNameAndEntityOid(getEntityTableName(), getEntityRecordOid());
		
		if (existingBookmark != null) {
			if (getOid() == null || getOid().equals(existingBookmark.getOid())) {
				// No OID yet, or the same OID as the existing one: keep the existing row
			} else {
				existingBookmark.delete();				
			}
		}
		
		result = super.save();
		
		// Minus one means the save failed; only a successful save raises the change flags.
		if (result != -1) {
			setChanged();
		}
		
		return result;
	}

	@Override
	public void appendExtraDeserializedValues(JSONObject json, String mappingKey) {
		// no-op
	}

	@Override
	public long delete() {
		long result = super.delete();
		// A zero result means nothing was deleted, so listeners are not flagged.
		if (result != 0) {
			setChanged();
		}
		return result;
	}

	/**
	 * Change flags keyed by caller, each read and cleared by hasChanged.
	 */
	private static java.util.Map<String, Boolean> hasChanged;

	private static java.util.Map<String, Boolean> getHasChangedMapping() {
		if (hasChanged == null) {
			hasChanged = new HashMap<String, Boolean>();
		}

		return hasChanged;
	}
	
	/**
	* Set changed for ALL mappings to true
	*/
	private static void setChanged() {
		// Only keys already present are set to true; a key never queried reads as changed anyway.
		synchronized (getHasChangedMapping()) {
			for (String key : getHasChangedMapping().keySet()) {
				getHasChangedMapping().put(key, true);
			}
		}
	}

	/**
	* Will return true if the given key has no mapping yet or if the flag is true
	* from setChanged(). Will also reset the mapping to false after each call.
	* Important to NOT call this twice in the same loop since the actual change
	* state will be reset after the first call
	*/
	public static boolean hasChanged(String key) {
		// Example: first hasChanged("list") gives true, a second call gives false, and after a
		// save or delete it gives true again.
		boolean changed = true;

		synchronized (getHasChangedMapping()) {
			Boolean inMemoryChanged = getHasChangedMapping().get(key);
			
			getHasChangedMapping().put(key, false);

			if (inMemoryChanged != null) {
				changed = inMemoryChanged.booleanValue();
			}
		}

		return changed;
	}

	//////////////////////////////////////////////////////////////////////
	// public access

	public Bookmark() {
		super();
	}
	
}
