package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Limits an entity to the members of a group: an entity with restrictions is shown only to users in one of the
 * groups (the user's groups are in user_groups).
 */
@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("group_oid", String.class);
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
     * @return whether the entity has no restriction, or one for a group of the user
     */
    public static boolean isUserAllowedToViewEntity(String tableName, String oid) {
        if (tableName == null || oid == null) {
            return true;
        }
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
                "SELECT COUNT(*) AS restrictions, COUNT(g.oid) AS memberships FROM group_restrictions gr"
                        + " LEFT JOIN user_groups g ON gr.group_oid = g.oid"
                        + " WHERE gr.entity_table_name = ? AND gr.entity_record_oid = ?",
                new String[]{EntityMetadata.baseTableNameFor(tableName), oid},
                com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT);
        if (rows.isEmpty()) {
            return true;
        }
        Long restrictions = rows.get(0).getAsLong("restrictions");
        Long memberships = rows.get(0).getAsLong("memberships");
        return restrictions == null || restrictions == 0 || (memberships != null && memberships > 0);
    }
}
