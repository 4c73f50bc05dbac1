/*
 * Creates a fresh AttendeeListDataSource for each paging generation, turning the current search
 * term into an AttendeeListSearchByCriteria, and publishes each source through LiveData so callers
 * can read its loading message. setSearchTerm stores the term and invalidates the current source,
 * so the paging library calls create again with the new term.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.paging.DataSource;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.model.Attendee;

public class AttendeeListDataSourceFactory extends DataSource.Factory<Integer, AttendeeListItem> {

    /**
     * Filled by postValue, which delivers later on the main thread, so getValue may still return
     * the previous source, or null, right after create.
     */
    private MutableLiveData<AttendeeListDataSource> mDataSource;
    private Attendee.AttendeeSortOrder sortOrder;
    private String searchTerm;

    public AttendeeListDataSourceFactory(Attendee.AttendeeSortOrder sortOrder, String searchTerm) {
        mDataSource = new MutableLiveData<>();
        this.sortOrder = sortOrder;
        this.searchTerm = searchTerm;
    }

    @Override
    public DataSource<Integer, AttendeeListItem> create() {
        AttendeeListSearchByCriteria searchByCriteria;

        // An empty term adds no OR conditions, so the query applies only the visibility filter.
        if (TextUtils.isEmpty(searchTerm)) {
            searchByCriteria = new AttendeeListSearchByCriteria();
        } else {
            searchByCriteria = new AttendeeListSearchByCriteria(searchTerm);
            // Joining first and last names lets a term such as "ann lee" match the full name.
            searchByCriteria.addOrCoalescedFields(new String[]{"first_name", "last_name"});
            searchByCriteria.addOrField("organization_name");

            if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
                searchByCriteria.addOrField("custom_fields_search_data");
            }

            searchByCriteria.addOrField("suffix");
            searchByCriteria.addOrField("job_title");
            searchByCriteria.addOrField("city");
            searchByCriteria.addOrField("state");
        }

        AttendeeListDataSource dataSource = new AttendeeListDataSource(sortOrder, searchByCriteria);
        mDataSource.postValue(dataSource);
        return dataSource;
    }

    public LiveData<AttendeeListDataSource> getAttendeeListDataSource() {
        return mDataSource;
    }

    public void invalidateDatasource() {
        if (mDataSource.getValue() != null) {
            mDataSource.getValue().invalidate();
        }
    }

    /**
     * The term is stored before invalidating so the next create sees it.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        invalidateDatasource();
    }

}
