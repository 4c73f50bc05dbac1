/*
 * Binds ScheduleListItemViewModel rows to list items and decides for each row whether to show a
 * time header. Items come from setItems; when that list is observable, the adapter listens to it,
 * passing range changes on as item changes and any other change as a full refresh. The parse and
 * day formats use the time zone given to the constructor; the time format is used as passed in.
 * getClosestPositionToDate and getPositionByOidAndStartDate map a time, or an oid and a start
 * time, to a row.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.databinding.ObservableArrayList;
import android.databinding.ObservableList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleListItemViewHolder;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rows of the schedule list. Rows starting at the same time share a header with that time (header display
 * mode 1), or with the day and time when the list spans days (mode 0).
 */
public class ScheduleListRecyclerAdapter extends RecyclerView.Adapter<ScheduleListItemViewHolder> {

    /**
     * The listener is handed to each view holder when it is created, so setOnToggleListener must
     * be called before the first holders exist to reach them.
     */
    public interface OnToggleListener {
        void onChange(int position, String itemOID, boolean isAdded, boolean hasReachedCapacity);
    }

    private final SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
    private List<ScheduleListItemViewModel> items = new ArrayList<>();
    private OnToggleListener onToggleListener;
    private int headerDisplayMode;
    private boolean scheduleAddEnabled;
    private boolean sessionCapacityIntegrationEnabled;

    /**
     * Inserts, moves and removes refresh the whole list, which also rebinds neighbouring rows
     * whose header mode depends on the row before them.
     */
    private final ObservableList.OnListChangedCallback<ObservableList<ScheduleListItemViewModel>> listCallback =
            new ObservableList.OnListChangedCallback<ObservableList<ScheduleListItemViewModel>>() {
                @Override
                public void onChanged(ObservableList<ScheduleListItemViewModel> sender) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(ObservableList<ScheduleListItemViewModel> sender, int start, int count) {
                    notifyItemRangeChanged(start, count);
                }

                @Override
                public void onItemRangeInserted(ObservableList<ScheduleListItemViewModel> sender, int start, int count) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeMoved(ObservableList<ScheduleListItemViewModel> sender, int from, int to, int count) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeRemoved(ObservableList<ScheduleListItemViewModel> sender, int start, int count) {
                    notifyDataSetChanged();
                }
            };

    public ScheduleListRecyclerAdapter(TimeZone timeZone, SimpleDateFormat timeFormat) {
        this.timeFormat = timeFormat;
        parseFormat.setTimeZone(timeZone);
        dayFormat.setTimeZone(timeZone);
    }

    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    public void setHeaderDisplayMode(int headerDisplayMode) {
        this.headerDisplayMode = headerDisplayMode;
    }

    public void setScheduleAddEnabled(boolean scheduleAddEnabled) {
        this.scheduleAddEnabled = scheduleAddEnabled;
    }

    public void setSessionCapacityIntegrationEnabled(boolean enabled) {
        this.sessionCapacityIntegrationEnabled = enabled;
    }

    public void setItems(ObservableArrayList<ScheduleListItemViewModel> newItems) {
        // Detaches from the previous observable list so it no longer drives this adapter. A null
        // list becomes an empty one that nothing listens to.
        if (items instanceof ObservableArrayList) {
            ((ObservableArrayList<ScheduleListItemViewModel>) items).removeOnListChangedCallback(listCallback);
        }
        items = newItems != null ? newItems : new ArrayList<ScheduleListItemViewModel>();
        if (newItems != null) {
            newItems.addOnListChangedCallback(listCallback);
        }
        notifyDataSetChanged();
    }

    @Override
    public ScheduleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule, parent, false);
        // The listener is captured here at creation time, not looked up at bind time.
        return new ScheduleListItemViewHolder(view, "MMM d", onToggleListener);
    }

    @Override
    public void onBindViewHolder(ScheduleListItemViewHolder holder, int position) {
        ScheduleListItemViewModel item = items.get(position);
        holder.bindItem(scheduleAddEnabled, item, parseFormat, timeFormat, sessionCapacityIntegrationEnabled, User.getInstance());
        String header = getHeader(position);
        String previous = position > 0 ? getHeader(position - 1) : null;
        // A row repeating the previous row's header gets mode 2; otherwise it gets
        // headerDisplayMode. E.g. two sessions at 10:00 in mode 1: the first gets 1, the second 2.
        // Two adjacent rows with unparsable starts both have a null header, so the second also
        // gets 2.
        holder.setupHeader(TextUtils.equals(header, previous) ? 2 : headerDisplayMode, header);
    }

    private String getHeader(int position) {
        Calendar start = DateUtility.parseDate(items.get(position).startDateTime, parseFormat);
        if (start == null) {
            return null;
        }
        String time = DateUtility.formatDate(start, timeFormat);
        // Mode 0 puts the day (e.g. "Mon, Jun 3") and a space before the time; any other mode
        // gives the time alone.
        return headerDisplayMode == 0 ? dayFormat.format(start.getTime()) + " " + time : time;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * @return the first row that has not ended at the time, -1 without rows
     */
    public int getClosestPositionToDate(Calendar calendar) {
        // Rows with unparsable end times are skipped. A row ending exactly at the given time still
        // counts as not ended. If every row has ended, the last row is returned.
        for (int i = 0; i < items.size(); i++) {
            Calendar end = DateUtility.parseDate(items.get(i).endDateTime, parseFormat);
            if (end != null && !end.before(calendar)) {
                return i;
            }
        }
        return items.isEmpty() ? -1 : items.size() - 1;
    }

    /**
     * @return the row of the schedule item (or session) starting at the time, -1 if there is none
     */
    public int getPositionByOidAndStartDate(String oid, Calendar calendar) {
        for (int i = 0; i < items.size(); i++) {
            ScheduleListItemViewModel item = items.get(i);
            Calendar start = DateUtility.parseDate(item.startDateTime, parseFormat);
            // The oid may match either the schedule item or the session. Start times are compared
            // by whole minutes using integer division, so 10:00:05 and 10:00:50 both match a 10:00
            // target.
            if ((TextUtils.equals(oid, item.scheduleItemOid) || TextUtils.equals(oid, item.oid))
                    && start != null && start.getTimeInMillis() / 60000 == calendar.getTimeInMillis() / 60000) {
                return i;
            }
        }
        return -1;
    }
}
