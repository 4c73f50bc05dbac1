/*
 * Turns optional schedule criteria into a SQL selection with placeholder arguments, plus the list
 * URI and sort order for a content query. The Builder collects the criteria. build() appends each
 * set criterion as one fragment, in a fixed order, and adds its values in the same order as its
 * '?' placeholders. addSelection joins the fragments with AND and puts parentheses around every
 * fragment after the first. The resulting helper only exposes the computed values.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCriteriaHelper {

    private final Uri listUri;
    private final String sortOrder;
    private final String selection;
    private final String[] selectionArgs;

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        // Gives null rather than an empty array when no criterion was added, because every
        // fragment adds at least one argument.
        return TextUtils.isEmpty(selection) ? null : selectionArgs;
    }

    public Uri getListUri() {
        return listUri;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * The list URI is computed at build time, so it uses whatever event Event.getSelectedEvent()
     * returns at that moment.
     */
    private ScheduleCriteriaHelper(Builder builder, String selection, String[] selectionArgs) {
        listUri = builder.getListUri();
        sortOrder = builder.getSortOrder();
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    /**
     * Creates query for scheduleItems which represents sessions in My Schedule list.
     *
     * Retrieves items:
     *  - whose my_invitation_ident matches the given ident
     *  - which have a null my_invitation_ident and belong to an activity
     *
     * @return the user filter criteria
     */
    public static String getUserFilterCriteria() {
        String column = "my_invitation_ident";

        // Uses one placeholder for the user ident. It matches rows whose invitation ident equals
        // the argument, plus rows with no ident that belong to an activity; ifnull turns a null
        // ident into '' for the comparison.
        return "ifnull(" + column + ", '') = ?" +
                " OR (" + column + " IS NULL" +
                " AND " + "activity_oid" + " IS NOT NULL)";
    }

    public static class Builder {
        private String listName;
        private String dateValue;
        private String searchTerm;
        private Event selectedEvent;
        private ScheduleFilter scheduleFilter;
        private ScheduleItemInvitee.State ignoreState;
        private String userIdent;
        private String startTimeBefore;
        private String startTimeAfter;
        private String endTimeBefore;
        private String endTimeAfter;

        private String getSortOrder() {
            // Orders by start time, then by name without regard to case.
            return "start_datetime, name COLLATE NOCASE ASC";
        }

        /**
         * Requires selectedEvent, which build() checks. A dateValue equal to the localized "before
         * event" label selects days before the event start date, and the "after event" label
         * selects days after the end date. Any other value is compared with the year-month-day
         * text that strftime produces.
         */
        private void buildDateValueQuery(StringBuilder selectionStringBuilder, List<String> selectionArgs) {
            String condition;
            String value;

            if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).equals(dateValue)) {
                condition = "date(start_datetime) < date(?)";
                value = selectedEvent.getDateFormatter().format(selectedEvent.getStartDate());
            } else if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event).equals(dateValue)) {
                condition = "date(start_datetime) > date(?)";
                value = selectedEvent.getDateFormatter().format(selectedEvent.getEndDate());
            } else {
                condition = "strftime('%Y-%m-%d', start_datetime) = ?";
                value = dateValue;
            }

            selectionStringBuilder.append(condition);
            selectionArgs.add(value);
        }

        private void buildSearchTermQuery(StringBuilder selectionStringBuilder, List<String> selectionArgs) {
            // One search term fills two placeholders, wrapped in % for a substring match on name
            // or description.
            selectionStringBuilder.append("(name LIKE ? OR description LIKE ?)");
            selectionArgs.add("%" + searchTerm + "%");
            selectionArgs.add("%" + searchTerm + "%");
        }

        private void buildIgnoreStateQuery(StringBuilder selectionStringBuilder, List<String> selectionArgs) {
            // ifnull keeps rows with no state, since a plain NULL != ? comparison is NULL in SQL
            // and would drop them.
            selectionStringBuilder.append("ifnull(").append("my_invitation_state").append(", '') != ?");
            selectionArgs.add(ignoreState.value());
        }

        private void buildUserFilterQuery(StringBuilder selectionStringBuilder, List<String> selectionArgs) {
            selectionStringBuilder.append(getUserFilterCriteria());
            selectionArgs.add(userIdent);
        }

        private Uri getListUri() {
            Uri.Builder uriBuilder = EventContentProvider.buildListUri(Event.getSelectedEvent(), listName);
            if (!TextUtils.isEmpty(dateValue)) {
                // A set dateValue also becomes an extra URI path segment, even when no event was
                // given and the date clause was skipped.
                uriBuilder.appendPath(dateValue);
            }
            return uriBuilder.build();
        }

        /**
         * Fragments are appended in a fixed order, and each adds its arguments right then, so
         * placeholders and values stay aligned. For example, dateValue plus searchTerm yields
         * "strftime(...) = ? AND ((name LIKE ? OR description LIKE ?))" with the arguments [date,
         * %term%, %term%].
         */
        public ScheduleCriteriaHelper build() {
            StringBuilder selectionStringBuilder = new StringBuilder();
            List<String> selectionArgs = new ArrayList<String>();
            StringBuilder tempStringBuilder = new StringBuilder();

            if (!TextUtils.isEmpty(dateValue) && selectedEvent != null) {
                buildDateValueQuery(tempStringBuilder, selectionArgs);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            if (!TextUtils.isEmpty(searchTerm)) {
                buildSearchTermQuery(tempStringBuilder, selectionArgs);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            // The filter writes its own clause and arguments into the shared buffers, and only
            // when hasFilter() reports one.
            if (scheduleFilter != null && scheduleFilter.hasFilter()) {
                scheduleFilter.buildFilterQuery(tempStringBuilder, selectionArgs);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            if (ignoreState != null) {
                buildIgnoreStateQuery(tempStringBuilder, selectionArgs);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            if (userIdent != null) {
                buildUserFilterQuery(tempStringBuilder, selectionArgs);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            // The four time bounds are strict: an item starting or ending exactly at the bound is
            // excluded.
            if (startTimeBefore != null) {
                tempStringBuilder.append("start_datetime").append(" < ?");
                selectionArgs.add(startTimeBefore);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            if (startTimeAfter != null) {
                tempStringBuilder.append("start_datetime").append(" > ?");
                selectionArgs.add(startTimeAfter);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            if (endTimeBefore != null) {
                tempStringBuilder.append("end_datetime").append(" < ?");
                selectionArgs.add(endTimeBefore);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            if (endTimeAfter != null) {
                tempStringBuilder.append("end_datetime").append(" > ?");
                selectionArgs.add(endTimeAfter);
                addSelection(selectionStringBuilder, tempStringBuilder);
            }

            return new ScheduleCriteriaHelper(this, selectionStringBuilder.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
        }

        public Builder listName(String listName) {
            this.listName = listName;
            return this;
        }

        public Builder dateValue(String dateValue) {
            this.dateValue = dateValue;
            return this;
        }

        public Builder searchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder selectedEvent(Event selectedEvent) {
            this.selectedEvent = selectedEvent;
            return this;
        }

        public Builder scheduleFilter(ScheduleFilter scheduleFilter) {
            this.scheduleFilter = scheduleFilter;
            return this;
        }

        public Builder ignoreState(ScheduleItemInvitee.State state) {
            this.ignoreState = state;
            return this;
        }

        /**
         * Passing null turns the per-user clause off.
         */
        public Builder onlyLoggedInUser(String userIdent) {
            this.userIdent = userIdent;
            return this;
        }

        public Builder startTimeBefore(String startTimeBefore) {
            this.startTimeBefore = startTimeBefore;
            return this;
        }

        public Builder startTimeAfter(String startTimeAfter) {
            this.startTimeAfter = startTimeAfter;
            return this;
        }

        public Builder endTimeBefore(String endTimeBefore) {
            this.endTimeBefore = endTimeBefore;
            return this;
        }

        public Builder endTimeAfter(String endTimeAfter) {
            this.endTimeAfter = endTimeAfter;
            return this;
        }

        /**
         * The first fragment is added bare and each later one as " AND (…)"; clearing the
         * temporary buffer lets the next criterion reuse it.
         */
        private void addSelection(StringBuilder selectionStringBuilder, StringBuilder tempStringBuilder) {
            boolean hasSelection = selectionStringBuilder.length() > 0;
            if (hasSelection) {
                selectionStringBuilder.append(" AND (");
            }
            selectionStringBuilder.append(tempStringBuilder);
            if (hasSelection) {
                selectionStringBuilder.append(")");
            }
            tempStringBuilder.setLength(0);
        }

    }

}
