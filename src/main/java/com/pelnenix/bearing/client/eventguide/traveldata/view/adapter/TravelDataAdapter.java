/*
 * Shows a mixed list of header objects and field items in a RecyclerView, plus one trailing
 * "updated at" row when a timestamp is set. View types are layout resource ids, so
 * onCreateViewHolder inflates the type directly and picks the matching holder. getItemViewType
 * gives every position past the end of the data list the date-time type, and onBindViewHolder
 * feeds that holder the timestamp instead of a list element. swapData and setLastUpdatedAt replace
 * state and trigger a full refresh.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TravelDataAdapter extends RecyclerView.Adapter<TravelDataAdapter.ViewHolder> {

    private List<Object> data;
    private Calendar lastUpdatedAt;

    @Override
    public TravelDataAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // viewType is itself a layout id; the view gets the parent's layout params but is not
        // attached, as RecyclerView requires.
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        TravelDataAdapter.ViewHolder viewHolder;

        switch(viewType) {
            case R.layout.travel_data_list_content:
                viewHolder = new TravelDataAdapter.ItemViewHolder(view);
                break;
            case R.layout.travel_data_list_header:
                viewHolder = new TravelDataAdapter.HeaderViewHolder(view);
                break;
            default:
                // Only the date-time layout reaches this branch, since getItemViewType returns
                // just the three layout ids.
                viewHolder = new TravelDataAdapter.DateTimeViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TravelDataAdapter.ViewHolder holder, int position) {

        if (holder instanceof TravelDataAdapter.DateTimeViewHolder) {
            // This check must come first because the timestamp row's position equals data.size(),
            // which data.get would reject.
            holder.bindView(lastUpdatedAt);
        } else {
            holder.bindView(data.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A timestamp alone shows nothing: with null or empty data the count is 0 even if
        // lastUpdatedAt is set. For example, 5 entries plus a timestamp give 6, and position 5 is
        // the date-time row.
        int itemCount = 0;
        if(data != null && data.size()>0) {
            itemCount = data.size();
            if(lastUpdatedAt != null) {
                itemCount++;
            }
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // data is non-null here because RecyclerView asks for view types only when getItemCount is
        // above 0.
        if(position >= getItemCount() || position >= data.size()) {
            viewType = R.layout.travel_data_list_datetime;
        } else {
            if(data.get(position) instanceof TravelDataViewItem) {
                viewType = R.layout.travel_data_list_content;
            } else {
                // Anything that is not a TravelDataViewItem is typed as a header. HeaderViewHolder
                // then binds only TravelDataViewHeaderItem objects.
                viewType = R.layout.travel_data_list_header;
            }
        }
        return viewType;
    }

    public void swapData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setLastUpdatedAt(Calendar lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Base holders bind nothing; subclasses override this and check the object's type
         * themselves.
         */
        public void bindView(Object data) {}
    }

    public static class DateTimeViewHolder extends TravelDataAdapter.ViewHolder {
        TextView dateTimeView;

        public DateTimeViewHolder(View itemView) {
            super(itemView);

            dateTimeView = (TextView) itemView.findViewById(R.id.datetime);
        }

        @Override
        public void bindView(Object created) {
            if(created instanceof Calendar) {
                Calendar createdTime = (Calendar) created;

                // The skeleton is turned into the locale's preferred field order. For example, a
                // day-first locale gets the day before the month.
                String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "M/d/yyyy h:mm a z");
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                // The timestamp is shown in the device's zone, unlike header and item dates, which
                // keep their own calendar's zone.
                dateFormat.setTimeZone(TimeZone.getDefault());
                String dateTime = dateTimeView.getContext().getString(R.string.travel_data_updated_date_time, dateFormat.format(createdTime.getTime()));
                dateTimeView.setText(dateTime);
            }
        }
    }

    public static class HeaderViewHolder extends TravelDataAdapter.ViewHolder {

        ImageView icon;
        TextView text;
        View divider;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.list_header_icon);
            text = (TextView) itemView.findViewById(R.id.list_header_text);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void bindView(Object content) {
            if(content instanceof TravelDataViewHeaderItem) {
                TravelDataViewHeaderItem headerItem = (TravelDataViewHeaderItem) content;
                icon.setImageResource(headerItem.getIcon());
                if(headerItem.getDate() != null) {
                    String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                    // Formatting in the calendar's own zone shows the stored calendar day rather
                    // than one shifted by the device zone.
                    dateFormat.setTimeZone(headerItem.getDate().getTimeZone());
                    text.setText(dateFormat.format(headerItem.getDate().getTime()));
                }
                // The first row gets no divider, so there is no rule above the top of the list.
                if(getAdapterPosition() > 0){
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }

            }
        }
    }

    public static class ItemViewHolder extends TravelDataAdapter.ViewHolder {

        TextView fieldName;
        TextView fieldContent;

        public ItemViewHolder(View itemView) {
            super(itemView);

            fieldName = (TextView) itemView.findViewById(R.id.list_item_field_name);
            fieldContent = (TextView) itemView.findViewById(R.id.list_header_field_content);
        }

        @Override
        public void bindView(Object content) {
            if (content instanceof TravelDataViewItem) {
                TravelDataViewItem item = ((TravelDataViewItem) content);

                String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                String timePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "h:mm a");
                SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
                fieldName.setText(item.getTitleStringRes());
                switch (item.getItemType()) {
                    // Item type 0 shows the calendar's date, 1 its time, and any other type the
                    // plain content string. Both date and time use the calendar's own zone.
                    case 0: // date
                        dateFormat.setTimeZone(item.getCalendar().getTimeZone());
                        fieldContent.setText(dateFormat.format(item.getCalendar().getTime()));
                        break;
                    case 1: // time
                        timeFormat.setTimeZone(item.getCalendar().getTimeZone());
                        fieldContent.setText(timeFormat.format(item.getCalendar().getTime()));
                        break;
                    default:
                        fieldContent.setText(item.getContent());
                }
            }
        }
    }
}
