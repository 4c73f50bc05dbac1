/*
 * Presents a day's schedule as 24 hour sections, each made of a header item followed by a list
 * item with the same hour label. refreshData runs on a background task: the handler sorts the
 * items into the hour template using the current search query, then the selected day's items are
 * grouped by day+hour key and by start interval. The hour template and the expanded-item list are
 * static, so all instances share them, and the grouping map is rebuilt while holding the static
 * lock.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements
        Parcelable, ISectionedModel {
    /**
     * Used in refreshData for sorting the items and picking the selected day's items.
     */
    MyScheduleHandler handler = new MyScheduleHandler();
    /**
     * Built lazily by getHourlySections with 48 entries and shared by every instance.
     */
    private static List<ListItem<ScheduleItem>> defaultScheduleListData;
    /**
     * Public and static, so restoring any instance from a parcel replaces it for all of them.
     */
    public static List<ScheduleItem> expandedScheduleItems = new ArrayList<ScheduleItem>();
    /**
     * Held while groupedScheduleItems is rebuilt in initGroupedScheduleItems.
     */
    public final static Object lock = new Object();
    /**
     * Starts as the shared hour template and is replaced by the sorted list once refreshData
     * finishes.
     */
    List<ListItem<ScheduleItem>> data;
    /**
     * Keys are the "yyyy-MM-dd" string followed directly by the "h a" string, with no separator;
     * each value groups items by start interval.
     */
    private Map<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>> groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
    String search;

    /**
     * Until refreshData completes, data refers to the same shared template list.
     */
    public HourlyScheduleItemModel() {
        defaultScheduleListData = getHourlySections();
        data = getHourlySections();
    }

    /**
     * The parent state and the expanded items are read first, then the hour template is set up as
     * in the public constructor.
     */
    private HourlyScheduleItemModel(Parcel in) {
        readFromParcel(in);
        defaultScheduleListData = getHourlySections();
        data = getHourlySections();
    }

    @Override
    public int getCount() {
        return (data != null) ? data.size() : 0;
    }

    @Override
    public ListItem<ScheduleItem> getItem(int i) {
        return (data != null) ? data.get(i) : null;
    }

    @Override
    public boolean isEmpty() {
        return (getState() == ModelState.needsReload || data.size() > 0);
    }

    @Override
    public void loadWithMore(boolean isAppend) {
        // isAppend is ignored; every load is a full refresh.
        refreshData();
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        // The header and list items of an hour carry the same label, so either position gives that
        // hour's text.
        return data.get(position).getSectionHeader();
    }

    /**
     * The synchronized modifier covers only starting the task; the work itself runs later on a
     * background thread.
     */
    public synchronized void refreshData() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                data = handler.getSortedList(search, getHourlySections(), false);
                initGroupedScheduleItems(handler.populateSelectedDayItems(data));
                // Called on the background thread, after both data and the grouping map have been
                // replaced.
                didFinishLoad();
                return null;
            }
        };
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    /**
     * Helper to generate one sectionListItem and one listItem for each hour of
     * the day. Includes hours for midnight(12am) to 11pm.
     * <p/>
     * Each set in the list will look something like this:
     * Position 0: <sectionListItem>
     * Position 1: <listItem>
     * Position 2: <sectionListItem>
     * Position 3: <listItem>
     * <p/>
     * The sectionListItem holds the header text and the listItem holds the list
     * scheduleItems
     *
     * @return list of headers.
     */
    final List<ListItem<ScheduleItem>> getHourlySections() {

        Resources res = ApplicationDelegate.getContext().getResources();
        // Built only once per process because the field is static; the strings are resolved at
        // that first build.
        if (defaultScheduleListData == null) {
            defaultScheduleListData = new ArrayList<ListItem<ScheduleItem>>();
            for (int i = 0; i < 24; ++i) {
                String meridian = res.getString(R.string.my_schedule_meridian_am);
                // Indexes 12 to 23 are PM.
                if(i > 11) {
                    meridian = res.getString(R.string.my_schedule_meridian_pm);
                }
                int hour = i;
                //Adjust to 12-hour
                if(hour > 12) {
                    hour -= 12;
                }
                //Set 0th position as '12';
                if(hour == 0) {
                    hour = 12;
                }
                String sectionHeaderStr = res.getString(R.string.my_schedule_hour_format,
                        hour, meridian);

                // Two entries per hour give 48 items: the header at position 2h and the list item
                // at 2h+1.
                defaultScheduleListData.add(new ListItem<ScheduleItem>(
                        ListItem.ListItemType.SECTION_HEADER, sectionHeaderStr, null));
                defaultScheduleListData.add(new ListItem<ScheduleItem>(
                        ListItem.ListItemType.LIST_ITEM, sectionHeaderStr, null));
            }
        }
        return defaultScheduleListData;
    }


    public void setQuery(String s) {
        this.search = s;
    }

    public String getQuery() {
        return search;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Clears the list currently shared, then points the static field at the new list created
        // from the parcel.
        expandedScheduleItems.clear();
        expandedScheduleItems = in.createTypedArrayList(ScheduleItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the static list, so the parcel carries the process-wide expanded items rather
        // than per-instance state.
        dest.writeTypedList(expandedScheduleItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HourlyScheduleItemModel> CREATOR = new Creator<HourlyScheduleItemModel>() {
        public HourlyScheduleItemModel createFromParcel(Parcel in) {
            return new HourlyScheduleItemModel(in);
        }

        public HourlyScheduleItemModel[] newArray(int size) {
            return new HourlyScheduleItemModel[size];
        }
    };

    @Override
    public boolean hasMore() {
        // All data comes from one load, so there is never more to fetch.
        return false;
    }

    final void initGroupedScheduleItems(List<ScheduleItem> scheduleItems) {
        // A null input keeps the previous grouping.
        if (scheduleItems == null) {
            return;
        }

        if (groupedScheduleItems == null) {
            groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
        }

        // The whole map is cleared and rebuilt under the lock, so a reader holding the same lock
        // never sees a partial grouping.
        synchronized (lock) {
            groupedScheduleItems.clear();
            for (ScheduleItem scheduleItem : scheduleItems) {
                if (scheduleItem == null) {
                    continue;
                }
                Date sDate = scheduleItem.getStartDatetime();
                String key = DateUtility.formattedTimestamp(
                        "yyyy-MM-dd", sDate)
                        + DateUtility.formattedTimestamp("h a", sDate);
                Map<ScheduleItem.TimeInterval, List<ScheduleItem>> timeToInterval = groupedScheduleItems
                        .get(key);
                if (timeToInterval == null) {
                    timeToInterval = new HashMap<ScheduleItem.TimeInterval, List<ScheduleItem>>();
                    groupedScheduleItems.put(key, timeToInterval);
                }
                ScheduleItem.TimeInterval startInterval = scheduleItem.getStartTimeInterval();
                // An item with no start interval still creates its hour entry but is not added to
                // any interval list.
                if (startInterval == null) {
                    continue;
                }
                if (timeToInterval.get(startInterval) == null) {
                    timeToInterval.put(startInterval, new ArrayList<ScheduleItem>());
                }
                // Items keep their input order within each interval list.
                timeToInterval.get(startInterval).add(scheduleItem);
            }
        }
    }

    /**
     * day and hour must use the same "yyyy-MM-dd" and "h a" formats as the keys; the result is
     * null when no item started in that hour.
     */
    public Map<ScheduleItem.TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String day, String hour) {
        return groupedScheduleItems.get(day + hour);
    }
}
