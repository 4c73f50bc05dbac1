/*
 * Collects OR search conditions on attendee columns and renders them as a where clause with one
 * bound LIKE value per condition, always ending with the visible_on_attendee_list filter. Callers
 * add fields first. They must then call getLikeWhereClause before getLikeWhereValues, because the
 * clause call rebuilds the values array.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Base criteria used to perform query on the ListItems
 */
public class AttendeeListSearchByCriteria {

    /**
     * These fields are searched under the "c." alias as well as "a.".
     */
    private static final String[] PRIVATE_FIELDS = {
            "custom_fields_search_data",
            "city",
            "state"
    };

    private String search;
    private List<String> whereConditions;
    private String[] whereValues;

    public AttendeeListSearchByCriteria() {
        init(null);
    }

    public AttendeeListSearchByCriteria(String search) {
        init(search);
    }

    private void init(String search) {
        this.search = search;
        whereConditions = new ArrayList<>();
    }


    public boolean isSearching() {
        return !TextUtils.isEmpty(search);
    }

    /**
     * An empty array adds nothing, and one name acts like addOrField. Two names produce
     * coalesce(coalesce(nullif(a.first_name,''),'') || ' ' ||
     * coalesce(nullif(a.last_name,''),''),''), so a missing part becomes '' instead of turning the
     * whole concatenation NULL.
     */
    public void addOrCoalescedFields(String[] fieldNames) {
        if (fieldNames.length < 1) {
            return;
        }

        if (fieldNames.length == 1) {
            addOrField(fieldNames[0]);
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Conditions are joined by plain concatenation, so only the first one goes without the "
        // OR " prefix.
        if (whereConditions.size() > 0) {
            sb.append(" OR ");
        }
        sb.append("coalesce(");
        for (int i = 0; i < fieldNames.length; i++) {
            sb.append("coalesce(");
            sb.append("nullif(a.");
            sb.append(fieldNames[i]);
            sb.append(",'')");
            sb.append(",'')");
            if (i < fieldNames.length - 1) {
                sb.append(" || ' ' || ");
            }
        }
        sb.append(",'')");
        whereConditions.add(sb.toString());
    }

    public void addOrField(String fieldName) {
        addOrField(fieldName, true);
    }

    /*
     * checkPrivate - when set and the field is private, search the "c." column as well as the "a." column
     */
    private void addOrField(String fieldName, boolean checkPrivate) {
        StringBuilder sb = new StringBuilder();
        if (whereConditions.size() > 0) {
            sb.append(" OR ");
        }

        // A private field such as "city" adds "c.city", then recurses without the check to add "
        // OR a.city", giving two conditions and two bound values.
        if (checkPrivate && ArrayUtils.contains(PRIVATE_FIELDS, fieldName)) {
            sb.append("c." + fieldName);
            whereConditions.add(sb.toString());
            addOrField(fieldName, false);
        } else {
            sb.append("a." + fieldName);
            whereConditions.add(sb.toString());
        }
    }

    public String getLikeWhereClause() {
        StringBuilder sb = new StringBuilder();

        // Rebuilt on each call with one entry per condition, all holding the same search value.
        // With no conditions the array is empty and only the visibility filter is returned.
        whereValues = new String[whereConditions.size()];
        if (!whereConditions.isEmpty()) {
            sb.append("(");
            for (int i = 0; i < whereConditions.size(); i++) {
                sb.append(whereConditions.get(i));
                sb.append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereValues[i] = DatabaseQueryHelper.getBoundedLikeValue(search);
            }
            sb.append(") AND ");
        }
        sb.append(String.format("(%1$s = '1' or %1$s = 't' or %1$s = 'true')", "visible_on_attendee_list"));

        return sb.toString();
    }

    public String[] getLikeWhereValues() {
        // Null until getLikeWhereClause has run.
        return whereValues;
    }
}
