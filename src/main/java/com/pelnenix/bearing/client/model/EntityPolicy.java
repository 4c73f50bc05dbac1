/*
 * Represents a stored entity policy with a policy type and a JSON parameters string, kept in
 * SyncObject's key-value storage. Helpers compare the type against two fixed identifiers and read
 * integer minimum and maximum values from the parameters. Another helper counts schedule items for
 * activities covered by this policy through its membership rows.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;

@DatabaseTable(tableName = "entity_policies")
public class EntityPolicy extends SyncObject {

    /**
     * Returned by getMinimum and getMaximum when the parameters cannot be parsed or lack the
     * requested key.
     */
    public static int NOT_APPLICABLE = -1;

    public enum Rule {
        MINIMUM,
        MAXIMUM
    }

    public EntityPolicy() {
        super();
    }

    public EntityPolicy(ContentValues initialValues) {
        initialize(initialValues);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("policy_type", String.class);
        map.put("parameters", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the full map on every call and returns its key set, so the names come in
        // inherited order followed by policy_type and parameters.
        LinkedHashMap<String, Class<?>> map = propertyNamesAndTypes();
        return map.keySet();
    }

    @Override
    public Class<?> propertyType(String name) {
        LinkedHashMap<String, Class<?>> map = propertyNamesAndTypes();
        return map.get(name);
    }

    public String getPolicyType() {
        return getAsString("policy_type");
    }

    public void setPolicyType(String policyType) {
        put("policy_type", policyType);
    }

    public String getParameters() {
        return getAsString("parameters");
    }

    public void setParameters(String parameters) {
        put("parameters", parameters);
    }

    /**
     * Exact string match against a fixed required-session type identifier, so a null type gives
     * false.
     */
    public boolean isRequiredSession(){
        String policyType = getPolicyType();
        return "https://api.example/v1/policies/types/required_session/v1".equals(policyType);
    }

    /**
     * Exact string match against a fixed associated-session type identifier, so a null type gives
     * false.
     */
    public boolean isAssociatedSession(){
        String policyType = getPolicyType();
        return "https://api.example/v1/policies/types/associated_session/v1".equals(policyType);
    }

    public int getMinimum() {
        return getParamAsInt("minimum");
    }

    public int getMaximum() {
        return getParamAsInt("maximum");
    }

    /**
     * Parses the parameters string as a JSON object and reads the key as an int. A missing key or
     * malformed JSON raises JSONException, which gives NOT_APPLICABLE. For parameters
     * {"minimum":2}, getMinimum returns 2 and getMaximum returns -1.
     */
    private int getParamAsInt(String key) {
        try {
            return JSONObjectInstrumentation.init(getParameters()).getInt(key);
        } catch (JSONException e) {
            return NOT_APPLICABLE;
        }
    }

    /**
     * Counts schedule items that point at activities whose oid appears in this policy's membership
     * rows for activity entities, with the policy oid bound as the query parameter. For MINIMUM,
     * only items with no registration status or a status of registered are counted; MAXIMUM counts
     * every matching item. Returns 0 when the query yields no row.
     */
    public int getNumOfScheduleItemsApplied(Rule ruleForPolicy) {
        String tableName = "schedule_items";

        String sqlQuery = String.format("SELECT Count(*) FROM %s WHERE %s.%s = '%s' %s AND %s.%s IN (SELECT %s.%s From %s WHERE %s.%s = ? AND %s.%s = '%s')",
            tableName,

            tableName, "entity_table_name", "activities",

            (ruleForPolicy == Rule.MINIMUM) ?
                    String.format("AND (%s.%s IS NULL OR %s.%s = '%s')", tableName, "registration_status", tableName, "registration_status", ScheduleItem.RegistrationStatus.registered.name())
                    : "",

            tableName, "entity_record_oid",

            "entity_policy_memberships", "entity_oid",
            "entity_policy_memberships",

            "entity_policy_memberships", "entity_policy_oid",
            "entity_policy_memberships", "entity_type",
            "activities"
        );

        // The cursor is closed in finally, both when the count is returned and when an exception
        // is thrown.
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sqlQuery, new String[] { getOid() });
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

}
