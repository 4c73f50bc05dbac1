/*
 * Pages attendee rows out of the attendee content provider for a paged list, filtered by an
 * AttendeeListSearchByCriteria and ordered by an AttendeeSortOrder. loadInitial must run first
 * because it settles whether the list may be shown, and it sets totalCount, the hidden-attendee
 * flag and the name display order, which every later loadRange reuses. Both load paths query one
 * offset/limit window through loadRangeInternal. On the window that ends at totalCount they append
 * a HiddenAttendeeListItem marker, which computeTotalCount has already counted as one extra row.
 * getLoadingStateMessage exposes the outcome text of the last initial load.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.arch.paging.PositionalDataSource;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.HiddenAttendeeListItem;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttendeeListDataSource extends PositionalDataSource<AttendeeListItem> {

    private static final String TAG = AttendeeListDataSource.class.getSimpleName();

    /**
     * Matches rows whose visible_on_attendee_list holds '1', 't' or 'true'. It is used only for
     * the count without a search, and mirrors the visibility filter that
     * AttendeeListSearchByCriteria appends to its where clause.
     */
    private static final String attendeeVisibleCriteria = String.format("%1$s = '1' OR %1$s = 't' OR %1$s = 'true'", "visible_on_attendee_list");

    private final AttendeeListSearchByCriteria searchByCriteria;
    private final Attendee.AttendeeSortOrder sortOrder;
    /**
     * Row count reported to the paging library, including the marker row when hasHiddenAttendees
     * holds; loadInitial sets it and loadRange reads it to detect the last page.
     */
    private int totalCount;
    private String loadingState = null;
    private Attendee.AttendeeDisplayOrder displayOrder;
    /**
     * Recomputed in each loadInitial before computeTotalCount reads it.
     */
    private boolean hasHiddenAttendees = true;

    public AttendeeListDataSource(Attendee.AttendeeSortOrder sortOrder, AttendeeListSearchByCriteria searchByCriteria) {
        this.searchByCriteria = searchByCriteria;
        this.sortOrder = sortOrder;
    }

    /**
     * Runs one content provider query that passes the window as offset and limit URI parameters,
     * and maps each row to an AttendeeListItem in cursor order; a null or empty cursor yields an
     * empty list.
     */
    private List<AttendeeListItem> loadRangeInternal(int startPosition, int loadCount) {
        List<AttendeeListItem> attendeeList = new ArrayList<>();
        String[] projection = Attendee.COLUMNS;
        String sortOrderStr = orderBy(sortOrder);

        // URI to perform paginated queries of AttendeeContentProvider
        Uri pagedUri = AttendeeContentProvider.getUri("attendees").buildUpon().appendQueryParameter("offset", String.valueOf(startPosition)).appendQueryParameter("limit", String.valueOf(loadCount)).build();
        // Java evaluates arguments left to right, so getLikeWhereClause fills the criteria's bound
        // values before getLikeWhereValues returns them.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                pagedUri,
                AttendeeContentProvider.getProjection(projection),
                searchByCriteria.getLikeWhereClause(),
                searchByCriteria.getLikeWhereValues(),
                sortOrderStr);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    AttendeeListItem.Builder builder = new AttendeeListItem.Builder();
                    builder.oid(getCursorString(cursor, "oid")).ident(getCursorString(cursor, "ident")).firstName(getCursorString(cursor, "first_name")).lastName(getCursorString(cursor, "last_name")).nameDisplayOrder(displayOrder).suffix(getCursorString(cursor, "suffix")).jobTitle(getCursorString(cursor, "job_title")).organization(getCursorString(cursor, "organization_name")).avatarUrl(getCursorString(cursor, "avatar_url"));
                    // nameDisplayOrder is set earlier in the chain, so getOrderedDisplayName
                    // already reflects it when the header is taken.
                    builder.sectionHeader(generateSectionHeader(builder.getOrderedDisplayName(), getCursorString(cursor, "state"), getCursorString(cursor, "organization_name")));
                    attendeeList.add(builder.build());
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when building an item throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return attendeeList;
    }

    private String getCursorString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // A column absent from the cursor yields a null field instead of an exception.
        return index == -1 ? null : cursor.getString(index);
    }

    /**
     * Name sorts use the uppercased first character of the display name, e.g. "smith, John" gives
     * "S"; state and company sorts use the whole value; any other sort order gives "". Trimming
     * turns a blank value, or a name starting with a space, into "".
     */
    private String generateSectionHeader(String displayName, String state, String company) {
        String sectionHeader = "";
        switch (sortOrder) {
            case LNAME:
            case FNAME:
                sectionHeader = TextUtils.isEmpty(displayName) ? "" : displayName.substring(0, 1).toUpperCase(Locale.US);
                break;
            case STATE:
                sectionHeader = TextUtils.isEmpty(state) ? "" : state;
                break;
            case COMPANY:
                sectionHeader = TextUtils.isEmpty(company) ? "" : company;
                break;
        }

        sectionHeader = sectionHeader.trim();
        return sectionHeader;
    }

    /**
     * The ORDER BY starts with the getCustomOrder rank. It then sorts by sort_index alone when
     * there is no primary column, or else by the primary column and any secondary and tertiary
     * columns, all case-insensitive.
     */
    private static String orderBy(Attendee.AttendeeSortOrder sortOrder) {
        StringBuilder orderByClause = new StringBuilder();
        orderByClause.append(getCustomOrder());
        String primarySort = sortOrder.getPrimarySort();
        if (TextUtils.isEmpty(primarySort)) {
            orderByClause.append(String.format(", %s COLLATE NOCASE ASC", "sort_index"));
        } else {
            String secondarySort = sortOrder.getSecondarySort();
            String tertiarySort = sortOrder.getTertiarySort();
            // NULL or empty primary values compare as 'zzzzz', so an attendee with no value lands
            // after most lettered names instead of first.
            orderByClause.append(String.format(", IFNULL(NULLIF(a.%s, ''), 'zzzzz') COLLATE NOCASE ASC", primarySort));
            if (!TextUtils.isEmpty(secondarySort)) {
                orderByClause.append(String.format(", a.%s COLLATE NOCASE ASC", secondarySort));
            }
            if (!TextUtils.isEmpty(tertiarySort)) {
                orderByClause.append(String.format(", a.%s COLLATE NOCASE ASC", tertiarySort));
            }
        }
        return orderByClause.toString();
    }

    /**
     * Ranks sort_index as 1 when its first character is not a Latin letter, the empty string or
     * the U+200E character, 2 for other non-empty values and 3 for empty ones. A NULL sort_index
     * makes both WHEN tests NULL and falls to 3. For example "42" ranks 1, "Adams" 2 and "" 3.
     */
    private static String getCustomOrder() {
        return String.format(
                "CASE " +
                        "  WHEN lower(substr(%1$s,1,1)) NOT IN " +
                        "     ('','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','\u200e') THEN 1 " +
                        "  WHEN %1$s<>'' THEN 2 " +
                        "  ELSE 3 END",
                "sort_index");
    }

    @Override
    public void loadInitial(final LoadInitialParams params, final LoadInitialCallback<AttendeeListItem> callback) {
        // Must precede computeTotalCount, which reads this field to add the marker row; for
        // invite-only events it waits on a network request.
        hasHiddenAttendees = hasHiddenAttendees();
        String attendeeListDisplayMode = EventSetting.settingValueForName("attendee_list_display_mode");
        boolean onlyDisplayWhenSearching = "search_only".equals(attendeeListDisplayMode);
        // The branches below overwrite this value. The sync message replaces only "success", so
        // the access and limit messages take precedence.
        loadingState = "success";

        if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && !AuthenticationHelper.isAuthenticated()) {
            loadingState = "cannot load the list if not an authenticated user";
            totalCount = 0;
        } else if (onlyDisplayWhenSearching && !searchByCriteria.isSearching()) {
            loadingState = "cannot load the list without a search term";
            totalCount = 0;
        } else {
            totalCount = computeTotalCount();
            // restrict the search result to the decided limit
            if (searchByCriteria.isSearching() && totalCount > 500) {
                loadingState = "search result exceed the search limit";
                totalCount = 500;
            }
        }

        // loadRange reuses the order captured here.
        displayOrder = Attendee.AttendeeDisplayOrder.get();

        int position = computeInitialLoadPosition(params, totalCount);
        int loadSize = computeInitialLoadSize(params, position, totalCount);

        List<AttendeeListItem> result = loadRangeInternal(position, loadSize);
        if ("success".equals(loadingState) && AttendeeSync.hasRemainingAttendeesToSync()) {
            loadingState = "the attendee sync is still happening";
        }

        try {
            // With 10 visible rows plus the marker, totalCount is 11; loading position 0, size 11
            // returns 10 rows, nothing is removed and the marker makes 11. When the final window
            // comes back full, as in a capped search, the last real row is dropped so the size
            // still matches totalCount.
            boolean lastPage = totalCount == position + loadSize;
            if (result.size() > 0 && totalCount > 0 && lastPage && hasHiddenAttendees) {
                if (result.size() >= loadSize) {
                    result.remove(result.size() - 1);
                }
                result.add(HiddenAttendeeListItem.instance);
            }
            callback.onResult(result, position, totalCount);
        } catch (IllegalArgumentException exc) {
            // report the rows actually loaded when they do not match the computed position and count
            int actualPosition = result.isEmpty() ? 0 : position;
            // Used when the paging library rejects the position and count; e.g. 3 rows loaded at
            // position 0 are reported as a complete list of 3.
            totalCount = actualPosition + result.size();
            callback.onResult(result, actualPosition, totalCount);
        }
    }

    /**
     * Null until the first loadInitial.
     */
    public String getLoadingStateMessage() {
        return this.loadingState;
    }

    @Override
    public void loadRange(LoadRangeParams params, final LoadRangeCallback<AttendeeListItem> callback) {
        List<AttendeeListItem> result = loadRangeInternal(params.startPosition, params.loadSize);
        // Only the window ending exactly at the totalCount from loadInitial gets the marker, with
        // the same drop-last-row rule.
        boolean lastPage = totalCount == (params.startPosition + params.loadSize);
        if (result.size() > 0 && totalCount > 0 && lastPage && hasHiddenAttendees) {
            if (result.size() >= params.loadSize) {
                result.remove(result.size() - 1);
            }
            result.add(HiddenAttendeeListItem.instance);
        }
        callback.onResult(result);
    }

    /**
     * A search counts matching rows with count(*) under the same where clause as the page query.
     * Without a search it counts visible attendees through SyncObject. A DatabaseException is
     * logged and leaves the count at 0.
     */
    private int computeTotalCount() {
        int resultCount = 0;

        if (searchByCriteria.isSearching()) {
            // get the total count of attendee list when search term is provided.
            Uri uri = AttendeeContentProvider.getUri("attendees").buildUpon().build();
            Cursor cursor = null;
            try {
                cursor = ApplicationDelegate.getContext().getContentResolver().query(
                        uri,
                        new String[]{"count(*) AS " + "rowCount"},
                        searchByCriteria.getLikeWhereClause(),
                        searchByCriteria.getLikeWhereValues(),
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The index comes from the rowCount alias in the projection.
                    resultCount = cursor.getInt(cursor.getColumnIndex("rowCount"));
                }
            } catch (DatabaseException e) {
                CCLogger.error(TAG, "computeTotalCount", "get total count of the search result failed", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            resultCount = (int) SyncObject.getCount(Attendee.class, attendeeVisibleCriteria);
        }

        // one extra row for the hidden attendees item
        return resultCount > 0 && hasHiddenAttendees ? resultCount + 1 : resultCount;
    }

    /**
     * Blocks until the server answers. A non-JSON response, a null body or a missing key all
     * answer true, so the marker row is kept unless the server explicitly says otherwise.
     */
    protected boolean checkEventHasHiddenAttendees() {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_HAS_HIDDEN_ATTENDEES_URL);
        HttpResult response = CompassHttpClient.getInstance().get(compassUriBuilder.toString(), null, null).waitForResponse();
        if (response instanceof JsonHttpResult) {
            JsonHttpResult jsonHttpResult = (JsonHttpResult) response;
            if (jsonHttpResult.json != null) {
                return jsonHttpResult.json.optBoolean("has_hidden", true);    // assume has_hidden: true when the key is missing
            }
        }
        return true;
    }

    private boolean hasHiddenAttendees() {
        Event event = Event.getSelectedEvent();

        // A non-invite-only event counts as having hidden attendees without a request; a null or
        // invite-only event falls through to the server check.
        boolean publicEvent = event != null && !event.isInviteOnly();
        return publicEvent || checkEventHasHiddenAttendees();

    }
}
