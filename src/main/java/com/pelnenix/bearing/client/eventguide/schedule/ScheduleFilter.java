/*
 * Parses a schedule url into a base url and a map from filter category to selected values, and
 * writes the url back with getFilterQueryString. The UI changes the map through toggle,
 * setBookmarked and clearAllFilter. buildFilterQuery turns the map into an SQL condition on
 * activity_oid, with ? placeholders and matching arguments. getFilterItemLabels reads the names of
 * the selected values from the database through itemsQuery.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The filter of the schedule, kept in its query string: the schedule url with the filter's parameters,
 * e.g. "nx://activities?track_oid=T1&amp;track_oid=T2&amp;speaker_oid=P1&amp;bookmarked=true". Sessions match when they
 * match every category; within a category any one of its values.
 */
public class ScheduleFilter {

    public static final String BOOKMARKED = "bookmarked";
    public static final String TRACK = "track_oid";
    public static final String SPEAKER = "speaker_oid";
    public static final String TAG = "tag_oid";
    /**
     * Only parameters named here are treated as filters; all others stay in the base url.
     */
    static final String[] CATEGORIES = {BOOKMARKED, TRACK, SPEAKER, TAG};

    private final Uri baseUri;
    /**
     * Maps each category to its values, both kept in insertion order, so the written url and the
     * SQL arguments come out in a stable order; each set drops duplicate values.
     */
    private final Map<String, Set<String>> filters = new LinkedHashMap<>();

