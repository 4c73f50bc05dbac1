/*
 * Records that a synced entity was deleted, as a table name plus a record oid, and applies that
 * deletion locally. A record is built either from a local object through from, or from aggregate
 * JSON whose keys are mapped to columns by jsonToColumnMap. After JSON mapping,
 * appendExtraDeserializedValues turns the class name received as entity_type into a table name.
 * deleteLocalItem then resolves the table to a model class, finds the record by oid and deletes
 * it. When the table is activities, it also deletes the record's reminder and schedule item.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A record of a deleted entity, used to delete the matching local record.
 */
@DatabaseTable(tableName="deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {
	/**
	 * jsonToColumnMap
	 * entity_type -> entity_table_name
	 * entity_oid -> entity_record_oid
	 */
	private static String[][] jsonToColumnMap = new String[][]{
		new String[]{"entity_type", "entity_table_name"},
		new String[]{"entity_oid", "entity_record_oid"}
	};

	public static DeletedItem from(SyncObject object){
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.setEntityRecordOid(object.getOid());
		// The table name is derived from the object's runtime class, so a subclass instance
		// records its own class's table.
		deletedItem.setEntityTableName(EntityMetadata.tableNameForClass(object.getClass()));
		return deletedItem;
	}

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Adds the two columns to the inherited ones so they are stored with the base sync fields.
		LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
		map.put("entity_table_name", String.class);
		map.put("entity_record_oid", String.class);
		return map;
	}

	@Override
	public Set<String> propertyNames() {
		// The map is rebuilt on every call, so propertyNames and propertyType always agree with
		// propertyNamesAndTypes.
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String propertyName) {
		return propertyNamesAndTypes().get(propertyName);
	}

	/**
	 * The table name of the entity whose entity_record_oid we need to delete.
	 */
	public String getEntityTableName() {
		return getAsString("entity_table_name");
	}

	public void setEntityTableName(String entityTableName) {
		put("entity_table_name", entityTableName);
	}

	public String getEntityRecordOid() {
		return getAsString("entity_record_oid");
	}

	public void setEntityRecordOid(String entityRecordOid) {
		put("entity_record_oid", entityRecordOid);
	}

	public void deleteLocalItem(){
		String entityTableName = getEntityTableName();
		boolean isCompassItem = CompassItem.isCompassEntityType(entityTableName);
		Class modelClass = null;
		// Compass entity types are stored in the compass_items table
		if (isCompassItem) {
			// The redirect happens before the class lookup, so the model class is the one for
			// compass_items, not for the original entity type.
			entityTableName = "compass_items";
		}

		// When no model class matches the table name, modelClass is null and nothing is deleted.
		modelClass = ClassUtility.classWithRelativeString(ClassUtility.modelClassNameForTableName(entityTableName));
		if(modelClass != null){
			SyncObject syncObject = SyncObject.findFirstByOid(modelClass, getEntityRecordOid());
			if (syncObject != null) {
				syncObject.delete();
				// Manually clean up the objects that depend on a deleted activity.
				if (entityTableName.equals("activities"))   {
					// The record is deleted first. Its in-memory object is then used to find the
					// reminder and schedule item, and the cast assumes the activities model class
					// is Session.
					cleanupDependentItemsActivity((Session) syncObject);
				}
			}
		}
	}

	/**
	 * Deletes the reminder and schedule item associated with the given activity.
	 */
	private void cleanupDependentItemsActivity(Session activity) {
	    Reminder reminder = Reminder.reminderForRemindable(activity);
	    if(reminder != null) {
	        reminder.delete();
	    }
	    ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(activity);
	    if (scheduleItem != null) {
	        scheduleItem.delete();
	    }
	}

	@Override
	public String toString() {
		return "DeletedItem: " + getEntityTableName() + " -- " + getEntityRecordOid();
	}

	@Override
	public String[][] getMappingFrom(String mappingKey) {
		// The same two-pair mapping is returned for every mappingKey.
		return jsonToColumnMap;
	}

	@Override
	public void appendExtraDeserializedValues(JSONObject aggregateItem, String aggregateName) {
		// entity_type arrives holding a class name. When no table name is found for it, the value
		// mapped from JSON is kept unchanged.
		String tableName = EntityMetadata.tableNameForClassName(getEntityTableName());
		if (tableName != null){
			this.setEntityTableName(tableName);
		}
	}
}