    public ScheduleFilter(String filterQueryString) {
        // A null string gives the plain activities url with no filters.
        Uri uri = Uri.parse(filterQueryString != null ? filterQueryString : "nx://activities");
        Uri.Builder base = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            boolean isFilter = false;
            for (String category : CATEGORIES) {
                isFilter |= category.equals(name);
            }
            for (String value : uri.getQueryParameters(name)) {
                if (!isFilter) {
                    base.appendQueryParameter(name, value);
                } else if (!TextUtils.isEmpty(value) && (!BOOKMARKED.equals(name) || Boolean.parseBoolean(value))) {
                    values(name).add(value);
                }
            }
        }
        baseUri = base.build();
    }

    /**
     * Creates the category's set on first use, so toggle and setBookmarked can add to a category
     * that was not in the url.
     */
    private Set<String> values(String category) {
        Set<String> values = filters.get(category);
        if (values == null) {
            values = new LinkedHashSet<>();
            filters.put(category, values);
        }
        return values;
    }

    public String getFilterQueryString() {
        // Base parameters come first, then the filters by category; a category left with no values
        // writes nothing.
        Uri.Builder builder = baseUri.buildUpon();
        for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            for (String value : filter.getValue()) {
                builder.appendQueryParameter(filter.getKey(), value);
            }
        }
        return builder.build().toString();
    }

    public boolean hasFilter() {
        for (Set<String> values : filters.values()) {
            if (!values.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFilter(String category) {
        Set<String> values = filters.get(category);
        return values != null && !values.isEmpty();
    }

    public int getOidCountForFilter(String category) {
        Set<String> values = filters.get(category);
        return values != null ? values.size() : 0;
    }

    public boolean isSelected(String category, String oid) {
        Set<String> values = filters.get(category);
        return values != null && values.contains(oid);
    }

    /** Adds the value to the category, or takes it out if it was there. */
    public void toggle(String category, String oid) {
        Set<String> values = values(category);
        // remove returns false when the value was absent, and only then is the value added.
        if (!values.remove(oid)) {
            values.add(oid);
        }
    }

    public void setBookmarked(boolean bookmarked) {
        // The set is cleared first, so the category holds at most the single value "true".
        values(BOOKMARKED).clear();
        if (bookmarked) {
            values(BOOKMARKED).add(String.valueOf(true));
        }
    }

    public void clearAllFilter() {
        filters.clear();
    }

    /**
     * Adds the filter's condition on a list of sessions (by its activity_oid column) to the selection.
     */
    public void buildFilterQuery(StringBuilder selection, List<String> selectionArgs) {
        List<String> conditions = new ArrayList<>();
        if (hasFilter(BOOKMARKED)) {
            conditions.add("activity_oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name = 'activities')");
        }
        addCondition(conditions, selectionArgs, TRACK, "SELECT oid FROM activities WHERE track_oid IN (%s)");
        addCondition(conditions, selectionArgs, SPEAKER, "SELECT activity_oid FROM presenters WHERE person_oid IN (%s)");
        addCondition(conditions, selectionArgs, TAG,
                "SELECT entity_record_oid FROM taggings WHERE entity_table_name = 'activities' AND tag_oid IN (%s)");
        // The conditions are joined with AND and appended with no leading connector, and with no
        // filter nothing is appended. The caller must handle an empty selection and add AND itself
        // if the selection already has text.
        selection.append(TextUtils.join(" AND ", conditions));
    }

    private void addCondition(List<String> conditions, List<String> selectionArgs, String category, String subquery) {
        if (!hasFilter(category)) {
            return;
        }
        Set<String> values = filters.get(category);
        // Adds one ? per value, and adds the values to the arguments in the same set order. For
        // example, tracks {T1, T2} give "activity_oid IN (SELECT oid FROM activities WHERE
        // track_oid IN (?, ?))" with arguments T1, T2. Track, speaker and tag conditions are added
        // in that order, matching their arguments.
        conditions.add("activity_oid IN (" + String.format(subquery, TextUtils.join(", ", Collections.nCopies(values.size(), "?"))) + ")");
        selectionArgs.addAll(values);
    }

    /**
     * @return the names of what the filter selects, e.g. "Bookmarked", track and speaker names (reads the database)
     */
    public List<String> getFilterItemLabels() {
        List<String> labels = new ArrayList<>();
        if (hasFilter(BOOKMARKED)) {
            labels.add(ApplicationDelegate.getContext().getString(R.string.schedule_filter_bookmarked));
        }
        addLabels(labels, TRACK);
        addLabels(labels, SPEAKER);
        addLabels(labels, TAG);
        return labels;
    }

    private void addLabels(List<String> labels, String category) {
        if (!hasFilter(category)) {
            return;
        }
        Set<String> values = filters.get(category);
        // Selects the labels of the chosen oids from the category's items query, sorted ignoring
        // case; an oid that is not found adds no label.
        String sql = "SELECT label FROM (" + itemsQuery(category) + ") WHERE oid IN ("
                + TextUtils.join(", ", Collections.nCopies(values.size(), "?")) + ") ORDER BY label COLLATE NOCASE";
        for (ContentValues row : StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql,
                values.toArray(new String[values.size()]), DBContext.DBContextType.EVENT)) {
            labels.add(row.getAsString("label"));
        }
    }

    /**
     * @return the SELECT (columns oid, label) of what can be chosen in a category: the tracks, speakers and tags of
     * the sessions
     */
    static String itemsQuery(String category) {
        switch (category) {
            case TRACK:
                return "SELECT oid, name AS label FROM tracks WHERE oid IN (SELECT track_oid FROM activities)";
            case SPEAKER:
                // A speaker's label joins first and last name, treating missing parts as empty,
                // and trims the result, so a person with only a last name gets that name alone.
                return "SELECT oid, TRIM(IFNULL(first_name, '') || ' ' || IFNULL(last_name, '')) AS label FROM people"
                        + " WHERE oid IN (SELECT person_oid FROM presenters)";
            case TAG:
                return "SELECT oid, name AS label FROM tags WHERE oid IN (SELECT tag_oid FROM taggings WHERE entity_table_name = 'activities')";
            // BOOKMARKED and unknown categories have no items query; within this class addLabels
            // calls this method only for the other three categories.
            default:
                return null;
        }
    }
}
